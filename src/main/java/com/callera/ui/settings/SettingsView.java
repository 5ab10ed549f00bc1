/*
 * Builds the settings screen from two sources: machine-wide values in the shared AppConfig, which
 * each control edits in place and writes at once through ConfigStore, and per-library values read
 * and written through library.settings() inside AsyncTask.runDb. onShown loads the library values
 * in one background task, and build then replaces every card in the scrolling column. A
 * recycle-bin pane sits over the page in the same StackPane and is shown or hidden by toggling it.
 * Shortcut capture works through the capturing field, which the key buttons' click handlers set
 * and their key filters read. Archive, check and relink work runs as background tasks that wrap
 * IOException in UncheckedIOException, which messageOf unwraps for the error dialog.
 */
package com.callera.ui.settings;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.library.ArchiveExporter;
import com.callera.library.ArchiveImporter;
import com.callera.library.LibraryCheck;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.SavedView;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.common.Sounds;
import com.callera.ui.common.Theme;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.FormRow;
import com.callera.ui.components.NumberField;
import com.callera.ui.components.Page;
import com.callera.ui.components.SegmentedControl;
import com.callera.ui.components.TileGrid;
import com.callera.ui.components.TileStyle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Settings for this machine (config.json) and for the open library (its settings table), plus
 * the library's maintenance: opening another library, checking and relinking files, archives
 * and the recycle bin. Every change is saved at once.
 */
public class SettingsView extends StackPane implements Refreshable {

    /**
     * Library setting key for the recycle-bin purge period, stored as a string; onShown reads it
     * with "0" when absent and the purge field rewrites it.
     */
    private static final String PURGE_DAYS_KEY = "recycle_auto_purge_days";

    private final LibraryService library;
    private final ConfigStore configStore;
    private final AppConfig config;
    private final Stage stage;
    private final Page page = new Page("Settings");
    /**
     * Scrolling body of the page; build replaces all of its children each time onShown runs, so
     * the cards are never patched in place.
     */
    private final VBox column;
    /**
     * Added to the StackPane after the page, so when visible it is drawn over the settings.
     */
    private final RecycleBinView recycleBin;
    private final BorderPane recyclePane;
    /** The action waiting for a key, or null. */
    private Shortcuts.Action capturing;
    /**
     * One button per shortcut action, filled by shortcuts(); after every rebind the buttons'
     * labels are redrawn from Shortcuts.describe.
     */
    private final Map<Shortcuts.Action, Button> keyButtons = new EnumMap<>(Shortcuts.Action.class);

    /**
     * Only builds the page shell and the hidden recycle-bin overlay; no section exists until
     * onShown loads the library values and calls build.
     */
    public SettingsView(LibraryService library, ConfigStore configStore, AppConfig config, Stage stage) {
        this.library = library;
        this.configStore = configStore;
        this.config = config;
        this.stage = stage;
        page.getStyleClass().add("settings-view");
        column = page.setScrollingBody();

        recycleBin = new RecycleBinView(library);
        recyclePane = new BorderPane(recycleBin);
        AppButton back = AppButton.ghost("Back to Settings", () -> showRecycleBin(false)).icon("arrow-left");
        BorderPane.setMargin(back, new Insets(12, 0, 0, Page.GUTTER - 12));
        recyclePane.setTop(back);
        recyclePane.getStyleClass().add("overlay");
        getChildren().addAll(page, recyclePane);
        // Starts hidden so the settings page is what shows first.
        showRecycleBin(false);
    }

    /** Rebuilds every section from the saved values. */
    @Override
    public void onShown() {
        // All three library values are read in one background task; an unset built-ins setting is
        // passed on as null, and an unset purge period reads as "0".
        AsyncTask.runDb(() -> new LibrarySettings(
                        SavedView.builtInsShown(library.settings()
                                .get(SavedView.BUILT_INS_SETTING).orElse(null)),
                        TileStyle.load(library.settings()),
                        library.settings().get(PURGE_DAYS_KEY).orElse("0")),
                this::build, err -> Dialogs.error("Could not load the settings", err.getMessage()));
    }

    /**
     * The shortcut card is rebuilt here, so the pending capture and the button map are cleared
     * first; otherwise old, detached buttons would stay in the map.
     */
    private void build(LibrarySettings saved) {
        capturing = null;
        keyButtons.clear();
        column.getChildren().setAll(appearance(), sounds(), practice(), gallery(saved), shortcuts(),
                library(saved), reset());
    }

