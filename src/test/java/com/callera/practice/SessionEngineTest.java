/*
 * Drives SessionEngine by hand, with no timer or window. Each test inserts images into a temp-dir
 * library and resolves a spec through SessionBuilder. It then calls start, tick, next, extend,
 * restartCurrent or advanceClick directly, with each tick standing for one second. Assertions read
 * either engine.phase() or the last onPhaseChanged event a listener captured. That event carries
 * both the new phase and the seconds the UI would display.
 */
package com.callera.practice;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.TickBehavior;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionEngineTest {

    /**
     * Each image gets a distinct hash and file name. The caller owns the returned library and
     * closes it with try-with-resources.
     */
    private LibraryService newLibraryWithImages(Path tempDir, int count) {
        LibraryService library = new LibraryService(tempDir.resolve("lib").toString());
        for (int i = 0; i < count; i++) {
            library.images().insert("hash" + i, "png", "img" + i + ".png", 10, 10,
                    100L, System.currentTimeMillis(), null);
        }
        return library;
    }

    /**
     * One onPhaseChanged call. Record equality lets assertEquals compare the phase and the seconds
     * in one check.
     */
    private record PhaseEvent(SessionEngine.Phase phase, int secondsRemaining) {}

    @Test
    void rampTimerInterpolatesSecondsPerImageAcrossTheSegment(@TempDir Path tempDir) {
        try (LibraryService library = newLibraryWithImages(tempDir, 3)) {
            // The null count takes all three images. Each image starts at 10 seconds and the ramp
            // runs down to 2, with t = index / (size - 1).
            Segment segment = Segment.filterSegment(
                    new Filter.All(), null, OrderMode.SEQUENTIAL, 10, TickBehavior.ADVANCE_IMMEDIATELY, 0)
                    .withRampToSeconds(2);
            SessionSpec spec = SessionSpec.single(segment);
            List<ResolvedSegment> resolved = new SessionBuilder().resolve(spec, library);

            SessionEngine engine = new SessionEngine(library, resolved, null);
            List<PhaseEvent> events = new ArrayList<>();
            engine.setListener(new SessionEngine.Listener() {
                @Override public void onImageChanged(int imageId, Segment seg, int position, int total) {}
                @Override public void onPhaseChanged(SessionEngine.Phase phase, int seconds) {
                    events.add(new PhaseEvent(phase, seconds));
                }
                @Override public void onSessionFinished() {}
            });

            engine.start();

            // Image 0 of 3 starts at secondsPerImage (10).
            Assertions.assertEquals(10, events.get(events.size() - 1).secondsRemaining());

            // next records a view for image 0 and moves the cursor. With no countdown set,
            // beginShowingCurrent goes straight to startShowing, whose SHOWING event is the last
            // one.
            engine.next();
            // Image 1 of 3: halfway, 10 + 0.5*(2-10) = 6.
            Assertions.assertEquals(6, events.get(events.size() - 1).secondsRemaining());

            engine.next();
            // Image 2 of 3 is the last item, so it lands exactly on rampToSeconds.
            Assertions.assertEquals(2, events.get(events.size() - 1).secondsRemaining());
        }
    }

    @Test
    void memoryModeCyclesThroughShowHiddenThenRevealedUntilDismissed(@TempDir Path tempDir) {
        try (LibraryService library = newLibraryWithImages(tempDir, 1)) {
            // Memory mode with a two-second show and a one-second hide, as the tick sequence below
            // bears out. The per-image 0 plays no part, because initialSeconds uses the memory
            // show length.
            Segment segment = Segment.filterSegment(
                    new Filter.All(), null, OrderMode.SEQUENTIAL, 0, TickBehavior.ADVANCE_IMMEDIATELY, 0)
                    .withMemoryMode(2, 1);
            SessionSpec spec = SessionSpec.single(segment);
            List<ResolvedSegment> resolved = new SessionBuilder().resolve(spec, library);

            SessionEngine engine = new SessionEngine(library, resolved, null);
            boolean[] finished = {false};
            engine.setListener(new SessionEngine.Listener() {
                @Override public void onImageChanged(int imageId, Segment seg, int position, int total) {}
                @Override public void onPhaseChanged(SessionEngine.Phase phase, int seconds) {}
                @Override public void onSessionFinished() { finished[0] = true; }
            });

            engine.start();
            Assertions.assertEquals(SessionEngine.Phase.SHOWING, engine.phase());

            engine.tick();
            Assertions.assertEquals(SessionEngine.Phase.SHOWING, engine.phase()); // 2s show countdown: still showing after one tick

            engine.tick();
            Assertions.assertEquals(SessionEngine.Phase.MEMORY_HIDDEN, engine.phase());

            // The hide counts 1 down to 0 and switches to MEMORY_REVEALED. No further tick moves
            // it; only a click does.
            engine.tick();
            Assertions.assertEquals(SessionEngine.Phase.MEMORY_REVEALED, engine.phase());

            // goTo(cursor + 1) reaches the queue size, so finish closes the session record and
            // calls onSessionFinished.
            engine.advanceClick();
            Assertions.assertTrue(finished[0], "the only image in the segment finished the session once dismissed");
        }
    }

    /** Records phase events so tests can assert on the transition, not just the phase. */
    private static SessionEngine.Listener recording(List<PhaseEvent> events) {
        return new SessionEngine.Listener() {
            @Override public void onImageChanged(int imageId, Segment seg, int position, int total) {}
            @Override public void onPhaseChanged(SessionEngine.Phase phase, int seconds) {
                events.add(new PhaseEvent(phase, seconds));
            }
            @Override public void onSessionFinished() {}
        };
    }

    /**
     * Fails on an empty list, so it is only called after start has emitted at least one event.
     */
    private static PhaseEvent last(List<PhaseEvent> events) {
        return events.get(events.size() - 1);
    }

    @Test
    void countdownHidesEachImageThenStartsItsTimer(@TempDir Path tempDir) {
        try (LibraryService library = newLibraryWithImages(tempDir, 2)) {
            Segment segment = Segment.filterSegment(
                    new Filter.All(), null, OrderMode.SEQUENTIAL, 5, TickBehavior.ADVANCE_IMMEDIATELY, 0);
            SessionEngine engine = new SessionEngine(library,
                    new SessionBuilder().resolve(SessionSpec.single(segment), library), null);
            List<PhaseEvent> events = new ArrayList<>();
            engine.setListener(recording(events));
            // Set before start, because beginShowingCurrent reads the countdown for every image,
            // including the first.
            engine.setCountdownSeconds(2);

            engine.start();
            Assertions.assertEquals(new PhaseEvent(SessionEngine.Phase.COUNTDOWN, 2), last(events));
            // shownImageIds is filled only in startShowing, which the countdown has not reached
            // yet.
            Assertions.assertTrue(engine.shownImageIds().isEmpty(), "not shown until the countdown ends");

            engine.tick();
            Assertions.assertEquals(new PhaseEvent(SessionEngine.Phase.COUNTDOWN, 1), last(events));
            engine.tick();
            // The second tick takes the countdown to 0 and calls startShowing. The event is
            // therefore SHOWING with 5 seconds rather than COUNTDOWN with 0.
            Assertions.assertEquals(new PhaseEvent(SessionEngine.Phase.SHOWING, 5), last(events));
            Assertions.assertEquals(1, engine.shownImageIds().size());

            engine.next(); // the next image pays its own countdown again
            Assertions.assertEquals(SessionEngine.Phase.COUNTDOWN, last(events).phase());
        }
    }

    @Test
    void extendAddsTimeAndRestartStartsOver(@TempDir Path tempDir) {
        try (LibraryService library = newLibraryWithImages(tempDir, 1)) {
            Segment segment = Segment.filterSegment(
                    new Filter.All(), null, OrderMode.SEQUENTIAL, 10, TickBehavior.ADVANCE_IMMEDIATELY, 0);
            SessionEngine engine = new SessionEngine(library,
                    new SessionBuilder().resolve(SessionSpec.single(segment), library), null);
            List<PhaseEvent> events = new ArrayList<>();
            engine.setListener(recording(events));
            engine.start();

            engine.tick();
            engine.tick();
            // Two ticks take 10 down to 9, then 8.
            Assertions.assertEquals(8, last(events).secondsRemaining());

            // Accepted because the phase is SHOWING on a timed segment; 8 + 30 gives 38.
            Assertions.assertTrue(engine.extend(30));
            Assertions.assertEquals(38, last(events).secondsRemaining());

            // The extension is discarded: restartCurrent resets the count to initialSeconds, the
            // segment's full 10.
            engine.restartCurrent();
            Assertions.assertEquals(new PhaseEvent(SessionEngine.Phase.SHOWING, 10), last(events));
        }
    }

    @Test
    void extendDoesNothingForAnUntimedImage(@TempDir Path tempDir) {
        try (LibraryService library = newLibraryWithImages(tempDir, 1)) {
            Segment segment = Segment.filterSegment(
                    new Filter.All(), null, OrderMode.SEQUENTIAL, 0, TickBehavior.ADVANCE_IMMEDIATELY, 0);
            SessionEngine engine = new SessionEngine(library,
                    new SessionBuilder().resolve(SessionSpec.single(segment), library), null);
            engine.start();
            // In SHOWING, extend counts only a timed or memory-mode segment. This zero-second
            // segment is neither, so nothing changes and false comes back.
            Assertions.assertEquals(false, engine.extend(30));
        }
    }

    @Test
    void startCursorResumesPartway(@TempDir Path tempDir) {
        try (LibraryService library = newLibraryWithImages(tempDir, 4)) {
            Segment segment = Segment.filterSegment(
                    new Filter.All(), null, OrderMode.SEQUENTIAL, 10, TickBehavior.ADVANCE_IMMEDIATELY, 0);
            List<ResolvedSegment> resolved = new SessionBuilder().resolve(SessionSpec.single(segment), library);
            // start sets the cursor to min(2, 4) - 1 = 1, and advanceCursor(1) then lands on index
            // 2.
            SessionEngine engine = new SessionEngine(library, resolved, null, 2);
            engine.start();
            Assertions.assertEquals(2, engine.positionInSession());
            // With a single segment, the flattened queue index equals the index into that
            // segment's image ids.
            Assertions.assertEquals(resolved.get(0).imageIds().get(2), engine.currentImageId());
        }
    }
}
