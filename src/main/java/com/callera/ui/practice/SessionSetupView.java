/*
 * Edits a list of segments, each in its own SegmentEditor card, and turns them into a SessionSpec
 * to start, to save as a new preset, or to write back to the preset it was opened from. The public
 * constructors differ only in their first segments and all go through the private one, which
 * builds the action buttons, adds an editor per segment and loads playlists and saved views in the
 * background. Each editor keeps its chosen playlist and view ids apart from its pickers, so those
 * choices survive refreshSources. spec() builds every editor with checking on and stops at the
 * first one missing a source.
 */
package com.callera.ui.practice;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.OrderMode;
import com.callera.model.Playlist;
import com.callera.model.SavedView;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;
import com.callera.practice.SessionBuilder;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.FormRow;
import com.callera.ui.components.NumberField;
import com.callera.ui.components.Page;
import com.callera.ui.components.SegmentedControl;
import com.callera.ui.components.Spacer;
import com.callera.ui.gallery.FilterBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Builds a practice session from one or more segments, each drawing images from a filter, a
 * playlist or a saved view, with its own count, order and timing. Starts it, saves it as a
 * preset, or, when opened from a preset, saves the preset back.
 */
public class SessionSetupView extends Page {

    private final LibraryService library;
    private final Consumer<SessionSpec> onStart;
    /** The preset being edited, or null. */
    private final Integer presetId;
    /**
     * Kept in the same order as editors; addSegment and each remove button change both together.
     */
    private final VBox segmentsBox = new VBox(16);
    private final List<SegmentEditor> editors = new ArrayList<>();
    /**
     * Empty until refreshSources returns; meanwhile the pickers are empty but each editor keeps
     * its chosen ids.
     */
    private List<Playlist> playlists = List.of();
    private List<SavedView> views = List.of();

    /** An empty setup: one segment drawing from every image. */
    public SessionSetupView(LibraryService library, Consumer<SessionSpec> onStart) {
        // Ten images in random order, 60 seconds each, going straight to the next image with no
        // break.
        this(library, onStart, null, List.of(Segment.filterSegment(new Filter.All(), 10,
                OrderMode.RANDOM, 60, TickBehavior.ADVANCE_IMMEDIATELY, 0)));
    }

    /** A setup drawing from one playlist. */
    public SessionSetupView(LibraryService library, Consumer<SessionSpec> onStart, Integer playlistId) {
        // A null count means every image in the playlist, shown in playlist order.
        this(library, onStart, null, List.of(Segment.playlistSegment(playlistId, null,
                OrderMode.SEQUENTIAL, 60, TickBehavior.ADVANCE_IMMEDIATELY, 0)));
    }

    /** A preset opened for editing, filled in from its spec. */
    public SessionSetupView(LibraryService library, Consumer<SessionSpec> onStart, SessionSpec spec,
                            int presetId) {
        this(library, onStart, presetId, spec.segments());
    }

    private SessionSetupView(LibraryService library, Consumer<SessionSpec> onStart, Integer presetId,
                             List<Segment> segments) {
        // The title tells a new setup apart from a preset being edited.
        super(presetId == null ? "Practice" : "Edit preset");
        this.library = library;
        this.onStart = onStart;
        this.presetId = presetId;
        getStyleClass().add("session-setup-view");
        setSubtitle("A session runs its segments in order. Each one draws images from a filter, "
                + "a playlist or a saved view.");

        List<Node> actions = new ArrayList<>();
        actions.add(AppButton.ghost("Save as preset…", this::saveAsPreset).icon("bookmark"));
        // Save appears only for a preset being edited, while Save as preset is always offered.
        if (presetId != null) {
            actions.add(AppButton.secondary("Save", this::savePreset).icon("check"));
        }
        actions.add(AppButton.primary("Start", this::start).trailingIcon("arrow-right"));
        setActions(actions.toArray(Node[]::new));

        for (Segment segment : segments) {
            addSegment(segment);
        }
        // An empty spec still gets one default segment, so there is always an editor for Add
        // segment to copy.
        if (segments.isEmpty()) {
            addSegment(Segment.filterSegment(new Filter.All(), 10, OrderMode.RANDOM, 60,
                    TickBehavior.ADVANCE_IMMEDIATELY, 0));
        }
        // Add segment copies the last editor with build(false), which falls back to every image
        // instead of returning null; the remove button is hidden while only one editor is left, so
        // the list is never empty here.
        setScrollingBody(segmentsBox, AppButton.secondary("Add segment", () -> addSegment(
                editors.get(editors.size() - 1).build(false))).icon("plus"));
        refreshSources();
    }

