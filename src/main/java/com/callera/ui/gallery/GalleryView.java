/*
 * Shows the library's images as a tile grid, with a filter bar, saved views and a sort picker
 * above it and an image viewer stacked on top. Each change of filter, sort or visibility goes
 * through reload, which queries off the FX thread and then replaces the records list, trims the
 * selection to ids still shown and refills the grid. The tile click handlers, the Ctrl/⌘+A handler
 * and the bulk buttons all share one selection set of ids, and syncSelection repaints only the
 * tiles whose state may have changed. The viewer stays hidden and unmanaged until a tile is
 * opened, so it takes no layout space while closed.
 */
package com.callera.ui.gallery;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.SortOrder;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.EmptyState;
import com.callera.ui.components.ImageTile;
import com.callera.ui.components.Page;
import com.callera.ui.components.Spacer;
import com.callera.ui.components.TileGrid;
import com.callera.ui.components.TileStyle;
import com.callera.ui.components.Toolbar;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Every live image in the library as a grid of tiles, narrowed by the filter bar and the saved
 * views, sorted by the user's choice. Tiles are selected for the bulk actions; a double-click
 * opens the image viewer over the grid.
 */
public class GalleryView extends StackPane implements Refreshable {

    /**
     * Passed to every grid layout call along with the style's heightFor function.
     */
    private static final int TILE_SIZE = 200;
    private static final int TILE_GAP = 14;
    /** The sort is kept per machine; it does not travel through meta/. */
    private static final String SORT_KEY = "gallery_sort";

    private final LibraryService library;
    private final Page page = new Page("Gallery");
    private final FilterBar filterBar;
    private final SavedViewBar savedViewBar;
    private final ComboBox<SortOrder> sortPicker = new ComboBox<>();
    /**
     * Tiles are keyed by image id, which is what lets syncSelection look a tile up with nodeFor.
     */
    private final TileGrid<ImageRecord> grid = new TileGrid<>(ImageRecord::id, this::buildTile);
    /**
     * Its texts are set on each reload, depending on whether the library itself is empty or only
     * the filter matches nothing.
     */
    private final EmptyState empty = new EmptyState("", "");
    private final Label selectionLabel = new Label();
    private final HBox bulkActions = new HBox(8);
    private final ImageDetailView detailView;

    /** Selected image ids, in the order they were picked. */
    private final Set<Integer> selection = new LinkedHashSet<>();
    /** Index of the last plain or Ctrl/⌘ click, the anchor of a Shift-click range. */
    private Integer lastClickedIndex;
    /**
     * Images of the last finished query, in grid order; Shift ranges and viewer indexes are
     * positions in this list.
     */
    private List<ImageRecord> records = List.of();
    private TileStyle style;
    private SortOrder sort;

