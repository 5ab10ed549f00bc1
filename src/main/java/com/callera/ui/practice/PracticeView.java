/*
 * Runs a practice session on screen as a pane that listens to a SessionEngine. A fresh session
 * resolves its spec on the database thread, stores the spec and marks the preset used, then builds
 * the engine; a resumed one builds it from a snapshot on the next pulse. A one-second Timeline
 * drives engine.tick, and the engine calls back into onImageChanged, onPhaseChanged and
 * onSessionFinished, which update labels, sounds, the viewer and a saved checkpoint. Toolbar
 * buttons and a scene-wide key filter both go through act, and finish runs at most once to stop
 * the timer, clear the checkpoint and pass the shown image ids to onFinished.
 */
package com.callera.ui.practice;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.practice.ResolvedSegment;
import com.callera.practice.SessionBuilder;
import com.callera.practice.SessionEngine;
import com.callera.practice.SessionEngine.Phase;
import com.callera.practice.SessionSnapshot;
import com.callera.practice.SessionSpecCodec;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.ImageLoader;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.common.Shortcuts.Action;
import com.callera.ui.common.Sounds;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.ImageViewer;
import com.callera.ui.components.Toolbar;
import com.callera.ui.gallery.GalleryActions;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * A running practice session: shows each image for its time with the study aids at hand,
 * counts down, takes breaks, and hands the images shown to {@code onFinished} when it ends.
 * Keeps a checkpoint so an interrupted session can be resumed from Home.
 */
public class PracticeView extends BorderPane implements SessionEngine.Listener {

    /** Written for Home's Quick start; HomeView reads the same key. */
    private static final String LAST_SESSION_KEY = "last_session_spec";

    private final LibraryService library;
    private final AppConfig config;
    private final ConfigStore configStore;
    private final SessionSpec spec;
    /**
     * Receives the ids of the images shown, called at most once by finish; a session that could
     * not start passes an empty list.
     */
    private final Consumer<List<Integer>> onFinished;

    private final ImageViewer viewer = new ImageViewer();
    private final Label positionLabel = new Label();
    private final Label timeLabel = new Label();
    /** The phase in words over the image: get ready, break, paused, click to continue. */
    private final Label phaseLabel = new Label();
    /** The time left, kept in a corner while the controls are hidden. */
    private final Label cornerTime = new Label();
    private final Label detailsLabel = new Label();
    private final AppButton pauseButton = AppButton.secondary("Pause", () -> act(Action.PAUSE));
    private final ToggleButton favoriteButton = AppButton.small(AppButton.favoriteToggle(AppButton.Variant.GHOST));
    private final ToggleButton onTopButton = AppButton.withIcon(AppButton.toggle(null, AppButton.Variant.GHOST), "pin");
    private final Toolbar topBar;
    /**
     * Fires tick every second without end once run plays it; only finish stops it.
     */
    private final Timeline timer = new Timeline(new KeyFrame(Duration.seconds(1), e -> tick()));
    /**
     * Held in a field so the same handler instance can be removed from the old scene when the view
     * moves or leaves.
     */
    private final EventHandler<KeyEvent> keyFilter = this::handleKey;

    /**
     * Null until run builds it; act, tick and the click handler all treat null as not started yet.
     */
    private SessionEngine engine;
    /**
     * The current image's record, null from an image change until its lookup returns; favorite and
     * tag actions do nothing while it is null.
     */
    private ImageRecord record;
    /**
     * The last phase reported, compared with the next one so the go and break sounds play on
     * transitions rather than on every update.
     */
    private Phase phase;
    private boolean controlsHidden;
    /**
     * Set only by finish; it blocks a second hand-over and stops run from building an engine when
     * the session was ended while images were still resolving.
     */
    private boolean finished;

    /** Starts a fresh session of {@code spec}. */
    public PracticeView(LibraryService library, AppConfig config, ConfigStore configStore,
                        SessionSpec spec, Consumer<List<Integer>> onFinished) {
        this(library, config, configStore, spec, onFinished, true);
        // Resolving, saving the encoded spec for Quick start and marking the preset used all
        // happen on the database thread; the result starts the engine at the first image, and any
        // failure ends the session through failed.
        AsyncTask.runDb(() -> {
            List<ResolvedSegment> resolved = new SessionBuilder().resolve(spec, library);
            library.settings().set(LAST_SESSION_KEY, SessionSpecCodec.encode(spec));
            if (spec.presetId() != null) {
                library.presets().recordUsed(spec.presetId());
            }
            return resolved;
        }, resolved -> run(resolved, 0), this::failed);
    }

