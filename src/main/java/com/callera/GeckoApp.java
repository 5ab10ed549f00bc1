package com.callera;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.filter.Filter;
import com.callera.library.IncomingImages;
import com.callera.library.LibraryService;
import com.callera.meta.MetaStore;
import com.callera.model.SessionSpec;
import com.callera.practice.SessionSnapshot;
import com.callera.ui.Shell;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.common.Sounds;
import com.callera.ui.common.Theme;
import com.callera.ui.common.UiSounds;
import com.callera.ui.components.WindowChrome;
import com.callera.ui.gallery.GalleryActions;
import com.callera.ui.gallery.GalleryView;
import com.callera.ui.home.HomeView;
import com.callera.ui.imports.ImportView;
import com.callera.ui.playlist.PlaylistView;
import com.callera.ui.practice.PracticeContainerView;
import com.callera.ui.settings.HelpView;
import com.callera.ui.settings.SettingsView;
import com.callera.ui.tags.TagManagerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The JavaFX application: startup, the shell with home navigation, first-run
 * onboarding, the library-changed-on-disk notice, and shutdown. Feature screens
 * are registered with the {@link Shell} as suppliers; the
 * {@link PracticeContainerView} is created on first use and shared by all
 * screens that start or edit a session.
 */
public class GeckoApp extends Application {

    private final ConfigStore configStore = new ConfigStore();
    private AppConfig config;
    private LibraryService library;

    @Override
    public void start(Stage stage) {
        stage.setTitle("GeckoSketch");
        // Undecorated: the app draws its own titlebar.
        stage.initStyle(StageStyle.UNDECORATED);
        config = configStore.load();
        Sounds.configure(!config.soundsOff, !config.uiSoundsOff, config.soundVolume);
        Sounds.preload();
        Shortcuts.load(config.shortcuts);

        // Pick the library folder synchronously, before any window exists.
        String libraryRoot = resolveLibraryRoot(stage);
        if (libraryRoot == null) {
            return; // the user cancelled the initial folder picker
        }

        // The config is saved before the library opens, so the chosen folder is kept even if
        // opening fails and the app exits.
        config.noteLibraryUsed(libraryRoot);
        configStore.save(config);

        // Show the window right away with a loading screen: opening the library
        // moves off the JavaFX thread so a slow disk can't freeze the launch.
        Scene scene = new Scene(loadingScreen(), config.windowWidth, config.windowHeight);
        Theme.apply(scene, config.theme);
        stage.setScene(scene);
        Dialogs.setMainWindow(stage);
        stage.show();

        // The first lambda opens the library in the background. The second gets its result and the
        // third gets any failure.
        AsyncTask.runDb(() -> {
            LibraryService opened = new LibraryService(libraryRoot);
            // A library with no images and no tags gets the first-run flow.
            boolean fresh = opened.images().count(new Filter.All()) == 0
                    && opened.tags().listAll().isEmpty();
            return new Opened(opened, fresh);
        }, opened -> {
            // Until this assignment the field is null, which is why the focus, sync and shutdown
            // paths all check for null.
            library = opened.library();
            // From now on, database work is followed by a metadata flush.
            AsyncTask.setAfterDbWork(library::flushMeta);
            showLibrary(stage, scene, opened.fresh());
            // This also records the set just reported, so a later sync that finds the same files
            // stays quiet.
            reportUnreadable(library.openedWith()); // broken files found at open
        }, err -> {
            Dialogs.error("Could not open the library", libraryRoot + "\n\n" + err.getMessage());
            // The app exits without calling shutdown(), so no library is closed and the window
            // size is not saved.
            Platform.exit();
        });
    }

    /** The splash shown while the library opens in the background. */
    private static Parent loadingScreen() {
        var spinner = new ProgressIndicator();
        spinner.setMaxSize(48, 48);
        var pane = new StackPane(spinner);
        pane.getStyleClass().add("loading-screen");
        return pane;
    }

