/*
 * Drives the practice screen end to end through the Fx helpers. Each test builds a fresh library
 * of three imported pictures in a temporary folder and stacks a HomeView with a
 * PracticeContainerView. It then starts a session and polls for labels, buttons or stored rows
 * until the expected state appears. Sessions come from inOrder: one sequential segment over every
 * image, so the position label reads like "1 / 3". Home gets the container's startSpec,
 * preset-edit and resume methods as callbacks, so clicks on Home land in the practice container.
 */
package com.callera.ui.practice;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SortOrder;
import com.callera.model.TickBehavior;
import com.callera.ui.Fx;
import com.callera.ui.home.HomeView;

import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Running practice sessions, started the ways Home and the setup start them. */
class PracticeViewTest {

    /**
     * JUnit gives each test a new folder, and the library and config file are created under it, so
     * no test sees another's data.
     */
    @TempDir
    Path dir;
    private LibraryService library;
    private Stage stage;
    private PracticeContainerView practice;
    private HomeView home;

    @BeforeAll
    static void toolkit() {
        // Runs once, before any test, so that the Fx helpers can build and show views.
        Fx.start();
    }

    /** Three images, with Home beside the practice screen, wired as the app wires them. */
    @BeforeEach
    void showPractice() {
        library = new LibraryService(dir.resolve("lib").toString());
        Fx.importPictures(library, dir, "a.png", "b.png", "c.png");
        // A fresh AppConfig is written through a store at config.json in the temporary folder, so
        // each test starts from default settings.
        practice = Fx.call(() -> new PracticeContainerView(library, new AppConfig(),
                new ConfigStore(dir.resolve("config.json"))));
        // The edit callback loads the preset's saved spec by id and opens it in the setup.
        home = Fx.call(() -> new HomeView(library, practice::startSpec,
                id -> practice.showSetupForEdit(id, library.presets().loadSpec(id)), practice::resume));
        // Home is the first child and practice the second, so practice is drawn above it. Lookups
        // go by style class, though, and search each view on its own.
        stage = Fx.show(new StackPane(home, practice));
    }

    @AfterEach
    void close() {
        // The stage is closed on the FX thread, and then the library is closed.
        Fx.run(stage::close);
        library.close();
    }

    /**
     * Filter.All draws every image, SEQUENTIAL keeps them in order, and tick decides what happens
     * when an image's seconds run out.
     */
    private static SessionSpec inOrder(int seconds, TickBehavior tick) {
        return SessionSpec.single(Segment.filterSegment(new Filter.All(), null, OrderMode.SEQUENTIAL,
                seconds, tick, 1));
    }

    private void waitForReview() {
        // The end of a session is detected only by a review view appearing in the container.
        Fx.waitUntil("the review", () -> practice.lookup(".session-review-view") != null);
    }

    private String position() {
        // Takes the first muted label in the practice view, which these tests read as the
        // position, such as "2 / 3". It fails if no practice view is shown, so the callers check
        // view() first.
        return Fx.call(() -> ((Label) practice.lookup(".practice-view .muted-label")).getText());
    }

    private Node view() {
        // This is null while no session is shown, which is why the waits test it before reading
        // the position.
        return Fx.call(() -> practice.lookup(".practice-view"));
    }

    private static boolean hasButton(Node root, String text) {
        // Matches the exact button text anywhere under root. Every node with the button style is
        // cast to ButtonBase.
        return root.lookupAll(".button").stream().anyMatch(b -> text.equals(((ButtonBase) b).getText()));
    }

    @Test
    void threeImagesWithBreaksRunToTheReviewAndAreRecorded() {
        // Three images at 2 seconds each with breaks between them, so this test waits out the
        // whole run.
        Fx.run(() -> practice.startSpec(inOrder(2, TickBehavior.BREAK)));
        waitForReview();
        // Every image must be counted as seen exactly once.
        for (ImageRecord image : library.images().query(new Filter.All(), SortOrder.NAME, null)) {
            assertEquals(1, image.seenCount(), image.originalName());
        }
        // Only one session has run, so the first listed session is that one.
        assertEquals(3, library.views().listSessions().get(0).imagesShown());
        // The checkpoint key must exist but be empty once the session has finished, and
        // orElseThrow fails if it was never written.
        assertEquals("", library.settings().get("interrupted_session").orElseThrow(), "no checkpoint is left");
    }

