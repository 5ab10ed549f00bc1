/*
 * Exercises SettingsView against a real library and a config file in a temporary folder. Each test
 * changes settings through controls found by row label, then loads the config file again or
 * reopens the library to check what was written. The config starts with two recent libraries,
 * "other" and then "lib", and the open library is "lib". show() can run again after close() to
 * rebuild the screen on a new stage, which the tests use for restarts and for a second library.
 * Teardown also calls Shortcuts.reset, since one test rebinds keys.
 */
package com.callera.ui.settings;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.filter.Filter;
import com.callera.library.LibraryCheck;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SortOrder;
import com.callera.model.TickBehavior;
import com.callera.ui.Fx;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.components.SegmentedControl;
import com.callera.ui.components.TileGrid;
import com.callera.ui.components.TileStyle;
import com.callera.ui.gallery.GalleryActions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Settings screen: every change saved and kept, and the library's maintenance jobs. */
class SettingsViewTest {

    @TempDir
    Path dir;
    private Path configFile;
    /**
     * The in-memory config handed to the view, replaced with the saved copy before a simulated
     * restart.
     */
    private AppConfig config;
    private LibraryService library;
    private Stage stage;
    private SettingsView view;

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    @BeforeEach
    void showSettings() {
        configFile = dir.resolve("config.json");
        config = new AppConfig();
        // Noting two libraries gives the settings a recent-library list, whose "other" entry one
        // test clicks.
        config.noteLibraryUsed(dir.resolve("other").toString());
        config.noteLibraryUsed(dir.resolve("lib").toString());
        library = new LibraryService(dir.resolve("lib").toString());
        show();
    }

    private void show() {
        // The stage is shown first with an empty pane because the view takes the stage, and then
        // the view becomes the scene root.
        stage = Fx.show(new StackPane());
        view = Fx.call(() -> new SettingsView(library, new ConfigStore(configFile), config, stage));
        Fx.run(() -> stage.getScene().setRoot(view));
        Fx.run(view::onShown);
        // The screen counts as ready once at least one form row exists.
        Fx.waitUntil("the settings show", () -> view.lookup(".form-row") != null);
    }

    @AfterEach
    void close() {
        Fx.run(stage::close);
        library.close();
        Shortcuts.reset();
    }

    /**
     * The node type is inferred from the caller, and the cast inside Fx.in is not checked until
     * the value is used.
     */
    private <T extends Node> T in(String label, String selector) {
        return Fx.in(view, label, selector);
    }