    public GalleryView(LibraryService library) {
        this.library = library;
        page.getStyleClass().add("gallery-view");

        style = TileStyle.load(library.settings());
        sort = SortOrder.parse(library.settings().get(SORT_KEY).orElse(null));

        sortPicker.getItems().setAll(SortOrder.values());
        // The picker is not made editable, so only toString is used and fromString never needs to
        // parse text back.
        sortPicker.setConverter(new StringConverter<>() {
            @Override
            public String toString(SortOrder order) {
                return order == null ? "" : order.label;
            }

            @Override
            public SortOrder fromString(String text) {
                return null;
            }
        });
        sortPicker.setValue(sort);
        // Each pick saves the order and reloads from the top.
        sortPicker.valueProperty().addListener((o, was, now) -> changeSort(now));

        filterBar = new FilterBar(library);
        savedViewBar = new SavedViewBar(library, filterBar);
        // The bar holds one listener, so the saved views are told of each change from here.
        filterBar.setOnChange(filter -> {
            savedViewBar.filterChanged(filter);
            // A new filter scrolls to the top, since the old scroll position belonged to a
            // different result.
            reload(filter, true);
        });
        filterBar.addToTopRowStart(savedViewBar);
        filterBar.addToTopRow(new Label("Sort"), sortPicker);

        selectionLabel.getStyleClass().add("muted-label");
        AppButton delete = AppButton.ghost("Delete", () -> {
            // Only a confirmed delete clears the selection and reloads; a false result leaves both
            // as they were.
            if (GalleryActions.deleteToRecycle(library, selected())) {
                selection.clear();
                reload();
            }
        }).icon("trash");
        delete.getStyleClass().add("btn-ghost-danger");
        bulkActions.getChildren().setAll(
                AppButton.ghost("Tags…", () -> {
                    if (GalleryActions.editTags(library, selected())) reload();
                }).icon("tag"),
                AppButton.ghost("Favorite", () -> {
                    // toggleFavorite returns nothing to check, so the grid is reloaded every time.
                    GalleryActions.toggleFavorite(library, selected());
                    reload();
                }).icon("favorite"),
                AppButton.ghost("Add to playlist…",
                        () -> GalleryActions.addToPlaylist(library, selected(), null)).icon("queue"),
                Toolbar.divider(), delete);
        bulkActions.setAlignment(Pos.CENTER_RIGHT);
        // The Spacer takes the spare width, holding the label at the left edge and the bulk
        // buttons at the right.
        HBox bulkBar = new HBox(12, selectionLabel, new Spacer(), bulkActions);
        bulkBar.setAlignment(Pos.CENTER_LEFT);

        grid.setGap(TILE_GAP);
        // Rerun by onShown whenever the saved tile style differs from this one.
        grid.setLayout(style.layout(), TILE_SIZE, style::heightFor);
        grid.setPlaceholder(empty);
        grid.setFocusTraversable(true);
        // Ctrl/⌘+A selects every image shown; chords never reach the shortcut table.
        grid.setOnKeyPressed(e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.A) {
                // The old selection is copied so syncSelection can repaint just the tiles that
                // flip.
                Set<Integer> before = new LinkedHashSet<>(selection);
                records.forEach(r -> selection.add(r.id()));
                syncSelection(before);
                e.consume();
            }
        });
        VBox.setVgrow(grid, Priority.ALWAYS);
        VBox body = new VBox(12, filterBar, bulkBar, grid);
        page.setBody(body);
        updateSelectionLabel();

        // Edits made in the viewer reload the grid but leave the viewer open.
        detailView = new ImageDetailView(library, this::closeDetail, this::reload);
        getChildren().addAll(page, detailView);
        // Hidden and unmanaged, so the page alone decides the layout until a tile is opened.
        detailView.setVisible(false);
        detailView.setManaged(false);
    }

    @Override
    public void onShown() {
        // The tile style is changed in Settings, and views may have changed anywhere.
        TileStyle saved = TileStyle.load(library.settings());
        // The comparison skips relaying out the grid on every visit when the style is unchanged.
        if (!saved.equals(style)) {
            style = saved;
            grid.setLayout(style.layout(), TILE_SIZE, style::heightFor);
        }
        savedViewBar.refresh();
        reload();
    }

    private void changeSort(SortOrder order) {
        sort = order;
        // The setting is written in the background and success needs no follow-up; a failure only
        // shows a dialog, and the new order still applies in this session.
        AsyncTask.runDb(() -> library.settings().set(SORT_KEY, order.name()), () -> { },
                err -> Dialogs.error("Could not save the sort order", err.getMessage()));
        reload(filterBar.buildFilter(), true);
    }

    private void reload() {
        // Keeps the scroll position; used after edits, deletes and each time the view is shown.
        reload(filterBar.buildFilter(), false);
    }

    /** Queries the images for {@code filter} off the FX thread, then shows them. */
    private void reload(Filter filter, boolean toTop) {
        // The order is read here, on the FX thread, so the background query uses the value current
        // at call time.
        SortOrder order = sort;
        // Two reads: the filtered images, and a count of the whole library under Filter.All that
        // drives both the subtitle and the empty-state text.
        AsyncTask.runDb(() -> new Result(library.images().query(filter, order, null),
                        library.images().count(new Filter.All())),
                result -> {
                    records = result.images();
                    // Drops ids that are no longer shown; for example, a selection of {3, 7}
                    // becomes {3} when image 7 no longer matches.
                    selection.retainAll(records.stream().map(ImageRecord::id).toList());
                    int total = result.libraryCount();
                    // With 40 of 120 images matching this reads "40 of 120 images"; when all 120
                    // match it reads "120 images".
                    page.setSubtitle(records.size() == total ? total + " images"
                            : records.size() + " of " + total + " images");
                    if (total == 0) {
                        empty.setText("Your library is empty",
                                "Import images to see them here.");
                    } else {
                        empty.setText("No images match", "Change the search or the filter.");
                    }
                    grid.setItems(records);
                    if (toTop) grid.scrollToTop();
                    updateSelectionLabel();
                },
                err -> Dialogs.error("Could not load images", err.getMessage()));
    }

    /**
     * Returns the selected images in grid order rather than pick order, and only those present in
     * records.
     */
    private List<ImageRecord> selected() {
        return records.stream().filter(r -> selection.contains(r.id())).toList();
    }

    private void updateSelectionLabel() {
        int n = selected().size();
        selectionLabel.setText(n == 0 ? "Click to select, double-click to open" : n + " selected");
        // The bulk buttons are disabled while nothing is selected.
        bulkActions.setDisable(n == 0);
    }

    /** Updates the tiles whose selected state may have flipped. */
    private void syncSelection(Set<Integer> before) {
        // The union of the old and new selection covers tiles that were deselected as well as
        // those just selected. Tiles the grid has not built are skipped here; buildTile sets their
        // state when it makes them.
        Set<Integer> changed = new LinkedHashSet<>(before);
        changed.addAll(selection);
        for (int id : changed) {
            if (grid.nodeFor(id) instanceof ImageTile tile) {
                tile.setSelected(selection.contains(id));
            }
        }
        updateSelectionLabel();
    }

    private Node buildTile(ImageRecord record, double width, double height) {
        ImageTile tile = new ImageTile(library.thumbnails().load(library.ref(), record),
                width, height, style.fill()).favorite(record.favorite());
        // Tiles built later by the grid still match the current selection.
        tile.setSelected(selection.contains(record.id()));
        // Click selects, Ctrl/⌘-click toggles, Shift-click adds a range, double-click opens.
        tile.setOnMousePressed(e -> {
            // Focus moves to the grid so that Ctrl/⌘+A works right after a click.
            grid.requestFocus();
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            int index = records.indexOf(record);
            // A double-click opens the viewer without changing the selection; the first press of
            // the pair has already selected the tile.
            if (e.getClickCount() == 2) {
                openDetail(index);
                e.consume();
                return;
            }
            Set<Integer> before = new LinkedHashSet<>(selection);
            // Without an anchor, or with one beyond a list that has since shrunk, a Shift-click
            // falls through to the toggle or plain branch. With anchor 5 and a click on index 2,
            // indexes 2 to 5 are added and the rest of the selection is kept.
            if (e.isShiftDown() && lastClickedIndex != null && lastClickedIndex < records.size()) {
                for (int i = Math.min(lastClickedIndex, index); i <= Math.max(lastClickedIndex, index); i++) {
                    selection.add(records.get(i).id());
                }
            } else if (e.isShortcutDown()) {
                // add returns false when the id is already present, and the id is then removed, so
                // the click toggles it.
                if (!selection.add(record.id())) {
                    selection.remove(record.id());
                }
            } else {
                selection.clear();
                selection.add(record.id());
            }
            // Every single click moves the anchor, Shift-clicks included.
            lastClickedIndex = index;
            syncSelection(before);
            e.consume();
        });
        MenuItem open = new MenuItem("Open");
        open.setOnAction(e -> openDetail(records.indexOf(record)));
        // Each tile gets its own menu, shown at the pointer; consuming the event stops the request
        // from going further.
        ContextMenu menu = new ContextMenu(open);
        tile.setOnContextMenuRequested(e -> {
            menu.show(tile, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        return tile;
    }

    private void openDetail(int index) {
        detailView.setVisible(true);
        detailView.setManaged(true);
        // The viewer gets an unmodifiable list taken at this moment; a later reload assigns a new
        // list to records rather than changing this one.
        detailView.open(List.copyOf(records), index);
    }

    private void closeDetail() {
        detailView.setVisible(false);
        detailView.setManaged(false);
    }

    /** One query's images and the size of the whole library, read off the FX thread. */
    private record Result(List<ImageRecord> images, int libraryCount) {}
}
