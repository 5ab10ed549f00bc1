/*
 * Starts the whole app against a fresh library and a saved config, then checks what the app leaves
 * behind when it closes. The test saves a config with an empty library folder and a 1100×720
 * window, and builds the app's first window on the FX thread. It dismisses the first dialog,
 * visits every screen from the navigation bar and pastes an image file with Ctrl+V. It then
 * resizes the window, sends a close request and reads the config file back. The library root must
 * be unchanged, a gecko.db file must exist and the FX thread must have thrown nothing.
 */
package com.callera;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.model.ImportCandidate;
import com.callera.ui.Fx;
import com.callera.ui.imports.StagingTable;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The app as it starts: config, library, window, every screen, paste, and closing. */
class GeckoAppTest {

    @Test
    void aNewLibraryOpensOnImportEveryScreenOpensAndClosingKeepsTheWindowSize(@TempDir Path dir)
            throws Exception {
        // The build points XDG_CONFIG_HOME under target/, so this is the app's own config file.
        ConfigStore store = new ConfigStore(Path.of(System.getenv("XDG_CONFIG_HOME"), "geckosketch", "config.json"));
        AppConfig config = new AppConfig();
        // The folder is made empty and up front, so the app meets a library that exists but has
        // nothing in it.
        config.libraryRoot = dir.resolve("library").toString();
        Files.createDirectories(Path.of(config.libraryRoot));
        config.windowWidth = 1100;
        config.windowHeight = 720;
        // The config must be on disk before the app starts, because the app reads its window size
        // and library root from this same file.
        store.save(config);

        Fx.start();
        List<Throwable> errors = new ArrayList<>();
        // Exceptions thrown inside FX callbacks go to this handler and are collected instead of
        // being lost in the log. The last assertion then fails on any of them.
        Fx.run(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e)));
        Stage stage = Fx.call(() -> {
            Stage window = new Stage();
            new GeckoApp().start(window);
            return window;
        });
        Scene scene = Fx.call(stage::getScene);
        // 1100 is the width saved above, so this shows the window was sized from the config.
        assertEquals(1100, Fx.call(scene::getWidth));
        // The app opens a dialog with an OK button before the Import screen. It is accepted as it
        // comes, with nothing filled in, and the Import screen only appears after that.
        Fx.answer("OK", pane -> { });
        Fx.waitUntil("the Import screen", () -> scene.getRoot().lookup(".import-view") != null);

        // Map.of gives no fixed iteration order, so the screens are visited in varying order.
        // Import is included so the paste below lands on a screen that has already been shown
        // once.
        Map<String, String> screens = Map.of("Home", ".home-view", "Gallery", ".gallery-view",
                "Tags", ".tag-manager-view", "Playlists", ".playlist-view",
                "Practice", ".session-setup-view", "Settings", ".settings-view", "Help", ".help-view",
                "Import", ".import-view");
        for (var screen : screens.entrySet()) {
            ToggleButton item = Fx.call(() -> scene.getRoot().lookupAll(".nav-item").stream()
                    .map(ToggleButton.class::cast).filter(b -> b.getText().equals(screen.getKey()))
                    .findFirst().orElseThrow());
            Fx.run(item::fire);
            // The node must also be visible, not just present, because an earlier screen's node
            // can stay in the scene while hidden.
            Fx.waitUntil(screen.getKey() + " shows", () -> scene.getRoot().lookup(screen.getValue()) != null
                    && scene.getRoot().lookup(screen.getValue()).isVisible());
        }

        // Image files pasted outside a text field reach the Import screen.
        Path picture = dir.resolve("pasted.png");
        // The clipboard carries a list of files, not pixels, so a real 8×8 PNG has to exist on
        // disk.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        Fx.run(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.FILES, List.of(picture.toFile()))));
        // Focus goes to the root so that no text field receives the key press and takes the paste
        // as text.
        Fx.run(() -> scene.getRoot().requestFocus());
        // The fifth flag is controlDown, so this is Ctrl+V aimed at the root.
        Fx.run(() -> scene.getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.V,
                false, true, false, false)));
        Fx.waitUntil("the pasted file is staged", () -> {
            Node table = scene.getRoot().lookup(".import-view .table-view");
            return table != null && ((StagingTable) table).candidates().stream()
                    .map(ImportCandidate::fileName).anyMatch("pasted.png"::equals);
        });

        Fx.run(() -> {
            stage.setWidth(1000);
            stage.setHeight(700);
        });
        // The scene takes on the new stage width only after the FX thread processes it, so the
        // check polls rather than reading it at once.
        Fx.waitUntil("the window is resized", () -> scene.getWidth() == 1000);
        Fx.run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Fx.run returns only after the close handler has run, so the config file is read after
        // the app has saved the size.
        AppConfig saved = store.load();
        assertEquals(1000, saved.windowWidth);
        assertEquals(config.libraryRoot, saved.libraryRoot);
        assertTrue(Files.isRegularFile(Path.of(config.libraryRoot, "gecko.db")));
        assertTrue(errors.isEmpty(), () -> "errors on the FX thread: " + errors);
    }
}
