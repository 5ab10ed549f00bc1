/*
 * Drives the Gallery screen in a real window over a library of three imported PNGs, one of them
 * tagged "portrait". A fresh library and view are built before each test and torn down after it.
 * Screen effects are checked by polling the scene through Fx, and library effects by reading the
 * LibraryService directly. The open and close helpers are also used inside one test to restart the
 * view on the same library folder.
 */
package com.callera.ui.gallery;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.SortOrder;
import com.callera.ui.Fx;
import com.callera.ui.common.Motion;
import com.callera.ui.components.TileGrid;
import com.callera.ui.tags.TagPicker;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Gallery screen over a small library, driven as a user drives it. */
class GalleryViewTest {

    /**
     * The library folder is kept so a test can open a new LibraryService on the same data after
     * closing the old one.
     */
    private Path root;
    private LibraryService library;
    private Stage stage;
    private GalleryView gallery;
    /**
     * The id of the "portrait" tag, used by the filter and bulk-tag tests.
     */
    private int portrait;

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    /** Three images of different names; only the face is tagged "portrait". */
    @BeforeEach
    void showGallery(@TempDir Path dir) {
        root = dir.resolve("lib");
        library = new LibraryService(root.toString());
        // The files get different widths, so their contents differ and none is rejected as a
        // duplicate of another.
        Fx.importPictures(library, dir, "a-face.png", "b-hand.png", "c-tree.png");
        portrait = library.tags().create("portrait", null);
        // Only a-face.png carries the tag, so a tag filter on portrait should leave exactly one
        // tile.
        library.images().addTags(image("a-face.png").id(), List.of(portrait));
        open();
    }

    /**
     * onShown is called by hand after the window is shown, as the app would do when the screen
     * appears.
     */
    private void open() {
        gallery = Fx.call(() -> new GalleryView(library));
        stage = Fx.show(gallery);
        Fx.run(gallery::onShown);
    }

    @AfterEach
    void close() {
        // The stage is closed before the library so the view stops using it first.
        Fx.run(stage::close);
        library.close();
    }

    private ImageRecord image(String name) {
        return Fx.image(library, name);
    }

    private void waitForTiles(int count) {
        // Tiles load asynchronously, so the count is polled until it matches exactly.
        Fx.waitUntil(count + " tiles", () -> gallery.lookupAll(".image-tile").size() == count);
    }

    @Test
    void listsEveryImageAndNarrowsBySearchAndByTag() {
        waitForTiles(3);
        TextField search = (TextField) gallery.lookup(".search-field");
        // "hand" matches only b-hand.png out of the three names.
        Fx.run(() -> search.setText("hand"));
        waitForTiles(1);
        Fx.run(() -> search.setText(""));
        waitForTiles(3);
        // Loading the filter into the bar applies it, and the count drops to the single tagged
        // image.
        Fx.run(() -> filterBar().loadFilter(new Filter.TagPredicate(portrait, true)));
        waitForTiles(1);
    }

