/*
 * Shows playlists in a left list with cover thumbnails and the selected playlist's images in a
 * tile grid on the right, with multi-select bulk actions and an image detail pager stacked over
 * the page. Database reads go through AsyncTask.runDb, and their results are applied in a
 * callback. refresh reloads the playlists and their covers and restores the list selection. The
 * selection listener then calls loadItems, which fetches the image records and hands them to
 * showItems. The shared state is currentPlaylist, currentRecords, covers and the id set selection.
 * Edits write through LibraryService, then call refresh or loadItems so the view reloads from the
 * database.
 */
package com.callera.ui.playlist;

import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.Playlist;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.EmptyState;
import com.callera.ui.components.Icon;
import com.callera.ui.components.ImageTile;
import com.callera.ui.components.Page;
import com.callera.ui.components.Spacer;
import com.callera.ui.components.TileGrid;
import com.callera.ui.components.TileStyle;
import com.callera.ui.components.Toolbar;
import com.callera.ui.gallery.GalleryActions;
import com.callera.ui.gallery.ImageDetailView;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * Curation surface for playlists: list on the left with cover thumbnails, the playlist's images
 * (grid layout, multi-select) on the right with bulk actions. Double-click a single image to open
 * the detail pager over the list.
 */
public class PlaylistView extends StackPane implements Refreshable {

     /**
      * Base tile width passed to the grid layout together with style::heightFor, which supplies
      * the tile heights.
      */
     private static final int TILE_SIZE = 200;

     private static final int TILE_GAP = 14;

     /**
      * Side of the square cover box in the playlist list, also used as the image fit size and the
      * clip size.
      */
     private static final int COVER_SIZE = 44;

    private final LibraryService library;

    private final Consumer<Integer> onStartPractice;

    private final ListView<Playlist> playlistList = new ListView<>();

    private final Label itemsHeading = new Label();

    private final Label itemsCount = new Label();

    private final TileGrid<ImageRecord> itemsGrid = new TileGrid<>(ImageRecord::id, this::buildTile);

    private final EmptyState itemsEmpty = new EmptyState("", "");

    private final Label selectionLabel = new Label();

    private final HBox bulkActions = new HBox(4);

    /**
     * Ids of the selected images. showItems trims it to the ids in currentRecords, and
     * selectedRecords reads it through currentRecords, so ids of images no longer shown are never
     * acted on.
     */
    private final Set<Integer> selection
            = new LinkedHashSet<>();

    /**
     * Anchor index into currentRecords for shift-click ranges. Only a primary-button press on a
     * tile sets it, and a reload does not reset it, so it can point past a shorter list.
     */
    private Integer lastClickedIndex;

    private final AppButton startButton
            = AppButton.primary("Start practice", this::startPractice)
                    .trailingIcon("arrow-right");

    private final AppButton renameButton
            = AppButton.icon("pencil", "Rename playlist", this::renamePlaylist);

    private final AppButton deleteButton
            = AppButton.icon("trash", "Delete playlist (its images are kept)", this::deletePlaylist);

    private final ImageDetailView detailView;

    /**
     * Tile look from the settings. onShown compares it with a fresh load to decide whether the
     * grid needs a new layout.
     */
    private TileStyle style;

    private Playlist currentPlaylist;

    /**
     * Records shown in the grid, in the order the playlist returns them. showItems replaces the
     * list; it is never edited in place.
     */
    private List<ImageRecord> currentRecords = List.of();

    /**
     * Cover records keyed by image id, filled by refresh and read by coverThumb when list cells
     * render.
     */
    private Map<Integer, ImageRecord> covers = Map.of();