    /**
     * Writes the whole config each time; every machine-level control calls this on each change, so
     * a number field saves on every keystroke.
     */
    private void save() {
        Dialogs.tryRun(() -> configStore.save(config), "Could not save the settings");
    }

    /** Saves a library setting off the FX thread; the flush after it carries it to meta/. */
    private void saveToLibrary(Runnable work) {
        // Nothing runs on success; only a failure is reported.
        AsyncTask.runDb(work, () -> { }, err -> Dialogs.error("Could not save the setting", err.getMessage()));
    }

    // ── Sections ────────────────────────────────────────────────────────────

    private Card appearance() {
        SegmentedControl<String> theme = new SegmentedControl<String>()
                .option(Theme.DARK, "Dark").option(Theme.LIGHT, "Light");
        theme.setValue(config.theme);
        // The new theme is applied to the live scene before saving, so the change shows without a
        // restart.
        theme.onChange(value -> {
            config.theme = value;
            Theme.apply(stage.getScene(), value);
            save();
        });
        return new Card("Appearance").add(new FormRow("Theme", theme));
    }

    private Card sounds() {
        // The config stores "off" flags, so the checkbox state is inverted in both directions:
        // checking Practice sounds sets soundsOff to false.
        CheckBox practice = soundSwitch("On", !config.soundsOff, on -> config.soundsOff = !on);
        CheckBox ui = soundSwitch("On", !config.uiSoundsOff, on -> config.uiSoundsOff = !on);
        Slider volume = new Slider(0, 1, config.soundVolume);
        // Fires on every value change, including while dragging, and each one reconfigures the
        // player and saves.
        volume.valueProperty().addListener((o, was, now) -> {
            config.soundVolume = now.doubleValue();
            applySounds();
        });
        return new Card("Sounds").add(
                new FormRow("Practice sounds", practice).hint("Ticks, chimes between images, breaks."),
                new FormRow("Interface sounds", ui),
                new FormRow("Volume", volume));
    }

    /**
     * Builds a checkbox whose toggle first updates config through onChange and then pushes all
     * sound settings to the player and saves.
     */
    private CheckBox soundSwitch(String text, boolean selected, Consumer<Boolean> onChange) {
        CheckBox box = new CheckBox(text);
        box.setSelected(selected);
        box.setOnAction(e -> {
            onChange.accept(box.isSelected());
            applySounds();
        });
        return box;
    }

    /** Hands the sound settings to the player and saves them with the rest. */
    private void applySounds() {
        Sounds.configure(!config.soundsOff, !config.uiSoundsOff, config.soundVolume);
        save();
    }

    private Card practice() {
        NumberField countdown = new NumberField(config.countdownSeconds);
        countdown.textProperty().addListener((o, was, now) -> {
            // Empty text counts as 0, so clearing the field stores 0 seconds, which the label
            // describes as no countdown.
            config.countdownSeconds = now.isEmpty() ? 0 : Integer.parseInt(now);
            save();
        });
        CheckBox skipReview = new CheckBox("Go straight back to the setup");
        skipReview.setSelected(config.skipSessionReview);
        skipReview.setOnAction(e -> {
            config.skipSessionReview = skipReview.isSelected();
            save();
        });
        return new Card("Practice").add(
                new FormRow("Get-ready countdown", countdown, new Label("seconds, 0 for none")),
                new FormRow("After a session", skipReview).hint("Skip the review of the images shown."));
    }

    private Card gallery(LibrarySettings saved) {
        CheckBox builtIns = new CheckBox("Recently imported, Favorites and Untagged");
        builtIns.setSelected(saved.builtInsShown());
        builtIns.setOnAction(e -> {
            // Computed on the FX thread before the task starts, so the background work writes a
            // fixed "on" or "off" without reading the checkbox.
            String value = builtIns.isSelected() ? "on" : "off";
            saveToLibrary(() -> library.settings().set(SavedView.BUILT_INS_SETTING, value));
        });
        // One-element array so both segment handlers can replace the shared current style; each
        // change builds on the latest one, so choosing Masonry and then Fill keeps both.
        TileStyle[] style = {saved.tileStyle()};
        SegmentedControl<TileGrid.Layout> layout = new SegmentedControl<TileGrid.Layout>()
                .option(TileGrid.Layout.SQUARE, "Square").option(TileGrid.Layout.MASONRY, "Masonry");
        layout.setValue(style[0].layout());
        layout.onChange(value -> {
            style[0] = style[0].withLayout(value);
            // Copied into a local so the background save writes this change's style even if a
            // later change replaces style[0] before the task runs.
            TileStyle chosen = style[0];
            saveToLibrary(() -> chosen.save(library.settings()));
        });
        SegmentedControl<Boolean> fill = new SegmentedControl<Boolean>()
                .option(false, "Fit").option(true, "Fill");
        fill.setValue(style[0].fill());
        fill.onChange(value -> {
            style[0] = style[0].withFill(value);
            TileStyle chosen = style[0];
            saveToLibrary(() -> chosen.save(library.settings()));
        });
        return new Card("Gallery").add(
                new FormRow("Built-in views", builtIns),
                new FormRow("Tiles", layout, fill).hint("Fill crops thumbnails to their tiles."));
    }