    /** Resumes an interrupted session at its image, with its own lists. */
    public PracticeView(LibraryService library, AppConfig config, ConfigStore configStore,
                        SessionSnapshot snapshot, Consumer<List<Integer>> onFinished) {
        this(library, config, configStore, snapshot.spec(), onFinished, false);
        // Started after the constructor, so a session with nothing left never finishes inside it.
        Platform.runLater(() -> run(snapshot.resolved(), snapshot.cursor()));
    }

    private PracticeView(LibraryService library, AppConfig config, ConfigStore configStore,
                         SessionSpec spec, Consumer<List<Integer>> onFinished, boolean fresh) {
        this.library = library;
        this.config = config;
        this.configStore = configStore;
        this.spec = spec;
        this.onFinished = onFinished;
        getStyleClass().add("practice-view");
        // Without INDEFINITE the one-second key frame would fire only once.
        timer.setCycleCount(Timeline.INDEFINITE);

        favoriteButton.setOnAction(e -> act(Action.FAVORITE));
        favoriteButton.setTooltip(new Tooltip(Shortcuts.hint(Action.FAVORITE)));
        onTopButton.getStyleClass().add("btn-icon");
        onTopButton.setTooltip(new Tooltip(Shortcuts.hint(Action.ALWAYS_ON_TOP)));
        onTopButton.setSelected(config.practiceAlwaysOnTop);
        onTopButton.setOnAction(e -> act(Action.ALWAYS_ON_TOP));
        pauseButton.setTooltip(new Tooltip(Shortcuts.hint(Action.PAUSE)));
        // Fetched once because the same list fills the right side and is also marked overflowable.
        List<Node> viewerTools = viewer.toolButtons();
        positionLabel.getStyleClass().add("muted-label");
        timeLabel.getStyleClass().add("practice-time");
        // The toolbar buttons call act just as the keys do, so both share its checks; only full
        // screen and End bypass it.
        topBar = new Toolbar()
                .left(positionLabel, timeLabel)
                .center(AppButton.icon("chevron-left", Shortcuts.hint(Action.PREVIOUS), () -> act(Action.PREVIOUS)),
                        pauseButton,
                        AppButton.icon("chevron-right", Shortcuts.hint(Action.NEXT), () -> act(Action.NEXT)),
                        AppButton.ghost("+30 s", () -> act(Action.EXTEND)),
                        AppButton.icon("restart", Shortcuts.hint(Action.RESTART), () -> act(Action.RESTART)))
                .right(viewerTools.toArray(Node[]::new))
                .right(Toolbar.divider(), favoriteButton,
                        AppButton.icon("tag", Shortcuts.hint(Action.TAG), () -> act(Action.TAG)),
                        onTopButton,
                        AppButton.icon("eye-off", Shortcuts.hint(Action.HIDE_CONTROLS), () -> act(Action.HIDE_CONTROLS)),
                        AppButton.icon("fullscreen", "Full screen (F11)", this::toggleFullScreen),
                        AppButton.danger("End", this::end))
                .collapsible(favoriteButton)
                .overflowable(viewerTools);
        setTop(topBar);

        viewer.setInset(24);
        phaseLabel.getStyleClass().add("stage-pill");
        // Mouse-transparent so clicks over the pill reach the viewer beneath it.
        phaseLabel.setMouseTransparent(true);
        cornerTime.getStyleClass().add("stage-pill");
        // Shown only while the controls are hidden, switched by the HIDE_CONTROLS action.
        cornerTime.setVisible(false);
        StackPane stage = new StackPane(viewer, phaseLabel, cornerTime);
        // A zero minimum lets the stage shrink below its children's preferred sizes instead of
        // holding the window open.
        stage.setMinSize(0, 0);
        StackPane.setAlignment(cornerTime, Pos.TOP_RIGHT);
        StackPane.setMargin(cornerTime, new Insets(12));
        // A click continues a session waiting for one; a double-click stays the viewer's zoom.
        stage.setOnMouseClicked(e -> {
            // isStillSincePress ignores the release at the end of a drag, and a null engine means
            // the session has not started, so the click is dropped.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1 && e.isStillSincePress()
                    && engine != null) {
                engine.advanceClick();
            }
        });
        setCenter(stage);
        detailsLabel.getStyleClass().add("hint-label");
        detailsLabel.setWrapText(true);
        VBox bottom = new VBox(detailsLabel);
        bottom.setPadding(new Insets(8, 20, 12, 20));
        setBottom(bottom);
        phaseLabel.setText(fresh ? "Getting the images ready…" : "Resuming…");

