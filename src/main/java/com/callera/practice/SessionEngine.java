package com.callera.practice;

import com.callera.library.LibraryService;
import com.callera.model.Segment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Drives a resolved session: walks every segment's images in order, runs the
 * per-image linear-ramp timer, alternates memory-mode segments between
 * showing and hiding, and records what was shown.
 *
 * <h2>Architecture: a sans-IO state machine</h2>
 * <p>This class is free of JavaFX. The UI drives it with {@link #tick()}
 * once per second and reacts to events through a {@link Listener}, so every
 * transition here is unit-testable without a timer or a window (see
 * {@code SessionEngineTest}).
 *
 * <h2>Phases</h2>
 * <ul>
 *   <li>{@link Phase#COUNTDOWN} — image hidden, counting down before it starts.</li>
 *   <li>{@link Phase#SHOWING} — image visible; a timed/ramped segment counts down here.</li>
 *   <li>{@link Phase#MEMORY_HIDDEN} / {@link Phase#MEMORY_REVEALED} — a memory-mode
 *       segment cycling between hiding and re-showing the image (the dismiss point).</li>
 *   <li>{@link Phase#BREAK} — a timed break between images, auto-advancing.</li>
 *   <li>{@link Phase#WAITING_FOR_CLICK} — an image that waits for a click to advance.</li>
 *   <li>{@link Phase#FINISHED} — the queue was exhausted or the session ended.</li>
 * </ul>
 */
public class SessionEngine {

    /** Where in its cycle the current image is — drives what the UI shows. */
    public enum Phase { COUNTDOWN, SHOWING, MEMORY_HIDDEN, MEMORY_REVEALED, BREAK, WAITING_FOR_CLICK, FINISHED }

    /** UI hooks, called from whichever thread drives the engine. */
    public interface Listener {
        /** A new image became current; {@code total} is the size of the whole queue. */
        void onImageChanged(int imageId, Segment segment, int positionInSession, int total);

        /**
         * secondsRemaining is 0 for WAITING_FOR_CLICK and MEMORY_REVEALED, which have no timer. It
         * is also fired with the current value on pause toggle and extend, so the UI can redraw
         * without a phase change.
         */
        void onPhaseChanged(Phase phase, int secondsRemaining);

        /**
         * Fired only when the queue runs out through finish(); end() marks the session finished
         * without calling it.
         */
        void onSessionFinished();
    }

    /** One image in the flattened queue, remembering which segment it came from and
     *  where within that segment it sits (for the linear ramp). */
    private record FlatItem(int imageId, Segment segment, int indexInSegment, int segmentSize) {}

    private final LibraryService library;
    private final List<ResolvedSegment> resolved;
    private final List<FlatItem> queue = new ArrayList<>();
    private final Integer presetId;          // nullable

    /** Where the session starts ({@link #start()}), so a resumed run can skip what's
     *  already been seen. */
    private final int startCursor;

    /**
     * Never null, since setListener swaps null for NO_OP, so call sites fire events without
     * checks.
     */
    private Listener listener = NO_OP;

    /**
     * -1 until start(), which makes current() return null.
     */
    private int cursor = -1;                 // index into queue of the current image
    /**
     * Starting as FINISHED makes tick(), togglePause() and advanceClick() no-ops before start().
     */
    private Phase phase = Phase.FINISHED;
    private int remainingSeconds;
    private boolean paused;
    private Integer sessionId;               // session record id, from start()
    /**
     * Wall-clock time, used only for the shown duration in view records; the timers count ticks
     * instead.
     */
    private long currentImageStartedAt;
    private int countdownSeconds;            // pre-image countdown before each image
    /** Distinct images actually shown this session, in show order (re-shown images count once). */
    private final Set<Integer> shownImageIds = new LinkedHashSet<>();

    private static final Listener NO_OP = new Listener() {
        @Override public void onImageChanged(int imageId, Segment segment, int positionInSession, int total) {}
        @Override public void onPhaseChanged(Phase phase, int secondsRemaining) {}
        @Override public void onSessionFinished() {}
    };

    public SessionEngine(LibraryService library, List<ResolvedSegment> resolved, Integer presetId) {
        this(library, resolved, presetId, 0);
    }

    /**
     * @param startCursor index in the flattened queue to start at (0 = the beginning;
     *        negative values count as 0). For resuming a saved run.
     */
    public SessionEngine(LibraryService library, List<ResolvedSegment> resolved, Integer presetId, int startCursor) {
        this.library = library;
        this.resolved = List.copyOf(resolved);
        this.presetId = presetId;
        this.startCursor = Math.max(0, startCursor);
        for (ResolvedSegment rs : resolved) {
            int n = rs.imageIds().size();
            for (int i = 0; i < n; i++) {
                // Each item carries its index and its segment's size so the ramp can be computed
                // per image. An empty segment adds nothing to the queue.
                queue.add(new FlatItem(rs.imageIds().get(i), rs.segment(), i, n));
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = (listener == null) ? NO_OP : listener;
    }

    public int totalCount() { return queue.size(); }

    public boolean isEmpty() { return queue.isEmpty(); }

    /**
     * Length of the countdown run before each image appears; 0 (or less) shows
     * images at once.
     */
    public void setCountdownSeconds(int seconds) {
        this.countdownSeconds = Math.max(0, seconds);
    }

    /** The session's resolved segments, in run order (an immutable snapshot). */
    public List<ResolvedSegment> resolved() { return resolved; }

    /** Begins the session: starts a session record and shows the first image. */
    public void start() {
        // The session record is started even when there is nothing to show; finish() then closes
        // it with a count of 0.
        sessionId = library.views().startSession(presetId, System.currentTimeMillis());
        // Place the cursor just before the start position, so the first advance lands on it.
        cursor = Math.min(startCursor, queue.size()) - 1;
        // A startCursor at or past the end leaves the cursor on the last index, so this advance
        // fails and the session finishes at once.
        if (!advanceCursor(1)) {
            finish();
            return;
        }
        beginShowingCurrent();
    }

    /**
     * Advances one second. The UI calls this once per second; the engine never
     * reads a clock for its timers, which is what keeps it testable.
     */
    public void tick() {
        if (paused || phase == Phase.FINISHED) return;
        switch (phase) {
            case COUNTDOWN -> {
                remainingSeconds--;
                if (remainingSeconds <= 0) startShowing();
                else listener.onPhaseChanged(phase, remainingSeconds);
            }
            case SHOWING -> {
                Segment seg = current().segment();
                // Memory mode is checked first, so a memory segment ignores its per-image timer
                // and tick behavior.
                if (seg.isMemoryMode()) {
                    remainingSeconds--;
                    // The <= 0 test also expires a count that starts at 0 or was pushed below zero
                    // by a negative extend.
                    if (remainingSeconds <= 0) enterMemoryHidden(seg);
                    else listener.onPhaseChanged(phase, remainingSeconds);
                } else if (seg.isTimed()) {
                    remainingSeconds--;
                    if (remainingSeconds <= 0) handleTimerExpired(seg);
                    else listener.onPhaseChanged(phase, remainingSeconds);
                }
                // unlimited, non-memory: stays until the user advances
            }
            case MEMORY_HIDDEN -> {
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    phase = Phase.MEMORY_REVEALED;
                    // Revealed has no timer. It holds until advanceClick() or next().
                    listener.onPhaseChanged(phase, 0);
                } else listener.onPhaseChanged(phase, remainingSeconds);
            }
            case BREAK -> {
                remainingSeconds--;
                // The recorded view time for this image includes the break, since it is measured
                // from when the image started showing.
                if (remainingSeconds <= 0) goTo(cursor + 1);
                else listener.onPhaseChanged(phase, remainingSeconds);
            }
            default -> { /* WAITING_FOR_CLICK and MEMORY_REVEALED only move on a click */ }
        }
    }

    /** A click on the presentation: advances out of a click-driven phase. */
    public void advanceClick() {
        if (phase == Phase.WAITING_FOR_CLICK || phase == Phase.MEMORY_REVEALED) {
            goTo(cursor + 1);
        }
    }

    /** Manual advance to the next image. */
    public void next() {
        goTo(cursor + 1);
    }

    /**
     * Back up one image, restarting it (its timer, its countdown) — the undo for an
     * accidental next. No-op on the first image.
     */
    public void previous() {
        // Covers both the first image (0) and a session not yet started (-1).
        if (cursor <= 0) return;
        // The revisited image is recorded again when it is left, but shownImageIds still counts it
        // once.
        goTo(cursor - 1);
    }

    /**
     * Adds time to the running timed/memory/break countdown in-session (without
     * editing the segment). Returns false — no-op — when no timer is running.
     */
    public boolean extend(int seconds) {
        boolean counting = switch (phase) {
            case SHOWING -> current() != null
                    && (current().segment().isTimed() || current().segment().isMemoryMode());
            case BREAK, MEMORY_HIDDEN -> true;
            // COUNTDOWN and the click-driven phases have no timer to extend.
            default -> false;
        };
        if (!counting) return false;
        // A negative amount shortens the count. If it drops to 0 or below, the next tick expires
        // it.
        remainingSeconds += seconds;
        listener.onPhaseChanged(phase, remainingSeconds);
        return true;
    }

    /**
     * Restarts the current image's showing phase with its full timer (or memory
     * show-length), unpaused. No-op once the session has finished.
     */
    public void restartCurrent() {
        FlatItem item = current();
        if (item == null || phase == Phase.FINISHED) return;
        paused = false;
        // During the countdown the image was never shown, so it starts showing now, counted.
        if (phase == Phase.COUNTDOWN) {
            startShowing();
            return;
        }
        // Goes straight to SHOWING. currentImageStartedAt is left as is, so the eventual view
        // record spans the whole visit.
        remainingSeconds = initialSeconds(item);
        phase = Phase.SHOWING;
        listener.onPhaseChanged(phase, remainingSeconds);
    }

    /** Pauses or resumes the running phase's countdown. */
    public void togglePause() {
        if (phase == Phase.FINISHED) return;
        paused = !paused;
        // paused is also cleared on every new image and by restartCurrent().
        listener.onPhaseChanged(phase, remainingSeconds);
    }

    public boolean isPaused() { return paused; }

    public Phase phase() { return phase; }

    /** Ends the session early, recording what was seen so far. */
    public void end() {
        // Recorded before the phase becomes FINISHED, because recordCurrentView skips FINISHED.
        recordCurrentView();
        if (sessionId != null) {
            library.views().endSession(sessionId, System.currentTimeMillis(), shownImageIds.size());
        }
        // Sets FINISHED without notifying the listener, unlike finish().
        phase = Phase.FINISHED;
    }

    /** Distinct image ids actually shown this session, in show order. */
    public List<Integer> shownImageIds() {
        return List.copyOf(shownImageIds);
    }

    /** The current image id, or null when there is none. */
    public Integer currentImageId() {
        FlatItem item = current();
        return item == null ? null : item.imageId();
    }

    /** The segment the current image belongs to. */
    public Segment currentSegment() {
        FlatItem item = current();
        return item == null ? null : item.segment();
    }

    /** 0-based index of the current image in the whole session. */
    public int positionInSession() { return cursor; }

    private FlatItem current() {
        if (cursor < 0 || cursor >= queue.size()) return null;
        return queue.get(cursor);
    }

    private void goTo(int newCursor) {
        // Ignored rather than clamped, and ignored once finished, as the session record is closed.
        // Otherwise the image being left is recorded before the cursor moves, so the record goes
        // to the old image.
        if (newCursor < 0 || phase == Phase.FINISHED) return;
        recordCurrentView();
        // Running past the end finishes the session and leaves the cursor on the last image.
        if (newCursor >= queue.size()) {
            finish();
            return;
        }
        cursor = newCursor;
        beginShowingCurrent();
    }

    /**
     * Used only by start(), where a failed step means there is nothing to show.
     */
    private boolean advanceCursor(int delta) {
        int next = cursor + delta;
        if (next < 0 || next >= queue.size()) return false;
        cursor = next;
        return true;
    }

    /** Fresh start at the current image: optional pre-countdown (image hidden),
     *  then the image itself, both from zero. */
    private void beginShowingCurrent() {
        FlatItem item = current();
        paused = false;
        // Fired before the countdown, so the UI knows the next image while it is still hidden.
        listener.onImageChanged(item.imageId(), item.segment(), cursor, queue.size());
        if (countdownSeconds > 0) {
            phase = Phase.COUNTDOWN;
            remainingSeconds = countdownSeconds;
            listener.onPhaseChanged(phase, remainingSeconds);
        } else {
            startShowing();
        }
    }

    private void startShowing() {
        FlatItem item = current();
        // Start time and the shown set are updated here, not in beginShowingCurrent. A countdown
        // therefore counts as no viewing time, and an image skipped during its countdown is never
        // counted as shown.
        currentImageStartedAt = System.currentTimeMillis();
        shownImageIds.add(item.imageId());
        // A memory segment first shows for its show-length; other segments use
        // the (possibly ramped) per-image seconds.
        remainingSeconds = initialSeconds(item);
        phase = Phase.SHOWING;
        listener.onPhaseChanged(phase, remainingSeconds);
    }

    /** Full run length of the showing phase for one image (see {@link #startShowing}). */
    private int initialSeconds(FlatItem item) {
        Segment seg = item.segment();
        return seg.isMemoryMode() ? seg.memoryShowSeconds() : effectiveSecondsForItem(item);
    }

    private void enterMemoryHidden(Segment seg) {
        phase = Phase.MEMORY_HIDDEN;
        remainingSeconds = seg.memoryHideSeconds();
        listener.onPhaseChanged(phase, remainingSeconds);
    }

    private void handleTimerExpired(Segment seg) {
        switch (seg.tickBehavior()) {
            case ADVANCE_IMMEDIATELY -> goTo(cursor + 1);
            case BREAK -> {
                phase = Phase.BREAK;
                remainingSeconds = seg.breakSeconds();
                listener.onPhaseChanged(phase, remainingSeconds);
            }
            case WAIT_FOR_CLICK -> {
                phase = Phase.WAITING_FOR_CLICK;
                listener.onPhaseChanged(phase, 0);
            }
            default -> { }
        }
    }

    /**
     * The seconds a given image counts down. For a non-ramped segment that is just
     * {@code secondsPerImage}; for a ramp it interpolates linearly from
     * {@code secondsPerImage} (first image) to {@code rampToSeconds} (last), so it
     * reaches the endpoints exactly and takes even steps between.
     */
    private int effectiveSecondsForItem(FlatItem item) {
        Segment seg = item.segment();
        // A one-image segment uses secondsPerImage, which also avoids dividing by zero.
        if (!seg.isRamped() || item.segmentSize() <= 1) return seg.secondsPerImage();
        // For example, a ramp from 10 to 2 over 4 images gives t = 0, 1/3, 2/3, 1 and seconds 10,
        // 7.33 -> 7, 4.67 -> 5, 2.
        double t = (double) item.indexInSegment() / (item.segmentSize() - 1);
        return Math.round(seg.secondsPerImage()
                + (float) (t * (seg.rampToSeconds() - seg.secondsPerImage())));
    }

    private void recordCurrentView() {
        FlatItem item = current();
        // COUNTDOWN means the image was never shown. FINISHED means its view was already recorded
        // by the move that ended the session.
        if (item == null || phase == Phase.COUNTDOWN || phase == Phase.FINISHED) return;
        // Elapsed wall time, so it includes paused time, memory-hidden time and any break.
        long shownMs = System.currentTimeMillis() - currentImageStartedAt;
        library.images().recordView(item.imageId(), sessionId, System.currentTimeMillis(), shownMs);
    }

    private void finish() {
        // sessionId is set only by start().
        if (sessionId != null) {
            library.views().endSession(sessionId, System.currentTimeMillis(), shownImageIds.size());
        }
        phase = Phase.FINISHED;
        listener.onSessionFinished();
    }
}