    /** The working state once the library has opened: shell, views, runtime wiring. */
    private void showLibrary(Stage stage, Scene scene, boolean freshLibrary) {
        Shell shell = new Shell();
        // A one-element array lets the lambda create the view on first use and cache it, since a
        // captured local must be effectively final.
        PracticeContainerView[] practiceView = new PracticeContainerView[1];
        // Every practice action and the "practice" nav entry go through this supplier, so they all
        // share one instance.
        Supplier<PracticeContainerView> practice = () -> {
            if (practiceView[0] == null) {
                practiceView[0] = new PracticeContainerView(library, config, configStore);
            }
            return practiceView[0];
        };

        // Cross-screen actions.
        Consumer<SessionSpec> startSession = spec -> {
            // The view is prepared before the shell switches to it.
            practice.get().startSpec(spec);
            shell.show("practice");
        };
        Consumer<Integer> startPracticeWithPlaylist = playlistId -> {
            practice.get().showSetupWithPlaylist(playlistId);
            shell.show("practice");
        };
        Consumer<Integer> editPreset = presetId -> {
            practice.get().showSetupForEdit(presetId, library.presets().loadSpec(presetId));
            shell.show("practice");
        };
        Consumer<SessionSnapshot> resumeSession = snapshot -> {
            practice.get().resume(snapshot);
            shell.show("practice");
        };

        // Home is built once here and its supplier always returns this instance.
        HomeView homeView = new HomeView(library, startSession, editPreset, resumeSession);
        shell.registerView("home", "Home", "home", () -> homeView);
        shell.registerView("gallery", "Gallery", "gallery",
                () -> new GalleryView(library));
        shell.registerView("import", "Import", "import",
                () -> new ImportView(library, configStore, config));
        shell.registerView("tags", "Tags", "tag",
                () -> new TagManagerView(library));
        shell.registerView("playlists", "Playlists", "queue",
                () -> new PlaylistView(library, startPracticeWithPlaylist));
        shell.registerView("practice", "Practice", "brush", practice::get);
        shell.registerFooterView("settings", "Settings", "settings",
                () -> new SettingsView(library, configStore, config, stage));
        shell.registerFooterView("help", "Help", "help",
                () -> new HelpView(getHostServices()));
        shell.show("home");

        // Full screen hides the entire app chrome, not just the sidebar.
        // The built-in full-screen exit key combination is disabled.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        stage.setFullScreenExitHint("Press F11 or Esc to leave full screen");
        // The shell is wrapped with the custom window chrome, whose titlebar
        // hides along with the sidebar in full screen.
        var chrome = WindowChrome.wrap(stage, shell);
        stage.fullScreenProperty().addListener((obs, was, on) -> {
            shell.setNavVisible(!on);
            chrome.setTitleBarVisible(!on);
        });

        // Empty the recycle bin of expired items on launch (0 days keeps
        // everything).
        purgeExpiredRecycleItems(library);

        // Replacing the root keeps the same Scene, so the theme and size set at startup carry over
        // from the loading screen.
        scene.setRoot(chrome);
        acceptDroppedFiles(scene, shell);
        acceptPaste(scene, shell);
        UiSounds.install(scene);

        stage.setOnCloseRequest(e -> shutdown(stage, scene));
        // Regaining focus is when changes made outside the app are looked for.
        stage.focusedProperty().addListener((obs, was, focused) -> {
            if (focused) {
                checkDatabaseStillOpen(stage, scene);
                readMetaChanges(shell);
            }
        });

        // This runs last, after the "import" screen is registered.
        if (freshLibrary) {
            runFirstRunFlow(shell);
        }
    }

    /**
     * Scene-wide drop handling: dropped files, images and image links go to
     * the Import screen.
     */
    private void acceptDroppedFiles(Scene scene, Shell shell) {
        // The drag is accepted if any importable kind is present. The drop handler below decides
        // which one is used.
        scene.setOnDragOver(e -> {
            var board = e.getDragboard();
            if (board.hasFiles() || board.hasImage()
                    || (board.hasUrl() && IncomingImages.isImageLink(board.getUrl()))) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });
        scene.setOnDragDropped(e -> {
            Dragboard board = e.getDragboard();
            boolean accepted = true;
            // When a drag carries several kinds, files win, then an image link, then raw image
            // data.
            if (board.hasFiles()) {
                List<Path> paths = board.getFiles().stream().map(File::toPath).toList();
                ((ImportView) shell.show("import")).stagePaths(paths);
            } else if (board.hasUrl() && IncomingImages.isImageLink(board.getUrl())) {
                ((ImportView) shell.show("import")).stageLink(board.getUrl());
            } else if (board.hasImage()) {
                ((ImportView) shell.show("import")).stageImage(board.getImage(), null);
            } else {
                // Reporting false tells the drag source that nothing was taken.
                accepted = false;
            }
            e.setDropCompleted(accepted);
            e.consume();
        });
    }

