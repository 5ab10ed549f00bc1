/*
 * Shows the images of a finished practice session as selectable tiles, each with its tag names
 * underneath. The constructor builds the page and asks for a load. reload fetches a record for
 * each id, keeps the live ones in records, drops selected ids that are no longer listed, and calls
 * render. Every selection change and every finished favorite or tag edit goes back through render
 * or reload, and both rebuild all the tiles from records and selection. Tiles capture their own
 * index into records, and lastClickedIndex holds the last one clicked, so shift-click ranges
 * follow the current grid order.
 */
package com.callera.ui.practice;

import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.SessionSpec;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.ColumnFlow;
import com.callera.ui.components.ImageTile;
import com.callera.ui.components.Page;
import com.callera.ui.components.TileGrid;
import com.callera.ui.components.TileStyle;
import com.callera.ui.components.Toolbar;
import com.callera.ui.gallery.GalleryActions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The session wrap-up screen: a grid of every image shown, each with its tags. From here the
 * user favorites the keepers, selects several and tags them together, or selects all — then
 * Done / Practice again.
 */
public class SessionReviewView extends Page {

    /**
     * Tile width in pixels. It is also the masonry column width and the widest a tile's tag label
     * can grow.
     */
    private static final int TILE_SIZE = 180;

    private final LibraryService library;
    private final List<Integer> imageIds;

    /**
     * Only one of grid and columns is ever placed in gridHolder. The tile style's layout picks
     * which one, at construction and again in render.
     */
    private final FlowPane grid = new FlowPane(14, 14);
    private final ColumnFlow columns = new ColumnFlow(TILE_SIZE, 50).gaps(14, 14).fixedWidth();
    private final StackPane gridHolder = new StackPane();
    private final TileStyle style;
    private final Label selectionLabel = new Label();
    private final AppButton tagButton = AppButton.icon("tag", "Tag the selected images", this::tagSelected);

    /**
     * Ids of the selected records. The set ignores repeated adds, so select-all and shift ranges
     * can overlap the current selection safely.
     */
    private final Set<Integer> selection = new LinkedHashSet<>();
    /**
     * Empty until the first load finishes, so select all or tagging before then acts on nothing.
     */
    private List<ImageRecord> records = List.of();
    /**
     * Index into records of the last primary click, used as the shift-click anchor. It stays null
     * until the first click, so a shift-click before then acts as a plain click.
     */
    private Integer lastClickedIndex;

    /**
     * @param onPracticeAgain receives the session's spec to run it again.
     */
    public SessionReviewView(LibraryService library, SessionSpec spec, List<Integer> imageIds,
            Runnable onDone, Consumer<SessionSpec> onPracticeAgain) {
        super("Session complete");
        this.library = library;
        this.imageIds = imageIds;

        getStyleClass().add("session-review-view");
        // For example, 1 id gives "1 image shown · …" and 12 ids give "12 images shown · …".
        setSubtitle(imageIds.size() + (imageIds.size() == 1 ? " image" : " images")
                + " shown \u00b7 star or tag the keepers");

        List<Node> actions = new ArrayList<>();
        // Only a session not started from a preset can be saved as one.
        if (spec.presetId() == null) {
            actions.add(AppButton.ghost("Save as preset\u2026", () -> saveAsPreset(spec)).icon("bookmark"));
        }
        actions.add(AppButton.secondary("Practice again", () -> onPracticeAgain.accept(spec)));
        actions.add(AppButton.primary("Done", onDone));
        setActions(actions.toArray(Node[]::new));

        selectionLabel.getStyleClass().add("muted-label");
        Toolbar bar = new Toolbar().plain().left(selectionLabel)
                .right(AppButton.icon("check", "Select all", this::selectAll),
                        AppButton.icon("close", "Clear the selection", this::clearSelection), Toolbar.divider(),
                        tagButton);

        grid.setAlignment(Pos.TOP_LEFT);
        style = TileStyle.load(library.settings());
        gridHolder.setAlignment(Pos.TOP_LEFT);
        // The layout is chosen only here. render repeats the same test so that it fills the pane
        // that is actually displayed.
        gridHolder.getChildren().setAll(style.layout() == TileGrid.Layout.MASONRY ? columns : grid);
        setScrollingBody(false, bar, gridHolder);
        // Run once before loading so the hint text shows and the tag button starts disabled.
        updateSelectionLabel();
        reload();
    }

