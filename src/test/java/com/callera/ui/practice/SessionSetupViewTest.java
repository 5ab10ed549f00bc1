/*
 * Drives the session setup form inside PracticeContainerView. It fills in segment cards by their
 * row labels, then starts, saves or edits, and checks what reaches the library. Setup tags only
 * a.png with "figure" and adds c.png to the playlist "Study" before b.png, and the expected
 * history order follows from that. The helpers segment, choose and type find a control by style
 * class within a labelled row of a card and set it on the FX thread. Home and PlaylistView open
 * this same container through its startSpec, showSetupForEdit and showSetupWithPlaylist methods.
 */
package com.callera.ui.practice;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.Playlist;
import com.callera.model.SortOrder;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;
import com.callera.ui.Fx;
import com.callera.ui.components.SegmentedControl;
import com.callera.ui.gallery.FilterBar;
import com.callera.ui.home.HomeView;
import com.callera.ui.playlist.PlaylistView;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Setting up practice sessions on the Practice screen, as Home and Playlists open it. */
class SessionSetupViewTest {

    @TempDir
    Path dir;
    private LibraryService library;
    private Stage stage;
    private PracticeContainerView practice;
    /**
     * The id of the "figure" tag, on a.png only.
     */
    private int figure;
    /**
     * The id of the "Study" playlist.
     */
    private int playlist;

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    /** Images a, b and c, a tagged "figure"; the playlist "Study" holds c, then b. */
    @BeforeEach
    void showPractice() {
        library = new LibraryService(dir.resolve("lib").toString());
        Fx.importPictures(library, dir, "a.png", "b.png", "c.png");
        figure = library.tags().create("figure", null);
        library.images().addTags(image("a.png").id(), List.of(figure));
        playlist = library.playlists().create("Study");
        // The order of the addItem calls sets the playlist order, c.png first and then b.png.
        library.playlists().addItem(playlist, image("c.png").id());
        library.playlists().addItem(playlist, image("b.png").id());
        practice = Fx.call(() -> new PracticeContainerView(library, new AppConfig(),
                new ConfigStore(dir.resolve("config.json"))));
        stage = Fx.show(new StackPane(practice));
        // After onShown the container holds the setup form, as the last test checks.
        Fx.run(practice::onShown);
    }

    @AfterEach
    void close() {
        Fx.run(stage::close);
        library.close();
    }

    private ImageRecord image(String name) {
        return Fx.image(library, name);
    }

    /** The card of segment {@code n}, counting from 1. */
    private Node segment(int n) {
        // Waits until at least n cards exist, because a newly added segment may appear later.
        // skip(n - 1) then takes the nth card in lookup order, so n = 1 skips none.
        Fx.waitUntil("segment " + n, () -> practice.lookupAll(".card").size() >= n);
        return Fx.call(() -> practice.lookupAll(".card").stream().skip(n - 1L).findFirst().orElseThrow());
    }

    @SuppressWarnings("unchecked")
    private static <T> void choose(Node segment, String row, T value) {
        // Finds the segmented control in the row with that label inside the card and sets its
        // value directly.
        Fx.run(() -> ((SegmentedControl<T>) Fx.in(segment, row, ".segmented")).setValue(value));
    }

