/*
 * Builds the Home dashboard in two phases. refresh() gathers everything on the database thread
 * into one HomeData: each preset and its spec, the library counts, the stored last-session spec
 * and any interrupted session. render() then rebuilds the card flow on the UI thread. The
 * constructor and every onShown() trigger refresh(), and pin, delete and discard actions call it
 * again so the cards always come from a fresh read.
 */
package com.callera.ui.home;

import com.callera.filter.Filter;
import com.callera.filter.FilterSummary;
import com.callera.library.LibraryService;
import com.callera.model.Preset;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.Tag;
import com.callera.practice.SessionSnapshot;
import com.callera.practice.SessionSpecCodec;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.common.SmoothScroll;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.EmptyState;
import com.callera.ui.components.Page;
import com.callera.ui.components.Spacer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Home: a dashboard with a card per {@link Preset} (start a session in one click),
 * the saved "quick start" last session spec, a resumable interrupted session, and
 * library stats. Shows an empty state when there are neither presets nor a last session.
 */
public class HomeView extends Page implements Refreshable {

    /**
     * Settings key holding the last session spec as text for SessionSpecCodec; if a value is
     * stored at all, render() shows the Quick start card.
     */
    private static final String LAST_SESSION_SPEC_KEY = "last_session_spec";

    private final LibraryService library;
    private final Consumer<SessionSpec> onStartSession;
    private final Consumer<Integer> onEditPreset;
    private final Consumer<SessionSnapshot> onResume;
    private final FlowPane cardsPane = new FlowPane(20, 20);

    public HomeView(LibraryService library, Consumer<SessionSpec> onStartSession,
                    Consumer<Integer> onEditPreset, Consumer<SessionSnapshot> onResume) {
        super("Home");
        this.library = library;
        this.onStartSession = onStartSession;
        this.onEditPreset = onEditPreset;
        this.onResume = onResume;
        getStyleClass().add("home-view");

        cardsPane.setPadding(new Insets(6));
        ScrollPane scroll = new ScrollPane(cardsPane);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("page-scroll");
        SmoothScroll.install(scroll, 2.0);
        setBody(scroll);

        refresh();
    }

    @Override
    public void onShown() {
        refresh();
    }

    /** Everything the dashboard renders, fetched off the UI thread. */
    private record HomeData(int imageCount, int tagCount, int seenThisWeek, List<Preset> presets,
                            Map<Integer, SessionSpec> specs, String lastSessionJson, SessionSnapshot interrupted) {}

    /**
     * Runs inside refresh()'s database task. A missing or blank setting means no session to
     * resume. The test given to withoutImages is true only for ids whose image row exists and is
     * not deleted. A snapshot whose cursor has reached its total, such as cursor 10 of total 10,
     * has nothing left and yields null.
     */
    private SessionSnapshot loadInterrupted() {
        String json = library.settings().get(SessionSnapshot.SETTING_KEY).orElse("");
        if (json.isBlank()) return null;
        try {
            SessionSnapshot snapshot = SessionSnapshot.decode(json).withoutImages(
                    id -> library.images().findById(id).map(r -> !r.isDeleted()).orElse(false));
            return snapshot.cursor() < snapshot.total() ? snapshot : null;
        } catch (RuntimeException ignored) {
            return null; // unreadable save: don't offer to resume it
        }
    }

    /**
     * The seen-this-week cutoff is now minus 7 × 24 × 60 × 60,000 ms, which is 604,800,000 ms. The
     * 7L makes the whole product a long.
     */
    private void refresh() {
        AsyncTask.runDb(()->{
            List<Preset> presets = library.presets().listAll();
            Map<Integer, SessionSpec> specs = new HashMap<>();
            // One loadSpec call per preset, keyed by preset id so render() can pair each card with
            // its spec without another query.
            for (Preset p : presets) specs.put(p.id(), library.presets().loadSpec(p.id()));
            return new HomeData(library.images().count(new Filter.All()),
                    library.tags().listAll().size(),
                    library.images().countSeenSince(System.currentTimeMillis() - 7L * 24 * 60 * 60_000),
                    presets, specs, library.settings().get(LAST_SESSION_SPEC_KEY).orElse(null),
                    loadInterrupted());
        }, this::render,
                err -> Dialogs.error("Could not load home screen", err.getMessage()));
    }

    private void render(HomeData data) {
        setSubtitle(data.imageCount() + " images  ·  " + data.tagCount() + " tags  ·  "
                + data.seenThisWeek() + " practiced this week");

        // Clearing first keeps repeated refreshes from stacking duplicate cards. The order is
        // fixed: resume card, then Quick start, then presets in listAll order.
        cardsPane.getChildren().clear();
        if (data.interrupted() != null) {
            cardsPane.getChildren().add(buildResumeCard(data.interrupted()));
        }
        if (data.lastSessionJson() != null) {
            cardsPane.getChildren().add(buildQuickStartCard(data.lastSessionJson()));
        }
        for (Preset p : data.presets()) {
            cardsPane.getChildren().add(buildPresetCard(p, data.specs().get(p.id())));
        }

        // The empty state appears only when there are no presets and no last session, so it can
        // sit beside a resume card. Its hint depends on the image count: zero images points to
        // importing first. Binding its width to the pane makes it span a full row of the FlowPane.
        if (data.presets().isEmpty() && data.lastSessionJson() == null) {
            EmptyState empty = new EmptyState("No presets yet",
                    data.imageCount() == 0
                            ? "Import images, then start a session from Practice."
                            : "Save a session as a preset to start it here in one click.");
            empty.prefWidthProperty().bind(cardsPane.widthProperty());
            cardsPane.getChildren().add(empty);
        }
    }