    public PlaylistView(LibraryService library, Consumer<Integer> onStartPractice) {
        this.library = library;
        this.onStartPractice = onStartPractice;
        getStyleClass().add("playlist-view");

        Page page = new Page("Playlists");
        page.setSubtitle("Hand-picked image sets. Add images from the Gallery.");
        page.setActions(
                AppButton.secondary("New playlist…", this::createPlaylist).icon("plus"),
                startButton);

        // Cells are reused, so an empty cell must clear both its text and its graphic, or it would
        // keep showing an earlier playlist.
        playlistList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Playlist item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                setText(item.name());
                setGraphic(coverThumb(item));
                setGraphicTextGap(12);
            }
        });
        // A fixed height lets the ListView size rows without measuring each cell.
        playlistList.setFixedCellSize(60);
        // Any change of the selected item, including to null, loads that playlist's images.
        playlistList.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldPlaylist, newPlaylist) -> loadItems(newPlaylist));
        playlistList.setPlaceholder(new EmptyState("No playlists", null));
        VBox.setVgrow(playlistList, Priority.ALWAYS);

        Card listCard = new Card().flush().add(playlistList);
        listCard.setPrefWidth(260);
        listCard.setMinWidth(260);

        itemsHeading.getStyleClass().add("card-title");
        itemsHeading.setMinWidth(0);
        itemsCount.getStyleClass().add("card-description");
        // Stays disabled until loadItems finds at least one image in the selected playlist.
        startButton.setDisable(true);
        startButton.setTooltip(new Tooltip("Set up a session drawing from the selected playlist"));
        deleteButton.getStyleClass().add("btn-ghost-danger");
        HBox itemsTop = new HBox(8,
                new VBox(2, itemsHeading, itemsCount),
                new Spacer(),
                renameButton,
                deleteButton);
        itemsTop.setAlignment(Pos.CENTER_LEFT);
        itemsTop.setPadding(new Insets(20, 24, 4, 24));

        selectionLabel.getStyleClass().add("muted-label");
        AppButton tags = AppButton.icon("tag", "Edit tags of the selected images", this::bulkEditTags);
        AppButton favorite
                = AppButton.icon("favorite", "Favorite / unfavorite the selected images", this::bulkFavorite);
        AppButton copy
                = AppButton.icon("queue", "Add the selected images to another playlist", this::bulkCopy);
        AppButton remove
                = AppButton.icon("close", "Remove the selected images from this playlist", this::bulkRemove);
        AppButton delete
                = AppButton.icon("trash", "Move the selected images to the recycle bin", this::bulkDelete);
        delete.getStyleClass().add("btn-ghost-danger");
        bulkActions.getChildren().setAll(tags, favorite, copy, remove, Toolbar.divider(), delete);
        bulkActions.setAlignment(Pos.CENTER_RIGHT);
        HBox bulkBar = new HBox(12, selectionLabel, new Spacer(), bulkActions);
        bulkBar.setAlignment(Pos.CENTER_LEFT);
        bulkBar.setPadding(new Insets(4, 24, 0, 24));

        itemsGrid.setGap(TILE_GAP);
        style = TileStyle.load(library.settings());
        itemsGrid.setLayout(style.layout(), TILE_SIZE, style::heightFor);
        itemsGrid.setPadding(new Insets(8, 18, 18, 18));
        itemsGrid.setPlaceholder(itemsEmpty);
        itemsGrid.setFocusTraversable(true);
        // The set is copied before all current ids are added, so syncSelection can repaint only
        // the tiles whose state may have changed.
        itemsGrid.setOnKeyPressed(e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.A) {
                Set<Integer> before = new LinkedHashSet<>(selection);
                currentRecords.forEach(r -> selection.add(r.id()));
                syncSelection(before);
                e.consume();
            }
        });
        VBox.setVgrow(itemsGrid, Priority.ALWAYS);

        Card itemsCard = new Card().flush().add(itemsTop, bulkBar, itemsGrid);
        itemsCard.setSpacing(0);
        HBox.setHgrow(itemsCard, Priority.ALWAYS);
        // With nothing selected yet, n is 0, so the bar shows the double-click hint and the bulk
        // buttons start out disabled.
        updateSelectionLabel();

        HBox body = new HBox(20, listCard, itemsCard);
        page.setBody(body);

        // The reload callback passes currentPlaylist itself, so loadItems treats it as the same
        // playlist and leaves the pager open.
        detailView = new ImageDetailView(library, this::closeDetail, () -> loadItems(currentPlaylist));
        // The detail view is added after the page, so it sits on top. It stays hidden and takes no
        // layout space until openDetail.
        getChildren().addAll(page, detailView);
        detailView.setVisible(false);
        detailView.setManaged(false);

        refresh();
    }

    @Override
    public void onShown() {
        // The tiles may have been changed in the settings since the last visit.
        TileStyle saved = TileStyle.load(library.settings());
        // The grid is laid out again only when the saved style differs. The data is refreshed on
        // every show either way.
        if (!saved.equals(style)) {
            style = saved;
            itemsGrid.setLayout(style.layout(), TILE_SIZE, style::heightFor);
        }
        refresh();
    }

    /**
     * Gathers the playlists and their cover images on the database thread, then shows them.
     */
    private void refresh() {
        // The selection is read on the FX thread before the async load, so it can be restored by
        // id once the list items are replaced.
        Playlist previouslySelected
                = playlistList.getSelectionModel().getSelectedItem();
        AsyncTask.runDb(() -> {
            List<Playlist> playlists = library.playlists().listAll();
            Map<Integer, ImageRecord> found = new HashMap<>();
            // One findById per playlist that has a cover. A cover id with no record gets no map
            // entry, and coverThumb then shows the placeholder icon.
            for (Playlist p : playlists) {
                if (p.coverImageId() != null) {
                    library.images().findById(p.coverImageId())
                            .ifPresent(r -> found.put(r.id(), r));
                }
            }
            return new Listing(playlists, found);
        }, listing -> {
            List<Playlist> list = listing.playlists();
            covers = listing.covers();
            playlistList.getItems().setAll(list);
            // The match is by id, not by Playlist equality. If the old playlist is gone, the first
            // row is selected. If there are no playlists, loadItems(null) is called directly,
            // because no selection would fire the listener.
            Playlist toSelect = previouslySelected == null ? null
                    : list.stream()
                            .filter(p -> p.id() == previouslySelected.id())
                            .findFirst()
                            .orElse(null);
            if (toSelect != null) {
                playlistList.getSelectionModel().select(toSelect);
            } else if (!list.isEmpty()) {
                playlistList.getSelectionModel().select(0);
            } else {
                loadItems(null);
            }
        },
                err -> Dialogs.error("Could not load playlists", err.getMessage()));
    }

    private void loadItems(Playlist playlist) {
        // A playlist change closes the pager, which may be showing images of the old list. A
        // reload of the same playlist, as after an edit in the pager, leaves it open.
        if (playlist != currentPlaylist) {
            // The comparison is by reference, so another instance of the same playlist also counts
            // as a change and closes the pager.
            closeDetail();
        }
        currentPlaylist = playlist;
        boolean hasPlaylist = playlist != null;
        renameButton.setDisable(!hasPlaylist);
        deleteButton.setDisable(!hasPlaylist);
        // Without a playlist, the heading, count, start button and empty grid are reset, and no
        // database call is made.
        if (!hasPlaylist) {
            itemsHeading.setText("No playlist selected");
            itemsCount.setText("");
            startButton.setDisable(true);
            showItems(List.of(), "No playlists yet",
                    "Create one to collect images for focused practice.");
            return;
        }
        itemsHeading.setText(playlist.name());
        // The count is cleared until the async load reports, so a stale count from the previous
        // playlist is not shown.
        itemsCount.setText("");
        AsyncTask.runDb(() -> {
            // Ids come in playlist order. Ids with no record, or whose record is deleted, are
            // dropped, so the count excludes them. For example, ids 3, 7 and 9 with image 7 in the
            // recycle bin give "2 images".
            List<Integer> ids = library.playlists().listImageIds(playlist.id(), false);
            return ids.stream()
                    .map(id -> library.images().findById(id).orElse(null))
                    .filter(r -> r != null && !r.isDeleted())
                    .toList();
        }, records -> {
            // The suffix is singular only for exactly one record: 1 gives "1 image", while 0 or 2
            // give "0 images" or "2 images".
            itemsCount.setText(records.size()
                    + (records.size() == 1 ? " image" : " images"));
            startButton.setDisable(records.isEmpty());
            showItems(records, "This playlist is empty",
                    "Add images from the Gallery.");
        },
                err -> Dialogs.error("Could not load playlist images", err.getMessage()));
    }

    private void showItems(List<ImageRecord> records, String emptyTitle,
            String emptyMessage) {
        currentRecords = records;
        // Drops selected ids that are no longer in the list.
        selection.retainAll(records.stream().map(ImageRecord::id).toList());
        itemsEmpty.setText(emptyTitle, emptyMessage);
        itemsGrid.setItems(records);
        updateSelectionLabel();
    }

    /**
     * Updates the selection bar for what is selected.
     */
    private void updateSelectionLabel() {
        // Counted through selectedRecords, so only ids present in the current grid add to the
        // number.
        int n = selectedRecords().size();
        selectionLabel.setText(n == 0 ? "Double-click to open" : n + " selected");
        bulkActions.setDisable(n == 0);
    }

    /**
     * The result follows grid order, not the order in which the images were clicked.
     */
    private List<ImageRecord> selectedRecords() {
        return currentRecords.stream()
                .filter(r -> selection.contains(r.id()))
                .toList();
    }

    /**
     * Updates the selected state of the tiles that were or are selected.
     */
    private void syncSelection(Set<Integer> before) {
        // The union of the old and new selections covers every tile that may have changed. Ids
        // with no ImageTile node in the grid are skipped by the instanceof check.
        Set<Integer> changed = new LinkedHashSet<>(before);
        changed.addAll(selection);
        for (int id : changed) {
            if (itemsGrid.nodeFor(id) instanceof ImageTile tile) {
                tile.setSelected(selection.contains(id));
            }
        }
        updateSelectionLabel();
    }

    private void bulkEditTags() {
        // The grid is reloaded only when editTags returns true.
        if (GalleryActions.editTags(library, selectedRecords())) {
            loadItems(currentPlaylist);
        }
    }

    private void bulkFavorite() {
        List<ImageRecord> selected = selectedRecords();
        if (selected.isEmpty()) {
            return;
        }
        // The grid is reloaded afterwards so the tiles show the new favorite state.
        GalleryActions.toggleFavorite(library, selected);
        loadItems(currentPlaylist);
    }

    private void bulkCopy() {
        // Copying leaves this playlist unchanged, so there is nothing to reload.
        if (currentPlaylist != null) {
            GalleryActions.addToPlaylist(library, selectedRecords(), currentPlaylist.id());
        }
    }

    /**
     * Removes one item per selected image, then clears the selection. It refreshes the whole view
     * rather than only the grid, since a removed image may have been the playlist's cover.
     */
    private void bulkRemove() {
        List<ImageRecord> selected = selectedRecords();
        if (selected.isEmpty() || currentPlaylist == null) {
            return;
        }
        for (ImageRecord r : selected) {
            library.playlists().removeItem(currentPlaylist.id(), r.id());
        }
        selection.clear();
        refresh();
    }

    private void bulkDelete() {
        // The selection is cleared and the view refreshed only when deleteToRecycle returns true.
        if (GalleryActions.deleteToRecycle(library, selectedRecords())) {
            selection.clear();
            refresh();
        }
    }

    /**
     * Called by the grid for each record with the tile size. currentPlaylist is captured here, so
     * the overlay and menu actions act on the playlist the tile was built for.
     */
    private Node buildTile(ImageRecord record, double width, double height) {
        Playlist playlist = currentPlaylist;
        Button removeButton
                = new Button(null, new Icon("close", 12));
        removeButton.getStyleClass().add("tile-remove-button");
        removeButton.setOnAction(e -> {
            library.playlists().removeItem(playlist.id(), record.id());
            // Reloads the list too, since the removed image may have been the playlist's cover.
            refresh();
        });
        removeButton.setTooltip(new Tooltip("Remove from playlist"));
        ImageTile tile = new ImageTile(
                library.thumbnails().load(library.ref(), record), width, height, style.fill())
                .favorite(record.favorite())
                .overlay(removeButton, Pos.TOP_LEFT);
        tile.setSelected(selection.contains(record.id()));
        // Marks the tile whose id equals the playlist's cover id. A null cover id marks no tile.
        boolean isCover = playlist.coverImageId() != null
                && playlist.coverImageId() == record.id();
        if (isCover) {
            Label badge = new Label("Cover");
            badge.getStyleClass().addAll("image-tile-badge", "tile-cover-badge");
            badge.setMouseTransparent(true);
            tile.overlay(badge, Pos.BOTTOM_LEFT);
        }

        // Click to select, ctrl/⌘-click to toggle, shift-click for a range, double-click to open
        // the pager. Any press also moves the keyboard focus to the grid, so its shortcuts work
        // right after a selection made by mouse.
        tile.setOnMousePressed(e -> {
            itemsGrid.requestFocus();
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            // A linear search that returns the record's position in the list shown now, which is
            // used for both ranges and the pager.
            int index = currentRecords.indexOf(record);
            // The first press of a double click has already selected the tile as a plain click, so
            // the second press only opens the pager.
            if (e.getClickCount() == 2) {
                openDetail(index);
                e.consume();
                return;
            }
            Set<Integer> before = new LinkedHashSet<>(selection);
            // The range is added to the existing selection. For example, an anchor of 2 and a
            // shift-click on index 5 add the ids at indexes 2, 3, 4 and 5.
            if (e.isShiftDown() && lastClickedIndex != null && lastClickedIndex < currentRecords.size()) {
                int from = Math.min(lastClickedIndex, index);
                int to = Math.max(lastClickedIndex, index);
                for (int i = from; i <= to; i++) {
                    selection.add(currentRecords.get(i).id());
                }
            } else if (e.isShortcutDown()) {
                // add returns false when the id is already present, so the second branch turns the
                // click into a toggle.
                if (!selection.add(record.id())) {
                    selection.remove(record.id());
                }
            } else {
                selection.clear();
                selection.add(record.id());
            }
            // The anchor moves on every single press, including shift-clicks, so the next range
            // starts from this tile.
            lastClickedIndex = index;
            syncSelection(before);
            e.consume();
        });

        // On the explicitly chosen cover, the item calls setCover with null, which the menu text
        // describes as using the first image. On any other tile, including an implicit cover, it
        // sets this image as the cover.
        MenuItem setCover = new MenuItem(isCover && playlist.explicitCover()
                ? "Use the first image as cover" : "Set as cover");
        setCover.setOnAction(e -> {
            library.playlists().setCover(playlist.id(),
                    isCover && playlist.explicitCover() ? null : record.id());
            refresh();
        });
        MenuItem open = new MenuItem("Open");
        open.setOnAction(e -> openDetail(currentRecords.indexOf(record)));
        MenuItem remove
                = new MenuItem("Remove from playlist");
        // If the clicked tile is part of the selection, the whole selection is removed. Otherwise
        // only this image is removed, and the selection is left as it is.
        remove.setOnAction(e -> {
            if (selection.contains(record.id())) {
                bulkRemove();
            } else {
                library.playlists().removeItem(playlist.id(), record.id());
                refresh();
            }
        });
        ContextMenu menu = new ContextMenu(open, setCover, remove);
        // The event is consumed so the menu does not also reach handlers further up the scene
        // graph.
        tile.setOnContextMenuRequested(e -> {
            menu.show(tile, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        return tile;
    }

    /**
     * A fixed-size cover thumbnail for the left list, with a placeholder icon when there is no cover.
     */
    private Node coverThumb(Playlist playlist) {
        // Reads covers as filled by the last refresh. A playlist without a cover id, or whose
        // cover is missing from the map, gets the placeholder icon.
        ImageRecord cover
                = playlist.coverImageId() == null ? null : covers.get(playlist.coverImageId());
        StackPane box = new StackPane();
        box.getStyleClass().add("playlist-cover");
        box.setPrefSize(COVER_SIZE, COVER_SIZE);
        box.setMinSize(COVER_SIZE, COVER_SIZE);
        box.setMaxSize(COVER_SIZE, COVER_SIZE);

        // A null result from the thumbnail loader also falls back to the placeholder.
        Image thumb = cover == null ? null : library.thumbnails().load(library.ref(), cover);
        if (thumb == null) {
            box.getChildren().add(new Icon("queue", 18));
            return box;
        }
        ImageView view = new ImageView(thumb);
        view.setFitWidth(COVER_SIZE);
        view.setFitHeight(COVER_SIZE);
        view.setPreserveRatio(false);
        // An image still loading reports a width of 0, which cropSquare skips. The listener crops
        // again once the real width is known.
        thumb.widthProperty().addListener((obs, oldWidth, newWidth) -> cropSquare(view));
        cropSquare(view);
        // The rounded clip keeps the cropped thumbnail inside the box's corners.
        Rectangle clip = new Rectangle(COVER_SIZE, COVER_SIZE);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        view.setClip(clip);
        box.getChildren().add(view);
        return box;
    }

    /**
     * Center-crops the image to a square viewport instead of stretching it.
     */
    private static void cropSquare(ImageView view) {
        Image img = view.getImage();
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
            return;
        }
        // Takes the shorter side and centers the square on the longer one. For example, 300 × 200
        // gives a side of 200 and a viewport origin of (50, 0).
        double side = Math.min(img.getWidth(), img.getHeight());
        view.setViewport(new Rectangle2D(
                (img.getWidth() - side) / 2, (img.getHeight() - side) / 2, side, side));
    }

    private void openDetail(int index) {
        detailView.setVisible(true);
        detailView.setManaged(true);
        // The pager receives a copy of the current list together with the clicked index.
        detailView.open(List.copyOf(currentRecords), index);
    }

    /**
     * Setting managed to false as well keeps the hidden pager out of the StackPane's layout.
     */
    private void closeDetail() {
        detailView.setVisible(false);
        detailView.setManaged(false);
    }

    private void startPractice() {
        // Repeats the start button's disabled condition, so the callback runs only for a playlist
        // that has images.
        if (currentPlaylist == null || currentRecords.isEmpty()) {
            return;
        }
        onStartPractice.accept(currentPlaylist.id());
    }

    private void createPlaylist() {
        // A cancelled prompt yields an empty Optional, so nothing is created or refreshed.
        Dialogs.prompt("New playlist", "Name", "")
                .ifPresent(name -> {
                    library.playlists().create(name);
                    refresh();
                });
    }

    private void renamePlaylist() {
        Playlist selected
                = playlistList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // The prompt opens with the current name, and the list is refreshed after the rename so
        // the new name appears.
        Dialogs.prompt("Rename playlist", "New name", selected.name())
                .ifPresent(name -> {
                    library.playlists().rename(selected.id(), name);
                    refresh();
                });
    }

    private void deletePlaylist() {
        Playlist selected
                = playlistList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // Nothing is deleted unless the user confirms. Afterwards refresh selects the first
        // remaining playlist, or shows the empty state.
        if (!Dialogs.confirmDanger("Delete playlist",
                "Delete \"" + selected.name() + "\"? Its images are kept.", "Delete")) {
            return;
        }
        library.playlists().delete(selected.id());
        refresh();
    }
}