    private Card shortcuts() {
        Card card = new Card("Keyboard shortcuts",
                "Click a key, then press the new one. Esc cancels.");
        Label message = new Label();
        message.getStyleClass().add("hint-label");
        // One row per action, in the enum's declaration order.
        for (Shortcuts.Action action : Shortcuts.Action.values()) {
            Button key = new Button(Shortcuts.describe(action));
            key.getStyleClass().add("kbd");
            key.setOnAction(e -> {
                // Every label is reset first, so a button that was still waiting stops showing
                // "Press a key…" when another one is clicked.
                keyButtons.forEach((a, button) -> button.setText(Shortcuts.describe(a)));
                capturing = action;
                key.setText("Press a key…");
            });
            // A filter on the button itself, so it only sees keys while that button has focus;
            // consuming the event keeps the key from also reaching the button's own handling or
            // other shortcuts.
            key.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                // Keys pass through untouched unless this button's action is the one waiting.
                if (capturing != action) {
                    return;
                }
                e.consume();
                capture(action, e, message);
            });
            keyButtons.put(action, key);
            // Practice-scope actions get a suffix so their rows can be told apart from the others.
            String label = action.scope == Shortcuts.Scope.PRACTICE
                    ? action.label + " (practice)" : action.label;
            card.add(new FormRow(label, key));
        }
        // Fixed shortcuts are shown as plain labels with no way to change them.
        Shortcuts.FIXED.forEach((key, meaning) -> card.add(new FormRow(meaning, new Label(key))
                .hint("Fixed")));
        // Reset clears the bindings, then saveShortcuts stores the now-empty overrides and redraws
        // every key button.
        card.add(message, AppButton.secondary("Reset to defaults", () -> {
            Shortcuts.reset();
            saveShortcuts();
            Sounds.play(Sounds.Sound.CONFIRM);
            message.setText("");
        }));
        return card;
    }

    /** Binds the pressed key, unless it is one no action may take. */
    private void capture(Shortcuts.Action action, KeyEvent e, Label message) {
        // Cleared first so each capture ends after exactly one key, whatever the outcome.
        capturing = null;
        message.getStyleClass().remove("error-label");
        // Escape cancels without binding; saveShortcuts is still called because it redraws the
        // button that reads "Press a key…".
        if (e.getCode() == KeyCode.ESCAPE) {
            message.setText("");
            saveShortcuts();
            return;
        }
        // Keys refused by Shortcuts.bindable, or pressed with Ctrl, Alt or Meta, are rejected;
        // Shift is not checked, so a shifted key binds by its code alone.
        if (!Shortcuts.bindable(e.getCode()) || e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
            message.setText(Shortcuts.keyName(e.getCode()) + " can't be used for a shortcut.");
            message.getStyleClass().add("error-label");
            Sounds.play(Sounds.Sound.ERROR);
            saveShortcuts();
            return;
        }
        // Returns the action that held this key before, or null; that action is left with no key,
        // which the message below reports.
        Shortcuts.Action displaced = Shortcuts.rebind(action, e.getCode());
        Sounds.play(Sounds.Sound.KEY);
        saveShortcuts();
        message.setText(displaced == null ? action.label + ": " + Shortcuts.keyName(e.getCode())
                : Shortcuts.keyName(e.getCode()) + " moved from \"" + displaced.label
                        + "\", which has no key now.");
    }

    /** Saves the bindings and shows them on the key buttons. */
    private void saveShortcuts() {
        // Only the overrides go into config, so the defaults are not written to the file.
        config.shortcuts = Shortcuts.overrides();
        save();
        keyButtons.forEach((action, button) -> button.setText(Shortcuts.describe(action)));
    }

    private Card library(LibrarySettings saved) {
        VBox recents = new VBox(4);
        // The open library is left out of the list; when nothing else remains, the list shows
        // "None".
        for (String path : config.recentLibraries) {
            if (!Path.of(path).equals(library.root())) {
                recents.getChildren().add(AppButton.ghost(path, () -> openLibrary(path)).small());
            }
        }
        if (recents.getChildren().isEmpty()) {
            recents.getChildren().add(new Label("None"));
        }
        CheckBox history = new CheckBox("Practice history");
        CheckBox thumbnails = new CheckBox("Thumbnails");
        NumberField purgeDays = new NumberField(parseDays(saved.purgeDays()));
        purgeDays.textProperty().addListener((o, was, now) -> {
            // The text is passed through Integer.parseInt, so "007" is stored as "7" and an empty
            // field as "0".
            String days = String.valueOf(now.isEmpty() ? 0 : Integer.parseInt(now));
            saveToLibrary(() -> library.settings().set(PURGE_DAYS_KEY, days));
        });
        return new Card("Library").add(
                new FormRow("Library folder", new Label(library.root().toString()),
                        AppButton.secondary("Open another library…", this::chooseLibrary)),
                new FormRow("Recent libraries", recents),
                new FormRow("Check library", AppButton.secondary("Check library", this::checkLibrary))
                        .hint("Finds images whose files are missing and puts them back from a folder."),
                new FormRow("Export an archive", history, thumbnails,
                        AppButton.secondary("Export library archive…",
                                () -> exportArchive(history.isSelected(), thumbnails.isSelected()))),
                new FormRow("Import an archive", AppButton.secondary("Import library archive…",
                        this::importArchive)),
                new FormRow("Recycle bin", AppButton.secondary("Open recycle bin", () -> showRecycleBin(true))
                        .icon("trash")),
                new FormRow("Empty the bin after", purgeDays, new Label("days, 0 keeps everything"))
                        .hint("Checked when the app starts."));
    }

    /**
     * Turns the stored text into a non-negative day count: " 14 " gives 14, "-3" is clamped to 0,
     * and text that does not parse gives 0.
     */
    private static int parseDays(String stored) {
        try {
            return Math.max(0, Integer.parseInt(stored.strip()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Card reset() {
        return new Card("Reset all settings",
                "Theme, sounds, practice options, shortcuts, the window size and the recent "
                        + "libraries. The next start asks for the library folder.")
                .add(AppButton.danger("Reset all settings…", () -> {
                    // Nothing changes unless the user confirms.
                    if (!Dialogs.confirmDanger("Reset all settings",
                            "Reset every setting on this computer to its default? The next start "
                                    + "asks for the library folder.", "Reset")) {
                        return;
                    }
                    // After the reset, theme, sounds and shortcuts are pushed back into the
                    // running app, since each of them only reads config when it is set; onShown
                    // then rebuilds every card from the defaults and reloads the library values,
                    // which the reset does not touch.
                    config.resetToDefaults();
                    Theme.apply(stage.getScene(), config.theme);
                    Sounds.configure(!config.soundsOff, !config.uiSoundsOff, config.soundVolume);
                    Shortcuts.load(config.shortcuts);
                    save();
                    onShown();
                }));
    }

    // ── Library actions ─────────────────────────────────────────────────────

    private void chooseLibrary() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Open another library");
        // Null when the dialog is cancelled, and then nothing happens.
        File folder = chooser.showDialog(stage);
        if (folder != null) {
            openLibrary(folder.getAbsolutePath());
        }
    }

    /**
     * Notes the library for the next start and closes the app: there is no switching libraries
     * while one is open. The close request runs the app's own shutdown.
     */
    private void openLibrary(String path) {
        // Both sides are made absolute before comparing, so choosing the open library's own folder
        // does nothing.
        if (Path.of(path).toAbsolutePath().equals(library.root().toAbsolutePath())) {
            return;
        }
        config.noteLibraryUsed(path);
        save();
        Dialogs.info("Open another library",
                "The app closes now. Start it again and it opens " + path + ".");
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    private void checkLibrary() {
        // The missing-file scan runs in the background; the dialogs and folder chooser run in the
        // callback that receives its list.
        AsyncTask.runDb(() -> LibraryCheck.findMissing(library), missing -> {
            if (missing.isEmpty()) {
                Dialogs.info("Check library", "Every image file is in place.");
                return;
            }
            // Singular or plural: 1 gives "1 image file is missing.", 3 gives "3 image files are
            // missing."
            if (!Dialogs.confirm("Check library", missing.size() + (missing.size() == 1
                            ? " image file is missing." : " image files are missing.")
                            + " Choose a folder to look for them in; copies are found by content, "
                            + "whatever their names.", "Choose folder…")) {
                return;
            }
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Look for the missing files in");
            File folder = chooser.showDialog(stage);
            if (folder != null) {
                relink(missing, folder.toPath());
            }
        }, err -> Dialogs.error("Could not check the library", err.getMessage()));
    }

    /** Puts back the missing files found in {@code folder} and reports how it went. */
    void relink(List<ImageRecord> missing, Path folder) {
        // The IOException is wrapped because the task lambda cannot throw a checked exception;
        // messageOf shows the wrapped cause's message.
        AsyncTask.runDb(() -> {
            try {
                return LibraryCheck.relinkFrom(library, missing, folder);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, result -> Dialogs.info("Check library", result.restored() + " put back, "
                        + result.stillMissing() + " still missing (" + result.filesScanned()
                        + " files looked at)."),
                err -> Dialogs.error("Could not relink the files", messageOf(err)));
    }

    private void exportArchive(boolean includeHistory, boolean includeThumbnails) {
        FileChooser chooser = zipChooser("Export library archive");
        // Starts in the library's exports folder with a name built from today's LocalDate in
        // year-month-day form.
        chooser.setInitialDirectory(library.ref().exportsDir().toFile());
        chooser.setInitialFileName("library-" + LocalDate.now() + ".zip");
        File file = chooser.showSaveDialog(stage);
        if (file != null) {
            exportTo(file.toPath(), includeHistory, includeThumbnails);
        }
    }

    /** Writes the library archive to {@code zip} and reports where. */
    void exportTo(Path zip, boolean includeHistory, boolean includeThumbnails) {
        // Runs the export in the background; the success dialog names the zip path it was given.
        AsyncTask.runDb(() -> {
            try {
                ArchiveExporter.export(library, zip,
                        new ArchiveExporter.Options(includeHistory, includeThumbnails));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, () -> Dialogs.info("Export library archive", "Saved " + zip + "."),
                err -> Dialogs.error("Could not export the library", messageOf(err)));
    }

    private void importArchive() {
        File file = zipChooser("Import library archive").showOpenDialog(stage);
        if (file != null) {
            importFrom(file.toPath());
        }
    }

    /** Shows what the archive at {@code zip} would add and, once confirmed, adds it. */
    void importFrom(Path zip) {
        // Two background steps: dryRun reads the archive for a summary, and apply runs only after
        // the user confirms that summary.
        AsyncTask.runDb(() -> {
            try {
                return ArchiveImporter.dryRun(library, zip);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, summary -> {
            if (!Dialogs.confirm("Import library archive", summary.newImages() + " new images ("
                    + summary.alreadyPresentImages() + " already here), " + summary.newTags()
                    + " new tags, " + summary.totalPlaylists() + " playlists and "
                    + summary.totalPresets() + " presets. Import them?", "Import")) {
                return;
            }
            // The second task starts from the confirmation callback, so a cancel leaves only the
            // dryRun done.
            AsyncTask.runDb(() -> {
                try {
                    return ArchiveImporter.apply(library, zip);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, result -> Dialogs.info("Import library archive", result.newImages() + " images added, "
                            + result.taggedExisting() + " images already here tagged, "
                            + result.newTagsCreated() + " tags, " + result.playlistsImported()
                            + " playlists and " + result.presetsImported() + " presets imported."),
                    err -> Dialogs.error("Could not import the archive", messageOf(err)));
        }, err -> Dialogs.error("Could not read the archive", messageOf(err)));
    }

    /**
     * Offers only *.zip files by default, for both opening and saving.
     */
    private static FileChooser zipChooser(String title) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip archives", "*.zip"));
        return chooser;
    }

    private void showRecycleBin(boolean shown) {
        // Both flags are set so the hidden pane neither draws nor takes part in layout.
        recyclePane.setVisible(shown);
        recyclePane.setManaged(shown);
        if (shown) {
            // The bin refreshes its contents each time it is opened.
            recycleBin.onShown();
        }
    }

    private static String messageOf(Throwable error) {
        // For a wrapped IOException with a cause, the cause's message is used; any other error
        // gives its own message.
        return error instanceof UncheckedIOException && error.getCause() != null
                ? error.getCause().getMessage() : error.getMessage();
    }

    /** The library's own settings shown here, read off the FX thread. */
    private record LibrarySettings(boolean builtInsShown, TileStyle tileStyle, String purgeDays) {}
}