    private void reload() {
        // An id is dropped when its record is missing or soft-deleted. So records can be shorter
        // than imageIds, and tile indices count positions in records.
        AsyncTask.runDb(() -> imageIds.stream()
                        .map(id -> library.images().findById(id).orElse(null))
                        .filter(r -> r != null && !r.isDeleted()).toList(),
                list -> {
                    records = list;
                    // Removes selected ids whose images have gone, for example one deleted
                    // elsewhere between reloads. This keeps the count and the tagged set matched
                    // to the visible tiles.
                    selection.retainAll(
                            list.stream().map(ImageRecord::id).collect(Collectors.toSet()));
                    render();
                }, err -> Dialogs.error("Could not load images", err.getMessage()));
    }

    private void render() {
        Pane node = style.layout() == TileGrid.Layout.MASONRY ? columns : grid;
        // A full rebuild on every change. Each new tile captures its current index and selected
        // state.
        node.getChildren().clear();
        for (int i = 0; i < records.size(); i++) {
            node.getChildren().add(buildTile(records.get(i), i));
        }
        updateSelectionLabel();
    }

    private VBox buildTile(ImageRecord record, int index) {
        ImageTile tile = new ImageTile(library.thumbnails().load(library.ref(), record), TILE_SIZE,
                style.heightFor(record, TILE_SIZE), style.fill());
        tile.setSelected(selection.contains(record.id()));
        // A toggle writes the new favorite value and then reloads the whole list, so the star
        // shows the stored state.
        tile.favoriteToggle(record.favorite(), true,
                favorite -> AsyncTask.runDb(() -> {
                    library.images().setFavorite(record.id(), favorite);
                }, this::reload, err -> Dialogs.error("Could not update favorite", err.getMessage())));

        tile.setOnMousePressed(e -> {
            // Other buttons leave the selection and the anchor unchanged.
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (e.isShiftDown() && lastClickedIndex != null) {
                // The range is inclusive and works in either direction. With anchor 7 and a click
                // on 3, the ids of records 3 through 7 are added to the existing selection.
                int from = Math.min(lastClickedIndex, index), to = Math.max(lastClickedIndex, index);
                for (int i = from; i <= to; i++) selection.add(records.get(i).id());
            } else if (e.isControlDown() || e.isMetaDown()) {
                // add returns false when the id is already present, which turns this into a
                // toggle.
                if (!selection.add(record.id())) selection.remove(record.id());
            } else {
                // A plain click on the only selected image deselects it.
                if (selection.size() == 1 && selection.contains(record.id())) {
                    selection.clear();
                } else {
                    selection.clear();
                    selection.add(record.id());
                }
            }
            // Every primary click moves the anchor, including shift-clicks, so the next range
            // starts from here.
            lastClickedIndex = index;
            render();
        });

        // A tag id that no longer resolves shows as "?", for example "Figures, ?".
        Label tags = new Label(record.tagIds().isEmpty() ? "No tags"
                : record.tagIds().stream()
                        .map(id -> library.tags().get(id).map(t -> t.name()).orElse("?"))
                        .collect(Collectors.joining(", ")));
        tags.getStyleClass().add("hint-label");
        tags.setMaxWidth(TILE_SIZE);
        tags.setWrapText(true);
        return new VBox(6, tile, tags);
    }

    private void updateSelectionLabel() {
        selectionLabel.setText(selection.isEmpty() ? "Click to select \u00b7 Ctrl/Shift-click for more"
                : selection.size() + " selected");
        // Tagging needs at least one selected image.
        tagButton.setDisable(selection.isEmpty());
    }

    private void selectAll() {
        records.forEach(r -> selection.add(r.id()));
        render();
    }

    private void clearSelection() {
        selection.clear();
        render();
    }

    private void tagSelected() {
        // Filters records rather than iterating selection, so the selected images are passed in
        // grid order. A true result means tags changed, and the reload refreshes the labels.
        List<ImageRecord> selected = records.stream().filter(r -> selection.contains(r.id())).toList();
        if (GalleryActions.editTags(library, selected)) reload();
    }

    /** Save this session's spec as a reusable preset. */
    private void saveAsPreset(SessionSpec spec) {
        // A cancelled prompt creates nothing. "My preset" is only the suggested name.
        Dialogs.prompt("Save preset", "Preset name", "My preset").ifPresent(name ->
                AsyncTask.runDb(() -> library.presets().create(name, spec),
                        id -> Dialogs.info("Preset saved", "\"" + name + "\" saved to Home."),
                        err -> Dialogs.error("Could not save preset", err.getMessage())));
    }
}