    private static void type(Node segment, String row, String text) {
        Fx.run(() -> ((TextField) Fx.in(segment, row, ".text-field")).setText(text));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTagFilterThenAPlaylistWithABreakShowsThoseImagesInThatOrder() {
        Node first = segment(1);
        // The first segment draws only images tagged "figure", which here means a.png alone.
        Fx.run(() -> ((FilterBar) Fx.in(first, "Images matching", ".filter-bar"))
                .loadFilter(new Filter.TagPredicate(figure, true)));
        type(first, "Seconds per image", "1");
        Fx.click(Fx.button(practice, "Add segment"));
        Node second = segment(2);
        // Switching the source to a playlist shows the playlist combo box, whose items may fill in
        // later, hence the wait.
        choose(second, "Draw from", SourceKind.PLAYLIST);
        Fx.waitUntil("the playlists are listed",
                () -> !((ComboBox<Playlist>) Fx.in(second, "Playlist", ".combo-box")).getItems().isEmpty());
        // Study is the only playlist, so index 0 selects it.
        Fx.run(() -> ((ComboBox<Playlist>) Fx.in(second, "Playlist", ".combo-box")).getSelectionModel().select(0));
        // The Images row holds both a text field and a segmented control. The text is emptied
        // before the order is chosen.
        Fx.run(() -> ((TextField) Fx.in(second, "Images", ".text-field")).setText(""));
        choose(second, "Images", com.callera.model.OrderMode.SEQUENTIAL);
        choose(second, "When the time is up", TickBehavior.BREAK);
        // A one-second break keeps the run short.
        type(second, "Break", "1");

        Fx.click(Fx.button(practice, "Start"));
        Fx.waitUntil("the session ends in its review",
                () -> practice.lookup(".session-review-view") != null);
        // The view history must give a.png from the tag segment first, then c.png and b.png in
        // playlist order.
        assertEquals(List.of("a.png", "c.png", "b.png"), library.views().listViewHistory().stream()
                .map(row -> row.imageName()).toList());
    }

    @Test
    void aSetupSavedAsAPresetIsOnHomeAndEditingItThereSavesIt() {
        type(segment(1), "Seconds per image", "45");
        // Saving asks for a name in one dialog and then shows a second one that is dismissed with
        // OK.
        Fx.click(Fx.button(practice, "Save as preset…"));
        Fx.answer("OK", pane -> ((TextField) pane.lookup(".text-field")).setText("Warmup"));
        Fx.answer("OK", pane -> { });
        // Home is built only after the save, with the same callbacks the practice test uses, so it
        // lists the new preset.
        HomeView home = Fx.call(() -> new HomeView(library, practice::startSpec,
                id -> practice.showSetupForEdit(id, library.presets().loadSpec(id)), practice::resume));
        Fx.run(() -> stage.getScene().setRoot(new StackPane(home, practice)));
        Fx.waitUntil("the preset is on Home", () -> home.lookupAll(".card-title").stream()
                .anyMatch(label -> ((Label) label).getText().equals("Warmup")));

        // Edit preset loads the stored spec back into the setup, so the earlier 45 must reappear.
        Fx.click(Fx.button(home, "Edit preset"));
        assertEquals("45", Fx.call(((TextField) Fx.in(segment(1), "Seconds per image", ".text-field"))::getText));
        type(segment(1), "Seconds per image", "90");
        Fx.click(Fx.button(practice, "Save"));
        Fx.answer("OK", pane -> { });
        // Only one preset exists, so the first listed is the one edited.
        int preset = library.presets().listAll().get(0).id();
        assertEquals(90, library.presets().loadSpec(preset).segments().get(0).secondsPerImage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void startPracticeOnAPlaylistOpensTheSetupOnIt() {
        // Start practice on a playlist passes it to showSetupWithPlaylist.
        PlaylistView playlists = Fx.call(() -> new PlaylistView(library, practice::showSetupWithPlaylist));
        Fx.run(() -> stage.getScene().setRoot(new StackPane(playlists, practice)));
        Fx.waitUntil("the playlist can be practised", () -> !Fx.button(playlists, "Start practice").isDisabled());
        Fx.click(Fx.button(playlists, "Start practice"));
        Node only = segment(1);
        assertEquals(SourceKind.PLAYLIST, Fx.call(((SegmentedControl<SourceKind>) Fx.in(only, "Draw from", ".segmented"))::getValue));
        // The combo's value may be set after the card appears, so the wait checks for null before
        // comparing ids.
        Fx.waitUntil("the playlist is chosen", () -> ((ComboBox<Playlist>) Fx.in(only, "Playlist", ".combo-box"))
                .getValue() != null && ((ComboBox<Playlist>) Fx.in(only, "Playlist", ".combo-box")).getValue().id() == playlist);
    }

    @Test
    void startingWithNoImageIsRefusedWithAMessage() {
        // Every image is deleted for good, so no source can supply any.
        for (ImageRecord record : library.images().query(new Filter.All(), SortOrder.NAME, null)) {
            library.images().permanentlyDelete(record.id());
        }
        Fx.click(Fx.button(practice, "Start"));
        Fx.answer("OK", pane -> assertTrue(((Label) pane.lookup(".dialog-message")).getText()
                .startsWith("The sources you chose hold no images.")));
        // After the refusal the setup form is still the container's first child, so no session has
        // started.
        assertTrue(Fx.call(() -> practice.getChildren().get(0) instanceof SessionSetupView));
    }
}