    /**
     * Ctrl/Cmd+V anywhere in the app accepts clipboard content (an image, image
     * files, or an image link) by switching to the Import screen — unless a
     * text field has focus, so normal pasting in text inputs is untouched.
     */
    private void acceptPaste(Scene scene, Shell shell) {
        // An event filter runs before the focused control sees the key, which is why text inputs
        // are excluded explicitly.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // The shortcut modifier is Ctrl or Cmd depending on the platform. Combinations with
            // Alt are passed through.
            if (e.getCode() != KeyCode.V
                    || !e.isShortcutDown() || e.isAltDown()) {
                return;
            }
            if (scene.getFocusOwner() instanceof TextInputControl) {
                return; // leave ordinary text pasting alone
            }
            var clipboard = Clipboard.getSystemClipboard();
            boolean importable = clipboard.hasFiles() || clipboard.hasImage()
                    || (clipboard.hasUrl() && IncomingImages.isImageLink(clipboard.getUrl()))
                    || (clipboard.hasString() && IncomingImages.isImageLink(clipboard.getString()));
            if (!importable) {
                return;
            }
            ((ImportView) shell.show("import")).stageClipboard();
            // The event is consumed only when something was staged for import.
            e.consume();
        });
    }

    /**
     * Deletes recycle-bin items older than the configured number of days,
     * off the UI thread. A failed purge is silent.
     */
    private void purgeExpiredRecycleItems(LibraryService library) {
        AsyncTask.runDb(() -> {
            // A missing setting means 0, so nothing is purged. A non-numeric value throws, and the
            // silent error handler swallows it.
            int days = library.settings().get("recycle_auto_purge_days")
                    .map(Integer::parseInt).orElse(0);
            if (days > 0) {
                GalleryActions.purgeExpired(library,
                        System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000);
            }
            return null;
        }, ignored -> { }, err -> { });
    }

    private void runFirstRunFlow(Shell shell) {
        Dialogs.info("Welcome to GeckoSketch", "Your library is empty. Import some images to start.");
        shell.show("import");
    }

    private String resolveLibraryRoot(Stage stage) {
        // A saved root is reused only while it still exists as a directory. Otherwise the user is
        // asked again.
        if (config.libraryRoot != null && Files.isDirectory(Path.of(config.libraryRoot))) {
            return config.libraryRoot;
        }
        Dialogs.info("Welcome to GeckoSketch", "Choose a folder for your library.");
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose a library folder");
        File chosen = chooser.showDialog(stage);
        if (chosen == null) {
            return null;
        }
        // The path is stored as absolute, so later launches don't depend on the working directory.
        return chosen.getAbsolutePath();
    }

    /**
     * This is set once, when the app is about to close. It then stops further database checks and
     * metadata syncs.
     */
    private boolean replacedNoticeShown;

    /**
     * The starting set is empty, and an empty set is never announced.
     */
    private Set<String> reportedUnreadable = Set.of();

    /**
     * Tells the user about library files that can't be read, once per set of
     * unreadable files, so repeated syncs don't re-announce the same set.
     */
    private void reportUnreadable(MetaStore.SyncResult result) {
        // The sorted copy gives a stable listing order.
        Set<String> unreadable = new TreeSet<>(result.unreadable());
        if (unreadable.isEmpty() || unreadable.equals(reportedUnreadable)) {
            return;
        }
        // An empty result returns before this line, so if a set is fixed and later breaks again
        // the same way, it is not announced a second time.
        reportedUnreadable = unreadable;
        String list = String.join("\n",
                unreadable.stream().limit(8).map(p -> "meta/" + p).toList())
                + (unreadable.size() > 8 ? "\n…and " + (unreadable.size() - 8) + " more" : "");
        Dialogs.info("Some library files can't be read",
                "These files in the library folder aren't valid, probably because a git merge left "
                        + "conflict markers in them:\n\n" + list
                        + "\n\nGecko leaves what they describe as it was. Fix the files (keep one side "
                        + "of each conflict), then come back to Gecko and it will read them.");
    }

    /**
     * When the library's metadata changed on disk, re-reads it in place off the
     * UI thread and refreshes the current view if anything changed. Skipped
     * once the database-replaced notice has been shown.
     */
    private void readMetaChanges(Shell shell) {
        if (library == null || replacedNoticeShown) {
            return;
        }
        // The result is null when nothing changed on disk, and the handler ignores it.
        AsyncTask.runDb(() -> library.metaChangedOnDisk() ? library.syncMeta() : null,
                result -> {
                    if (result == null) return;
                    // The view refreshes only on change, but unreadable files are checked on every
                    // sync.
                    if (result.changed()) {
                        shell.refreshCurrent();
                    }
                    reportUnreadable(result);
                },
                err -> Dialogs.error("Could not read library changes", err.getMessage()));
    }

    /**
     * Detects that gecko.db was removed or replaced underneath the running app
     * and shuts the app down so nothing is saved to the old copy. Runs off the
     * UI thread; errors are ignored.
     */
    private void checkDatabaseStillOpen(Stage stage, Scene scene) {
        if (library == null || replacedNoticeShown) {
            return;
        }
        AsyncTask.runDb(library::databaseReplacedOnDisk, replaced -> {
            // The flag is checked again because several focus events can queue checks before the
            // first one finishes.
            if (replaced && !replacedNoticeShown) {
                replacedNoticeShown = true;
                Dialogs.info("Library changed on disk",
                        "gecko.db was removed or replaced, probably by a git pull or checkout. "
                                + "Gecko will close now so nothing is saved to the old copy. "
                                + "Open it again and it rebuilds from the meta/ folder.");
                // Platform.exit() does not fire the close-request handler, so the config is saved
                // and the library closed explicitly first.
                shutdown(stage, scene);
                Platform.exit();
            }
        }, err -> { });
    }

    private void shutdown(Stage stage, Scene scene) {
        // The scene size is stored because the Scene is created with it at launch.
        config.windowWidth = scene.getWidth();
        config.windowHeight = scene.getHeight();
        configStore.save(config);
        // Close the library through the background task queue instead of on
        // the UI thread.
        LibraryService open = library;
        AsyncTask.shutdown(() -> {
            if (open != null) {
                open.close();
            }
        });
    }

    /** What the background opener hands back to the UI thread. */
    private record Opened(LibraryService library, boolean fresh) { }
}