    /** Reloads the playlists and saved views to choose from, keeping every choice made. */
    public void refreshSources() {
        // Both lists are read together on the database thread; on return every editor refills its
        // pickers.
        AsyncTask.runDb(() -> new Sources(library.playlists().listAll(), library.savedViews().listAll()),
                sources -> {
                    playlists = sources.playlists();
                    views = sources.views();
                    editors.forEach(SegmentEditor::showSources);
                },
                err -> Dialogs.error("Could not load playlists and views", err.getMessage()));
    }

    private void addSegment(Segment segment) {
        SegmentEditor editor = new SegmentEditor(segment);
        editors.add(editor);
        segmentsBox.getChildren().add(editor.card);
        renumber();
    }

    private void renumber() {
        for (int i = 0; i < editors.size(); i++) {
            // Titles follow position, so removing Segment 2 of 3 renames the third to Segment 2.
            editors.get(i).title.setText("Segment " + (i + 1));
            editors.get(i).remove.setVisible(editors.size() > 1);
        }
    }

    /** The spec on screen, or null after telling the user what is missing. */
    private SessionSpec spec() {
        List<Segment> segments = new ArrayList<>();
        for (SegmentEditor editor : editors) {
            // Stops at the first editor without a source; that editor has already shown its error,
            // so the callers just return.
            Segment segment = editor.build(true);
            if (segment == null) {
                return null;
            }
            segments.add(segment);
        }
        // presetId carries over, so a session started from an edited preset is still recorded as
        // that preset's use.
        return new SessionSpec(segments, presetId);
    }

    /** Starts the session, unless its sources hold no image at all. */
    private void start() {
        SessionSpec spec = spec();
        if (spec == null) {
            return;
        }
        // Resolves the whole spec only to count its images across all segments; the session
        // resolves it again when it starts.
        AsyncTask.runDb(() -> new SessionBuilder().resolve(spec, library).stream()
                        .mapToInt(r -> r.imageIds().size()).sum(),
                total -> {
                    // Only a total of zero blocks the start; an empty segment beside others with
                    // images still starts.
                    if (total == 0) {
                        Dialogs.error("No images to practice",
                                "The sources you chose hold no images. Import some, or change the "
                                        + "filter, playlist or view.");
                    } else {
                        onStart.accept(spec);
                    }
                },
                err -> Dialogs.error("Could not start the session", err.getMessage()));
    }

    private void saveAsPreset() {
        SessionSpec spec = spec();
        if (spec == null) {
            return;
        }
        // Cancelling the name prompt leaves nothing saved.
        Dialogs.prompt("Save as preset", "Preset name", "").ifPresent(name ->
                AsyncTask.runDb(() -> library.presets().create(name, spec),
                        id -> Dialogs.info("Preset saved", "\"" + name + "\" is on Home now."),
                        err -> Dialogs.error("Could not save the preset", err.getMessage())));
    }

    private void savePreset() {
        SessionSpec spec = spec();
        if (spec == null) {
            return;
        }
        // Writes over the preset this view was opened from; reachable only when presetId is set,
        // since the Save button exists only then.
        AsyncTask.runDb(() -> library.presets().update(presetId, spec),
                () -> Dialogs.info("Preset saved", "The preset now runs these segments."),
                err -> Dialogs.error("Could not save the preset", err.getMessage()));
    }