    @Test
    void pauseNextPreviousExtendAndFavoriteWorkByKey() {
        // Sixty seconds per image keeps the timer from moving on while the keys are pressed.
        Fx.run(() -> practice.startSpec(inOrder(60, TickBehavior.ADVANCE_IMMEDIATELY)));
        Fx.waitUntil("the first image", () -> view() != null && "1 / 3".equals(position()));
        Fx.key(view(), KeyCode.SPACE);
        Fx.waitUntil("paused", () -> hasButton(view(), "Resume"));
        // The arrow keys still move between images while the session is paused.
        Fx.key(view(), KeyCode.RIGHT);
        Fx.waitUntil("the second image", () -> "2 / 3".equals(position()));
        Fx.key(view(), KeyCode.LEFT);
        Fx.waitUntil("back to the first", () -> "1 / 3".equals(position()));
        Fx.key(view(), KeyCode.E);
        // This check only wants the time in the one-minute range once E has added its 30 seconds
        // to a 60-second image.
        Fx.waitUntil("30 s more", () -> ((Label) view().lookup(".practice-time")).getText().startsWith("1:"));
        // F is pressed only after the hint label has text, and the favourite count is then checked
        // with no wait.
        Fx.waitUntil("the image is known", () -> !((Label) view().lookup(".hint-label")).getText().isEmpty());
        Fx.key(view(), KeyCode.F);
        assertEquals(1, library.images().count(new Filter.FavoritePredicate()));
    }

    @Test
    void aSessionLeftMidwayIsResumedFromHomeAtTheSameImage() {
        Fx.run(() -> practice.startSpec(inOrder(60, TickBehavior.ADVANCE_IMMEDIATELY)));
        Fx.waitUntil("the first image", () -> view() != null && "1 / 3".equals(position()));
        Fx.key(view(), KeyCode.RIGHT);
        // The cursor is zero-based, so 1 in the saved checkpoint is the image shown as "2 / 3".
        Fx.waitUntil("the checkpoint at image 2", () -> library.settings().get("interrupted_session")
                .orElse("").contains("\"cursor\":1"));

        // The app closes here; a new start shows Home over the same library.
        Fx.run(() -> practice.getChildren().clear());
        // Home is refreshed by hand, as a new start would show it, and it finds the checkpoint
        // saved above.
        Fx.run(home::onShown);
        Fx.waitUntil("Home offers to resume", () -> hasButton(home, "Resume"));
        // Resume goes through practice::resume, which should reopen the session at the
        // checkpoint's cursor.
        Fx.click(Fx.button(home, "Resume"));
        Fx.waitUntil("the session is back at image 2", () -> view() != null && "2 / 3".equals(position()));
    }

    @Test
    void quickStartOnHomeRunsTheLastSessionAgain() {
        // One second per image makes the first session end quickly.
        Fx.run(() -> practice.startSpec(inOrder(1, TickBehavior.ADVANCE_IMMEDIATELY)));
        waitForReview();
        Fx.run(home::onShown);
        Fx.waitUntil("Quick start is offered", () -> home.lookupAll(".card-title").stream()
                .anyMatch(l -> ((Label) l).getText().equals("Quick start")));
        Fx.click(Fx.button(home, "Start practice"));
        Fx.waitUntil("it runs again", () -> view() != null);
        waitForReview();
        // Two sessions are recorded, the first and its rerun from Quick start.
        assertEquals(2, library.views().listSessions().size());
    }

    @Test
    void startingAPresetFromHomeCountsItsUse() {
        // The preset is created straight in the library, so Home shows it only after onShown
        // reloads.
        int preset = library.presets().create("Warmup", inOrder(1, TickBehavior.ADVANCE_IMMEDIATELY));
        Fx.run(home::onShown);
        Fx.waitUntil("the preset is on Home", () -> home.lookupAll(".card-title").stream()
                .anyMatch(l -> ((Label) l).getText().equals("Warmup")));
        Fx.click(Fx.button(home, "Start practice"));
        waitForReview();
        // One start from Home raises the preset's use count to exactly 1.
        assertEquals(1, library.presets().get(preset).orElseThrow().useCount());
    }
}