    private ImageRecord importPicture() {
        Fx.importPictures(library, dir, "pose.png");
        // Newest first, so the first row is the picture just imported, and in these tests it is
        // the only one.
        return library.images().query(new Filter.All(), SortOrder.NEWEST, null).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyChangeIsSavedAndStillThereAfterARestart() {
        Fx.run(() -> ((SegmentedControl<String>) in("Theme", ".segmented")).setValue("light"));
        // Switching to light leaves one stylesheet on the scene.
        assertEquals(1, Fx.call(() -> stage.getScene().getStylesheets().size()), "the dark sheet is gone");
        // Firing a check box toggles it once from its default. The assertions below show which
        // saved flag each toggle sets.
        Fx.run(((CheckBox) in("Practice sounds", ".check-box"))::fire);
        Fx.run(() -> ((TextField) in("Get-ready countdown", ".text-field")).setText("3"));
        Fx.run(((CheckBox) in("After a session", ".check-box"))::fire);
        Fx.run(((CheckBox) in("Built-in views", ".check-box"))::fire);
        Fx.run(() -> ((SegmentedControl<TileGrid.Layout>) in("Tiles", ".segmented"))
                .setValue(TileGrid.Layout.MASONRY));
        // The tile control with Boolean values has no label to find it by, so it is matched by the
        // type of its current value. Setting it to true gives the expected TileStyle(MASONRY,
        // true).
        Fx.run(() -> view.lookupAll(".segmented").stream().map(n -> (SegmentedControl<Object>) n)
                .filter(c -> c.getValue() instanceof Boolean).findFirst().orElseThrow().setValue(true));
        Fx.run(() -> ((TextField) in("Empty the bin after", ".text-field")).setText("7"));
        // Library-side settings are polled until the purge days reach storage, before anything is
        // reloaded.
        Fx.waitUntil("the library settings are written",
                () -> library.settings().get("recycle_auto_purge_days").orElse("").equals("7"));

        // A new store reads the file from disk, not the in-memory config.
        AppConfig saved = new ConfigStore(configFile).load();
        assertEquals("light", saved.theme);
        assertTrue(saved.soundsOff);
        assertEquals(3, saved.countdownSeconds);
        assertTrue(saved.skipSessionReview);
        // close() also closes the stage and resets shortcuts. Reopening the library checks the
        // values it stores itself.
        close();
        library = new LibraryService(dir.resolve("lib").toString());
        assertEquals(new TileStyle(TileGrid.Layout.MASONRY, true), TileStyle.load(library.settings()));
        assertEquals("off", library.settings().get("builtin_views").orElseThrow());
        // Reusing the saved config for the new view simulates a restart.
        config = saved;
        show();
        assertFalse(Fx.call(((CheckBox) in("Built-in views", ".check-box"))::isSelected));
        assertEquals("7", Fx.call(((TextField) in("Empty the bin after", ".text-field"))::getText));
    }

    @Test
    void aKeyIsReboundTakenFromItsActionAndRefusedWhenFixed() {
        ButtonBase next = in(Shortcuts.Action.NEXT.label, ".button");
        Fx.click(next);
        Fx.key(next, KeyCode.N);
        // Only the changed binding is stored, and a reset leaves an empty map.
        assertEquals(Map.of("NEXT", "N"), new ConfigStore(configFile).load().shortcuts);

        ButtonBase pause = in(Shortcuts.Action.PAUSE.label + " (practice)", ".button");
        Fx.click(pause);
        // N already belongs to NEXT, so binding it to PAUSE takes it away and leaves NEXT showing
        // "—".
        Fx.key(pause, KeyCode.N);
        assertTrue(hintSays("N moved from \"Next image\", which has no key now."));
        assertEquals("—", Fx.call(next::getText));

        Fx.click(next);
        // F11 is refused, and the hint says so.
        Fx.key(next, KeyCode.F11);
        assertTrue(hintSays("F11 can't be used for a shortcut."));
        Fx.click(Fx.button(view, "Reset to defaults"));
        assertEquals(Map.of(), new ConfigStore(configFile).load().shortcuts);
    }

    private boolean hintSays(String text) {
        return Fx.call(() -> view.lookupAll(".hint-label").stream()
                .anyMatch(label -> ((Label) label).getText().equals(text)));
    }

    @Test
    void aMissingFileIsPutBackFromARenamedCopy() throws Exception {
        ImageRecord image = importPicture();
        // The library stores each file under a path built from its hash and extension.
        Path stored = library.ref().imagePath(image.hash(), image.ext());
        Path elsewhere = Files.createDirectories(dir.resolve("backup/deep"));
        // The file is moved two folders deep and renamed, so relinking cannot find it by its name.
        Files.move(stored, elsewhere.resolve("renamed.png"));

        // Relinking is given only the backup root, not the deeper folder.
        Fx.run(() -> view.relink(LibraryCheck.findMissing(library), dir.resolve("backup")));
        Fx.answer("OK", pane -> assertTrue(((Label) pane.lookup(".dialog-message")).getText()
                .startsWith("1 put back, 0 still missing")));
        assertTrue(Files.isRegularFile(stored));
    }

    @Test
    void anArchiveImportsIntoAnEmptyLibraryAndOnlyOnce() throws Exception {
        ImageRecord image = importPicture();
        int tag = library.tags().create("gesture", null);
        library.images().addTags(image.id(), List.of(tag));
        int playlist = library.playlists().create("Study");
        library.playlists().addItem(playlist, image.id());
        // The preset refers to the playlist by its id.
        library.presets().create("Warmup", SessionSpec.single(Segment.playlistSegment(playlist, null,
                OrderMode.SEQUENTIAL, 30, TickBehavior.ADVANCE_IMMEDIATELY, 0)));
        Path zip = dir.resolve("out/library.zip");
        Fx.run(() -> view.exportTo(zip, true, false));
        Fx.answer("OK", pane -> { });

        close();
        // A new, empty library named "second" takes over for the import.
        library = new LibraryService(dir.resolve("second").toString());
        show();
        Fx.run(() -> view.importFrom(zip));
        // The first dialog confirms the import and the second reports the result.
        Fx.answer("Import", pane -> { });
        Fx.answer("OK", pane -> { });
        assertEquals(1, library.images().count(new Filter.All()));
        assertEquals("gesture", library.tags().listAll().get(0).name());
        assertEquals(1, library.playlists().listAll().size());
        assertEquals("Warmup", library.presets().listAll().get(0).name());

        Fx.run(() -> view.importFrom(zip));
        // Importing again adds nothing and reports the image as already here.
        Fx.answer("Import", pane -> assertTrue(((Label) pane.lookup(".dialog-message")).getText()
                .startsWith("0 new images (1 already here), 0 new tags")));
        Fx.answer("OK", pane -> { });
        assertEquals(1, library.images().count(new Filter.All()));
    }

    @Test
    void anImageInTheRecycleBinIsRestoredFromSettings() throws Exception {
        ImageRecord image = importPicture();
        // A soft delete keeps the record with a deleted flag, which the restore later clears.
        GalleryActions.softDeleteToRecycle(library, image);
        Fx.click(Fx.button(view, "Open recycle bin"));
        // The restore buttons are found by their tooltip.
        Fx.waitUntil("the deleted image is listed",
                () -> view.lookupAll(".button").stream().anyMatch(b -> ((ButtonBase) b).getTooltip() != null
                        && ((ButtonBase) b).getTooltip().getText().equals("Restore to the library")));
        Fx.click(Fx.button(view, "Restore to the library"));
        Fx.waitUntil("the image is back", () -> !library.images().findById(image.id()).orElseThrow().isDeleted());
    }

    @Test
    void aRecentLibraryIsNotedForTheNextStartAndTheWindowCloses() {
        String other = dir.resolve("other").toString();
        // Each recent library appears as a button labelled with its path.
        Fx.click(Fx.button(view, other));
        Fx.answer("OK", pane -> { });
        Fx.waitUntil("the window closes", () -> !stage.isShowing());
        // Choosing it saves it as the library root for the next start.
        assertEquals(other, new ConfigStore(configFile).load().libraryRoot);
    }

    @Test
    void resettingEverythingForgetsTheLibraryFolder() {
        // Resetting everything clears both the library root and the recent list.
        Fx.click(Fx.button(view, "Reset all settings…"));
        Fx.answer("Reset", pane -> { });
        AppConfig saved = new ConfigStore(configFile).load();
        assertNull(saved.libraryRoot);
        assertEquals(List.of(), saved.recentLibraries);
    }
}