    private PresetCard buildPresetCard(Preset preset, SessionSpec spec) {
        // Start hands over the spec loaded in refresh(). Pin toggles from the pinned value
        // captured when the card was built, and refresh() rebuilds the card so the next click sees
        // the new state. Delete runs only if confirmDanger returns true.
        return new PresetCard(
                preset.name(), summarize(spec), preset.pinned(),
                ()->onStartSession.accept(spec),
                ()->{
                    library.presets().setPinned(preset.id(), !preset.pinned());
                    refresh();
                },
                ()->onEditPreset.accept(preset.id()),
                ()->{
                    if (Dialogs.confirmDanger("Delete preset", "Delete \"" + preset.name() + "\"?", "Delete")) {
                        library.presets().delete(preset.id());
                        refresh();
                    }
                });
    }

    private PresetCard buildQuickStartCard(String lastSessionJson) {
        // Passing null for pin, edit and delete makes PresetCard leave those buttons out. The
        // "\nLast used" suffix adds a second line under the summary.
        SessionSpec spec = SessionSpecCodec.decode(lastSessionJson);
        PresetCard card = new PresetCard("Quick start", summarize(spec) + "\nLast used",
                false, ()-> onStartSession.accept(spec), null, null, null);
        card.accent();
        return card;
    }

    /**
     * The resume call to action, built as an accented {@link Card} with the preset cards'
     * footprint and spacing. Its own bottom row has a button to discard the save in place,
     * rather than reusing the presets' pin/edit/delete strip.
     */
    private Card buildResumeCard(SessionSnapshot snapshot) {
        // The pattern gives the weekday, month, day and 12-hour time with AM/PM, in the JVM's
        // default locale and time zone.
        String saved = new SimpleDateFormat("EEE, MMM d 'at' h:mm a").format(new Date(snapshot.savedAt()));
        // The cursor is zero-based, so cursor 0 of total 12 shows "Image 1 of 12".
        Label progress = new Label("Image " + (snapshot.cursor() + 1) + " of " + snapshot.total()
                + " · " + summarize(snapshot.spec()) + "\nInterrupted " + saved);
        progress.getStyleClass().add("card-description");
        progress.setWrapText(true);
        progress.setMaxHeight(Double.MAX_VALUE); // pushes the call to action to the card's bottom
        progress.setAlignment(Pos.TOP_LEFT);
        VBox.setVgrow(progress, Priority.ALWAYS);

        AppButton resume = AppButton.primary("Resume", ()-> onResume.accept(snapshot))
                .fill().trailingIcon("arrow-right");
        AppButton discard = AppButton.icon("close",
                "Discard: forget this session (its practice so far is kept)", ()->{
                    if (!Dialogs.confirm("Discard session",
                            "Forget this interrupted session? The practice you did is still counted.",
                            "Discard")) return;
                    // Storing an empty string is enough: loadInterrupted() treats a blank value as
                    // no session, so the following refresh() drops the resume card.
                    AsyncTask.runDb(()-> {
                                library.settings().set(SessionSnapshot.SETTING_KEY, "");
                            },
                            this::refresh,
                            err -> Dialogs.error("Could not discard session", err.getMessage()));
                });
        HBox actions = new HBox(new Spacer(), discard);
        Card card = new Card("Resume session").add(progress, resume, actions);
        card.accent();
        card.setSpacing(10);
        // This is a plain Card rather than a PresetCard, so the shared footprint is applied by
        // hand to line it up with the preset tiles.
        card.setPrefWidth(PresetCard.CARD_WIDTH);
        card.setMinWidth(PresetCard.CARD_WIDTH);
        card.setMaxWidth(PresetCard.CARD_WIDTH);
        card.setPrefHeight(PresetCard.CARD_HEIGHT);
        card.setMinHeight(PresetCard.CARD_HEIGHT); // match the preset cards' footprint
        return card;
    }

    /**
     * Any segment count other than one, including zero, gives only "N segments". For a single
     * FILTER segment with 20 items at 30 seconds each, the result is the filter description, then
     * "20 images", then "30s/image". A null itemCount reads "unlimited", and a tag id with no name
     * shows as "?".
     */
    private String summarize(SessionSpec spec) {
        if (spec.segments().size() != 1) return spec.segments().size() + " segments";
        Segment s = spec.segments().get(0);
        String source = switch (s.sourceKind()) {
            case VIEW -> "saved view";
            case FILTER -> FilterSummary.describe(s.filter(),
                    id -> library.tags().get(id).map(Tag::name).orElse("?"));
            case PLAYLIST -> "playlist";
        };
        String count = s.itemCount() == null ? "unlimited" : s.itemCount() + " images";
        String timing = s.isTimed() ? s.secondsPerImage() + "s/image" : "untimed";
        return source + " · " + count + " · " + timing;
    }
}