    @Test
    void aTileHoveredWhileItFadesInEndsOpaqueAndLifted() {
        waitForTiles(3);
        Node tile = Fx.call(() -> gallery.lookup(".image-tile"));
        Fx.run(() -> {
            // The fade-in is started and the hover event sent in the same FX task, so the hover
            // begins while the fade is still running.
            Motion.enter(tile, 8, 2000);
            tile.fireEvent(new MouseEvent(MouseEvent.MOUSE_ENTERED, 5, 5, 5, 5, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
        });
        // The tile ends 3 pixels raised and fully opaque, so neither animation left it in a
        // half-way state.
        Fx.waitUntil("the tile lifts", () -> tile.getTranslateY() == -3);
        assertEquals(1.0, Fx.call(tile::getOpacity));
    }

    @Test
    void aSavedViewMadeTheDefaultReopensAfterARestart() {
        waitForTiles(3);
        Fx.run(() -> filterBar().loadFilter(new Filter.TagPredicate(portrait, true)));
        waitForTiles(1);
        // The filter saved here is the portrait tag filter applied just above.
        Fx.click(Fx.button(gallery, "Save the current filter as a new view"));
        Fx.answer("OK",
                pane -> ((TextField) pane.lookup(".text-field")).setText("Portraits"));
        Fx.waitUntil("the view is saved and chosen", () -> gallery.lookupAll(".combo-box").stream()
                .anyMatch(c -> "Portraits".equals(((ComboBox<?>) c).getValue())));
        Fx.click(Fx.button(gallery, "Make default: open the Gallery on this view"));
        // An empty value counts as no default, so the setting must be present and non-empty.
        Fx.waitUntil("it is the default",
                () -> library.settings().get("gallery_default_view").filter(s -> !s.isEmpty()).isPresent());

        // The old library is closed and a new one opened on the same folder, so the default view
        // must come back from stored settings.
        close();
        library = new LibraryService(root.toString());
        open();
        waitForTiles(1);
        // One tile and an equal filter both show that the saved view was loaded on open.
        assertEquals(new Filter.TagPredicate(portrait, true), Fx.call(() -> filterBar().buildFilter()));
    }

    private FilterBar filterBar() {
        return (FilterBar) gallery.lookup(".filter-bar");
    }

    @Test
    @SuppressWarnings("unchecked")
    void sortingByNameOrdersTheTilesAndIsKeptForTheNextVisit() {
        waitForTiles(3);
        // The sort box is the combo box whose items include NAME_DESC, found by contents rather
        // than by position.
        Fx.run(() -> gallery.lookupAll(".combo-box").stream().map(n -> (ComboBox<Object>) n)
                .filter(c -> c.getItems().contains(SortOrder.NAME_DESC)).findFirst().orElseThrow()
                .setValue(SortOrder.NAME_DESC));
        TileGrid<ImageRecord> grid = (TileGrid<ImageRecord>) gallery.lookup(".tile-grid");
        // Z–A means c-tree before b-hand before a-face, left to right by layoutX.
        Fx.waitUntil("Z–A order", () -> x(grid, "c-tree.png") < x(grid, "b-hand.png")
                && x(grid, "b-hand.png") < x(grid, "a-face.png"));
        Fx.waitUntil("the sort is saved",
                () -> library.settings().get("gallery_sort").orElse("").equals("NAME_DESC"));
    }

    private double x(TileGrid<ImageRecord> grid, String name) {
        Node tile = grid.nodeFor(image(name).id());
        // A tile not yet laid out gives NaN. Every comparison with NaN is false, so the wait above
        // keeps polling instead of failing early.
        return tile == null ? Double.NaN : tile.getLayoutX();
    }

    @Test
    void bulkActionsOnTwoSelectedImagesChangeTheLibrary() {
        waitForTiles(3);
        int study = library.playlists().create("Study");
        int face = image("a-face.png").id();
        int hand = image("b-hand.png").id();
        @SuppressWarnings("unchecked")
        TileGrid<ImageRecord> grid = (TileGrid<ImageRecord>) gallery.lookup(".tile-grid");
        // A plain click selects the face, and the Shift-click below extends the selection to the
        // hand.
        Fx.press(Fx.call(() -> grid.nodeFor(face)), 1);
        Fx.press(Fx.call(() -> grid.nodeFor(hand)), 1, true);

        Fx.click(Fx.button(gallery, "Favorite"));
        Fx.click(Fx.button(gallery, "Tags…"));
        // Only portrait is picked, which the face already had. The check below expects exactly one
        // portrait in its tags, not two.
        Fx.answer("OK",
                pane -> ((TagPicker) pane.getContent()).selectTagIds(Set.of(portrait)));
        Fx.click(Fx.button(gallery, "Add to playlist…"));
        // The playlist dialog is accepted as it opens. Study is the only playlist, and both images
        // are expected in it.
        Fx.answer("OK", pane -> { });
        for (int id : List.of(face, hand)) {
            ImageRecord record = library.images().findById(id).orElseThrow();
            assertTrue(record.favorite(), "favorite");
            assertEquals(List.of(portrait), record.tagIds());
        }
        assertEquals(Set.of(face, hand), Set.copyOf(library.playlists().listImageIds(study, false)));

        Fx.click(Fx.button(gallery, "Delete"));
        // The confirmation has its own Delete button, which is the one pressed here.
        Fx.answer("Delete", pane -> { });
        assertTrue(library.images().findById(face).orElseThrow().isDeleted());
        assertTrue(library.images().findById(hand).orElseThrow().isDeleted());
        // Deleted images leave the grid, so only c-tree.png's tile remains.
        waitForTiles(1);
    }

    @Test
    void doubleClickingATileOpensTheViewer() {
        waitForTiles(3);
        // A press with click count 2 is what the tile treats as a double-click.
        Fx.press(gallery.lookupAll(".image-tile").iterator().next(), 2);
        Fx.waitUntil("the viewer is open", () -> gallery.lookup(".image-detail-view").isVisible());
    }
}