    private static <T> ComboBox<T> picker(Function<T, String> name) {
        ComboBox<T> box = new ComboBox<>();
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(T item) {
                // Null, as when nothing is chosen, shows as empty text.
                return item == null ? "" : name.apply(item);
            }

            @Override
            public T fromString(String text) {
                return null;
            }
        });
        box.setMinWidth(220);
        return box;
    }

    private static Integer number(NumberField field) {
        // Empty text reads as null, so each caller picks its own default.
        return field.getText().isEmpty() ? null : Integer.valueOf(field.getText());
    }

    private static NumberField numberField(Integer value) {
        NumberField field = new NumberField(0);
        // Null shows as an empty field, the reverse of number.
        field.setText(value == null ? "" : String.valueOf(value));
        return field;
    }

    /** The form for one segment. */
    private final class SegmentEditor {
        final Card card = new Card();
        final Label title = new Label();
        final AppButton remove;
        final SegmentedControl<SourceKind> source = new SegmentedControl<SourceKind>()
                .option(SourceKind.FILTER, "Filter")
                .option(SourceKind.PLAYLIST, "Playlist")
                .option(SourceKind.VIEW, "Saved view");
        final FilterBar filterBar = new FilterBar(library, false);
        final ComboBox<Playlist> playlist = picker(Playlist::name);
        final ComboBox<SavedView> view = picker(SavedView::name);
        final NumberField count;
        final SegmentedControl<OrderMode> order = new SegmentedControl<OrderMode>()
                .option(OrderMode.RANDOM, "Random").option(OrderMode.SEQUENTIAL, "In order");
        final NumberField seconds;
        final SegmentedControl<TickBehavior> tick = new SegmentedControl<TickBehavior>()
                .option(TickBehavior.ADVANCE_IMMEDIATELY, "Next image")
                .option(TickBehavior.BREAK, "A break")
                .option(TickBehavior.WAIT_FOR_CLICK, "Wait for a click");
        final NumberField breakSeconds;
        final CheckBox memory = new CheckBox("Memory mode: show, then hide the image");
        final NumberField memoryShow;
        final NumberField memoryHide;
        final CheckBox ramp = new CheckBox("Ramp the time to");
        final NumberField rampTo;
        /** The choices to make once the lists arrive, and to keep across refreshes. */
        Integer playlistId;
        Integer viewId;

        SegmentEditor(Segment segment) {
            // The ids are taken from the segment before the pickers have lists to select from.
            playlistId = segment.playlistId();
            viewId = segment.viewId();
            source.setValue(segment.sourceKind());
            filterBar.setOpenByDefault(true);
            filterBar.loadFilter(segment.filter() == null ? new Filter.All() : segment.filter());
            // Only a non-null choice updates the id, so a picker cleared while its items change
            // keeps the earlier choice.
            playlist.valueProperty().addListener((o, was, now) -> {
                if (now != null) playlistId = now.id();
            });
            view.valueProperty().addListener((o, was, now) -> {
                if (now != null) viewId = now.id();
            });
            count = numberField(segment.itemCount());
            count.setPromptText("All");
            order.setValue(segment.orderMode());
            seconds = numberField(segment.secondsPerImage());
            tick.setValue(segment.tickBehavior());
            breakSeconds = numberField(segment.breakSeconds());
            memory.setSelected(segment.isMemoryMode());
            // Outside memory mode the fields start at 10 s shown and 30 s hidden, so ticking the
            // box begins from those values.
            memoryShow = numberField(segment.isMemoryMode() ? segment.memoryShowSeconds() : 10);
            memoryHide = numberField(segment.isMemoryMode()
                    ? Objects.requireNonNullElse(segment.memoryHideSeconds(), 30) : 30);
            ramp.setSelected(segment.rampToSeconds() != null);
            // The ramp target starts at 30 seconds when the segment has none.
            rampTo = numberField(segment.rampToSeconds() == null ? 30 : segment.rampToSeconds());

            FormRow filterRow = new FormRow("Images matching", filterBar);
            FormRow playlistRow = new FormRow("Playlist", playlist);
            FormRow viewRow = new FormRow("Saved view", view);
            FormRow breakRow = new FormRow("Break", breakSeconds, new Label("seconds"));
            // Shows only the row for the chosen source, and the break row only when a break
            // follows each image; run once now and on each change.
            Runnable sync = () -> {
                filterRow.setShown(source.getValue() == SourceKind.FILTER);
                playlistRow.setShown(source.getValue() == SourceKind.PLAYLIST);
                viewRow.setShown(source.getValue() == SourceKind.VIEW);
                breakRow.setShown(tick.getValue() == TickBehavior.BREAK);
            };
            source.onChange(v -> sync.run());
            tick.onChange(v -> sync.run());
            sync.run();

            // Removes this editor and its card together, then renumbers, which also hides remove
            // when one segment is left.
            remove = AppButton.icon("close", "Remove this segment", () -> {
                editors.remove(this);
                segmentsBox.getChildren().remove(card);
                renumber();
            });
            title.getStyleClass().add("card-title");
            card.add(new HBox(8, title, new Spacer(), remove),
                    new FormRow("Draw from", source), filterRow, playlistRow, viewRow,
                    new FormRow("Images", count, new Label("empty for all"), order),
                    new FormRow("Seconds per image", seconds, new Label("0 for untimed")),
                    new FormRow("When the time is up", tick), breakRow,
                    new FormRow("Memory", memory, memoryShow, new Label("s shown,"), memoryHide,
                            new Label("s hidden")),
                    new FormRow("Ramp", ramp, rampTo, new Label("seconds by the last image")));
            // Fills the pickers from whatever lists are loaded so far, which may still be empty.
            showSources();
        }

        /** Lists the current playlists and views, re-selecting the ones chosen. */
        void showSources() {
            // Copied first and restored after, so the ids stay as chosen whatever the listeners
            // see while items and values change; an id missing from the new lists is kept for a
            // later refresh.
            Integer keepPlaylist = playlistId;
            Integer keepView = viewId;
            playlist.getItems().setAll(playlists);
            view.getItems().setAll(views);
            playlist.setValue(playlists.stream().filter(p -> Objects.equals(p.id(), keepPlaylist))
                    .findFirst().orElse(null));
            view.setValue(views.stream().filter(v -> Objects.equals(v.id(), keepView))
                    .findFirst().orElse(null));
            playlistId = keepPlaylist;
            viewId = keepView;
        }

        /**
         * The segment this form describes. With {@code check}, a source that isn't chosen is
         * reported and null returned.
         */
        Segment build(boolean check) {
            Integer countValue = number(count);
            OrderMode orderValue = order.getValue();
            // Empty seconds and break read as 0, while an empty count stays null, meaning all
            // images.
            int secondsValue = Objects.requireNonNullElse(number(seconds), 0);
            int breakValue = Objects.requireNonNullElse(number(breakSeconds), 0);
            Segment segment = switch (source.getValue()) {
                case FILTER -> Segment.filterSegment(filterBar.buildFilter(), countValue, orderValue,
                        secondsValue, tick.getValue(), breakValue);
                // Playlist and view sources need a picked item; without one the segment is null.
                case PLAYLIST -> playlist.getValue() == null ? null : Segment.playlistSegment(
                        playlist.getValue().id(), countValue, orderValue, secondsValue,
                        tick.getValue(), breakValue);
                case VIEW -> view.getValue() == null ? null : Segment.viewSegment(view.getValue().id(),
                        countValue, orderValue, secondsValue, tick.getValue(), breakValue);
            };
            if (segment == null) {
                if (check) {
                    // A filter source always builds, so a null segment here means a missing
                    // playlist or saved view.
                    Dialogs.error("Choose a source", title.getText() + " has no "
                            + (source.getValue() == SourceKind.PLAYLIST ? "playlist" : "saved view")
                            + " chosen.");
                    return null;
                }
                // A new segment copies this one's settings and starts from every image.
                segment = Segment.filterSegment(new Filter.All(), countValue, orderValue,
                        secondsValue, tick.getValue(), breakValue);
            }
            // Memory mode needs both lengths, or the engine has nothing to hide for.
            if (memory.isSelected()) {
                // An empty length reads as 0.
                segment = segment.withMemoryMode(Objects.requireNonNullElse(number(memoryShow), 0),
                        Objects.requireNonNullElse(number(memoryHide), 0));
            }
            // The ramp target passes as read, which is null when its field is empty.
            return ramp.isSelected() ? segment.withRampToSeconds(number(rampTo)) : segment;
        }
    }

    /** The lists a segment chooses from, read off the FX thread. */
    private record Sources(List<Playlist> playlists, List<SavedView> views) {}
}