        // Keys go to the window, whatever control has focus; the window also stays on top while
        // asked to, and only while the session runs.
        sceneProperty().addListener((o, oldScene, newScene) -> {
            // Leaving a scene removes the filter and drops always-on-top, so that window is not
            // left pinned once this view is gone.
            if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
                stage().ifPresent(s -> s.setAlwaysOnTop(false));
            }
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
                applyOnTop();
            }
        });
    }

    /**
     * The window as a Stage when the view sits in a scene whose window is one; otherwise empty,
     * and callers then do nothing.
     */
    private Optional<Stage> stage() {
        return getScene() != null && getScene().getWindow() instanceof Stage s
                ? Optional.of(s) : Optional.empty();
    }

    private void applyOnTop() {
        // Follows the setting but turns off once finished, which is why finish sets its flag
        // before calling this.
        stage().ifPresent(s -> s.setAlwaysOnTop(config.practiceAlwaysOnTop && !finished));
    }

    private void failed(Throwable error) {
        Dialogs.error("Could not start the session", error.getMessage());
        // A failed start still goes through finish, so onFinished gets an empty list and the view
        // is left.
        finish(List.of());
    }

    /** Builds the engine over the resolved lists and starts at {@code cursor}. */
    private void run(List<ResolvedSegment> resolved, int cursor) {
        if (finished) {
            return;   // ended while the images were being resolved
        }
        // A resume passes the snapshot's cursor here, so the engine starts at the image that was
        // showing.
        engine = new SessionEngine(library, resolved, spec.presetId(), cursor);
        engine.setCountdownSeconds(config.countdownSeconds);
        engine.setListener(this);
        engine.start();
        // start can call onSessionFinished before it returns, for instance with nothing left at
        // cursor, so the timer only plays if that did not happen.
        if (!finished) {
            timer.play();
        }
    }

    private void tick() {
        if (engine != null) {
            engine.tick();
        }
    }

    // ── Engine events ───────────────────────────────────────────────────────

    @Override
    public void onImageChanged(int imageId, Segment segment, int positionInSession, int total) {
        // positionInSession counts from zero, so the first of 12 images reads 1 / 12.
        positionLabel.setText((positionInSession + 1) + " / " + total);
        Sounds.play(Sounds.Sound.IMAGE);
        // The old record, details and image are cleared at once so nothing stale shows while the
        // new image is looked up.
        record = null;
        detailsLabel.setText("");
        viewer.setImage(null);
        viewer.fit();
        // Built on the FX thread from the engine's current lists and written by the database task,
        // so a later resume restarts at this image.
        SessionSnapshot checkpoint = new SessionSnapshot(spec, engine.resolved(), positionInSession,
                System.currentTimeMillis());
        AsyncTask.runDb(() -> {
            library.settings().set(SessionSnapshot.SETTING_KEY, checkpoint.encode());
            return library.images().findById(imageId).orElse(null);
        }, found -> {
            // Drops the result when the session has ended or moved to another image while the
            // lookup ran, so a slow lookup cannot overwrite a newer image.
            if (found == null || engine == null || !Integer.valueOf(imageId).equals(engine.currentImageId())) {
                return;
            }
            record = found;
            showDetails();
            // An image deleted since the session began waits in the recycle bin.
            Path file = found.isDeleted() ? library.ref().recyclePath(found.hash(), found.ext())
                    : library.ref().imagePath(found.hash(), found.ext());
            ImageLoader.load(file, 0, 0, image -> {
                // Identity check: if another image change replaced record while this file loaded,
                // the late image is not shown.
                if (record == found) {
                    viewer.setImage(image);
                }
            });
        }, err -> Dialogs.error("Could not show the image", err.getMessage()));
    }

    @Override
    public void onPhaseChanged(Phase newPhase, int secondsRemaining) {
        // Sounds mark transitions only: go when a countdown turns into showing, break when a break
        // begins, not on each second's update.
        if (phase == Phase.COUNTDOWN && newPhase == Phase.SHOWING) {
            Sounds.play(Sounds.Sound.GO);
        } else if (newPhase == Phase.BREAK && phase != Phase.BREAK) {
            Sounds.play(Sounds.Sound.BREAK);
        }
        phase = newPhase;
        Segment segment = engine.currentSegment();
        // counting means there is a clock to show; a showing image that is neither timed nor in
        // memory mode reads Untimed.
        boolean counting = newPhase == Phase.COUNTDOWN || newPhase == Phase.BREAK
                || newPhase == Phase.MEMORY_HIDDEN
                || newPhase == Phase.SHOWING && (segment.isTimed() || segment.isMemoryMode());
        // Ticks on each of the last three seconds of a counted image, and stays silent while
        // paused.
        if (newPhase == Phase.SHOWING && counting && secondsRemaining <= 3 && !engine.isPaused()) {
            Sounds.play(Sounds.Sound.TICK);
        }
        String time = counting ? clock(secondsRemaining) : "Untimed";
        timeLabel.setText(time);
        cornerTime.setText(time);
        String words = switch (newPhase) {
            case COUNTDOWN -> "Get ready · " + secondsRemaining;
            case BREAK -> "Break · " + clock(secondsRemaining);
            case MEMORY_HIDDEN -> "Draw it from memory · " + clock(secondsRemaining);
            case MEMORY_REVEALED, WAITING_FOR_CLICK -> "Click to continue";
            default -> "";
        };
        // Paused replaces every phase's words, including an empty one, so the pill shows.
        if (engine.isPaused()) {
            words = "Paused";
        }
        phaseLabel.setText(words);
        phaseLabel.setVisible(!words.isEmpty());
        pauseButton.setText(engine.isPaused() ? "Resume" : "Pause");
        // The image stays out of sight while getting ready, on a break and while drawn from memory.
        viewer.setVisible(newPhase != Phase.COUNTDOWN && newPhase != Phase.BREAK
                && newPhase != Phase.MEMORY_HIDDEN);
    }

    @Override
    public void onSessionFinished() {
        Sounds.play(Sounds.Sound.FINISH);
        // Reached when the engine runs out of images; the shown ids go through finish just as on
        // an early end.
        finish(engine.shownImageIds());
    }

    private static String clock(int seconds) {
        // Minutes with zero-padded seconds from one minute up, plain seconds below: 125 gives
        // 2:05, 45 gives 45 s.
        return seconds >= 60 ? seconds / 60 + ":" + String.format("%02d", seconds % 60) : seconds + " s";
    }

    private void showDetails() {
        favoriteButton.setSelected(record.favorite());
        // Each tag id becomes its full path, and ids whose path is empty are left out of the list.
        String tags = record.tagIds().stream().map(id -> library.tags().fullPath(id))
                .filter(path -> !path.isEmpty()).collect(Collectors.joining(", "));
        // Name first, tags on the same line, then credit and notes on lines of their own, each
        // only when present.
        StringBuilder text = new StringBuilder(record.originalName() == null ? "" : record.originalName());
        if (!tags.isEmpty()) text.append("  ·  ").append(tags);
        if (record.credit() != null && !record.credit().isBlank()) text.append("\nCredit: ").append(record.credit());
        if (record.notes() != null && !record.notes().isBlank()) text.append("\n").append(record.notes());
        detailsLabel.setText(text.toString());
    }

    // ── Controls ────────────────────────────────────────────────────────────

    private void handleKey(KeyEvent e) {
        // Keys typed into a text field stay there instead of driving the session.
        if (e.getTarget() instanceof TextInputControl) {
            return;
        }
        if (e.getCode() == KeyCode.ESCAPE) {
            // An open panel closes first, then full screen ends, then the session.
            if (!viewer.closePanel()) {
                if (stage().map(Stage::isFullScreen).orElse(false)) {
                    toggleFullScreen();
                } else {
                    end();
                }
            }
            e.consume();
            return;
        }
        if (e.getCode() == KeyCode.F11) {
            toggleFullScreen();
            e.consume();
            return;
        }
        Action action = Shortcuts.match(e, Shortcuts.Scope.PRACTICE);
        // Unmatched keys and actions that do not apply now are passed on unconsumed.
        if (action == null || !act(action)) {
            return;
        }
        // Favorite plays its own sound in toggleFavorite; adjust plays none.
        if (action != Action.FAVORITE && action != Action.ADJUST) {
            Sounds.playUnlessSuperseded(Sounds.Sound.KEY);
        }
        e.consume();
    }

    /** Carries out a practice action; false when it doesn't apply now. */
    private boolean act(Action action) {
        // Nothing moves before the session runs or after it ends.
        if (engine == null || engine.phase() == Phase.FINISHED) {
            return false;
        }
        switch (action) {
            case PAUSE -> engine.togglePause();
            case NEXT -> {
                Sounds.play(Sounds.Sound.SKIP);
                engine.next();
            }
            case PREVIOUS -> engine.previous();
            // Adds 30 seconds to the current image, the same as the +30 s button.
            case EXTEND -> engine.extend(30);
            case RESTART -> {
                // Restarting during the countdown would skip it without counting the image.
                if (engine.phase() == Phase.COUNTDOWN) return false;
                engine.restartCurrent();
            }
            case ALWAYS_ON_TOP -> {
                // Flips the shared setting, updates the button and the window, then saves; a
                // failed save is reported while the change stays in effect for this run.
                config.practiceAlwaysOnTop = !config.practiceAlwaysOnTop;
                onTopButton.setSelected(config.practiceAlwaysOnTop);
                applyOnTop();
                Dialogs.tryRun(() -> configStore.save(config), "Could not save the settings");
            }
            case FAVORITE -> toggleFavorite();
            case TAG -> {
                // When editTags reports a change, the record is read again so the details show the
                // new tag paths.
                if (record != null && GalleryActions.editTags(library, List.of(record))) {
                    library.images().findById(record.id()).ifPresent(r -> record = r);
                    showDetails();
                }
            }
            case HIDE_CONTROLS -> {
                controlsHidden = !controlsHidden;
                // The top bar is removed rather than hidden so its space goes to the image; the
                // bottom is both hidden and unmanaged for the same reason, and the corner clock
                // takes over.
                setTop(controlsHidden ? null : topBar);
                getBottom().setVisible(!controlsHidden);
                getBottom().setManaged(!controlsHidden);
                cornerTime.setVisible(controlsHidden);
                viewer.setInset(controlsHidden ? 0 : 24);
            }
            default -> {
                // Every other action is left to the viewer, whose answer becomes act's.
                return viewer.handle(action);
            }
        }
        return true;
    }

    private void toggleFavorite() {
        if (record == null) {
            return;
        }
        boolean favorite = !record.favorite();
        // The database is written first, then the local copy is replaced, so the button shows what
        // was stored.
        library.images().setFavorite(record.id(), favorite);
        record = record.withFavorite(favorite);
        favoriteButton.setSelected(favorite);
        Sounds.play(favorite ? Sounds.Sound.FAVORITE : Sounds.Sound.UNFAVORITE);
    }

    private void toggleFullScreen() {
        stage().ifPresent(s -> s.setFullScreen(!s.isFullScreen()));
    }

    /** Ends the session early; what was shown so far still counts. */
    private void end() {
        // The engine is only ended if it has not finished, but finish still runs either way; with
        // no engine yet, nothing was shown.
        if (engine != null && engine.phase() != Phase.FINISHED) {
            engine.end();
        }
        finish(engine == null ? List.of() : engine.shownImageIds());
    }

    /** Stops everything and hands over the images shown, once. */
    private void finish(List<Integer> shown) {
        if (finished) {
            return;
        }
        finished = true;
        // Stops the timer, then applyOnTop sees finished set and drops always-on-top, and full
        // screen is left before the hand-over.
        timer.stop();
        applyOnTop();
        stage().filter(Stage::isFullScreen).ifPresent(s -> s.setFullScreen(false));
        // Replaces the saved checkpoint with an empty value so this ended session is not offered
        // for resume.
        AsyncTask.runDb(() -> library.settings().set(SessionSnapshot.SETTING_KEY, ""), () -> { },
                err -> Dialogs.error("Could not save the session", err.getMessage()));
        // Called straight away, without waiting for the checkpoint write to complete.
        onFinished.accept(shown);
    }
}
