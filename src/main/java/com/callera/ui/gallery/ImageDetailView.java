/*
 * Shows one image from a browsing list inside a BorderPane. The center stacks the ImageViewer
 * under a fading hint label, the top is a Toolbar for navigation, favorite, tags, delete, hiding
 * and full screen, and the right is a scrolling sidebar with metadata, tag chips and editable
 * credit and notes. open copies the list and calls render, which reloads pixels and text fields
 * only when the shown hash changes. Favorite, tag and detail edits write through LibraryService,
 * replace the cached record in the list and run onLibraryChanged. A key filter on whichever scene
 * holds the view routes Esc, F11 and Shortcuts actions.
 */
package com.callera.ui.gallery;

import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.Tag;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.ImageLoader;
import com.callera.ui.common.Motion;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.common.Sounds;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.ImageViewer;
import com.callera.ui.components.Toolbar;
import com.callera.ui.tags.TagChip;
import com.callera.ui.tags.TagPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.SequentialTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Full-window study view for one image.
 *
 * <p>Images open {@linkplain ImageViewer#fit() fit}. All interactive surfaces
 * hide together for a clean view ({@link #controlsHidden}), the window can
 * take the whole screen ({@link #fullScreenButton}), and the shortcut map lives
 * in {@link Shortcuts}.
 */
public class ImageDetailView extends BorderPane {

    /**
     * onClose runs at the end of the zoom-out in close, or straight after a delete;
     * onLibraryChanged runs after every write to the library so other views can refresh.
     */
    private final LibraryService library;
    private final Runnable onClose;
    private final Runnable onLibraryChanged;

    /**
     * A private copy of the list given to open, null until the first open; records in it are
     * replaced in place after each write, and index points into it.
     */
    private List<ImageRecord> context;
    private int index;
    /**
     * Hash of the image whose pixels and credit/notes are loaded; render compares against it to
     * skip reloading, and the async load callback compares against it to drop stale results.
     */
    private String shownHash;

    private final ImageViewer viewer = new ImageViewer();
    private final Label nameLabel = new Label();
    private final GridPane metaGrid = new GridPane();
    private final ToggleButton favoriteButton = AppButton.small(AppButton.favoriteToggle(AppButton.Variant.GHOST));
    private final FlowPane tagsPane = new FlowPane(8, 8);
    private final Label positionLabel = new Label();
    private final TextField creditField = new TextField();
    private final TextArea notesArea = new TextArea();
    /** In-window full screen — a switch that reads as on/off ({@link AppButton#toggle}). */
    private final ToggleButton fullScreenButton = AppButton.withIcon(
            AppButton.toggle(null, AppButton.Variant.GHOST), "fullscreen");
    /** The brief hint over the image, shared by every way of hiding and by favoriting. */
    private final Label controlsHint = new Label();
    /**
     * The last hint sequence, kept so a new hint can stop it before starting its own fade.
     */
    private Animation hintAnimation;
    /** When true, every interactive surface collapses and the image uses the whole window. */
    private final BooleanProperty controlsHidden = new SimpleBooleanProperty(false);

    /**
     * Held in a field so the same instance can be removed from the old window when the view moves
     * to another scene.
     */
    private final ChangeListener<Boolean> fullScreenListener =
            (o, was, on) -> syncFullScreenButton(on);

    /**
     * A window-level listener, not a node {@code KeyPressed} handler: node
     * handlers sit behind the key bindings of whatever is focused — clicking
     * the tag or favorite button hands focus to it, after which a node
     * handler here never sees a keystroke. A filter on the scene always does.
     */
    private final EventHandler<KeyEvent> keyFilter = e -> handleKey(e);

    public ImageDetailView(LibraryService library, Runnable onClose, Runnable onLibraryChanged) {
        this.library = library;
        this.onClose = onClose;
        this.onLibraryChanged = onLibraryChanged;
        getStyleClass().add("image-detail-view");

        // 24 matches the inset restored by the controlsHidden listener when controls come back.
        viewer.setInset(24);
        // The "press Z" hint floats over the image, not over the window, so it
        // stays centered in whatever the center region becomes.
        controlsHint.getStyleClass().add("stage-pill");
        controlsHint.setMouseTransparent(true);
        controlsHint.setOpacity(0);
        StackPane stage = new StackPane(viewer, controlsHint);
        // A zero minimum lets the center shrink below the image's preferred size, so the
        // fixed-width sidebar and the toolbar keep their room.
        stage.setMinSize(0, 0);

        StackPane.setAlignment(controlsHint, Pos.BOTTOM_CENTER);
        StackPane.setMargin(controlsHint, new Insets(24));
        setCenter(stage);

        // --- Top toolbar ---------------------------------------------------

        favoriteButton.setOnAction(e -> toggleFavorite());
        positionLabel.getStyleClass().add("muted-label");

        // Previous and next sit in the middle; the viewer's own tools may
        // overflow, and back, favorite, tags and delete collapse when narrow.
        List<Node> viewerTools = viewer.toolButtons();
        AppButton backButton = AppButton.icon("arrow-left", "Back to the grid (Esc)", this::close);
        AppButton tagsButton = AppButton.icon("tag", Shortcuts.hint(Shortcuts.Action.TAG), this::editTags);
        AppButton deleteButton = AppButton.icon("trash", "Move to the recycle bin", this::delete);
        deleteButton.getStyleClass().add("btn-ghost-danger");

        Toolbar topBar = new Toolbar()
                .left(backButton)
                .center(
                        AppButton.icon("chevron-left", "Previous (←)", () -> move(-1)),
                        positionLabel,
                        AppButton.icon("chevron-right", "Next (→)", () -> move(1)))
                .right(viewerTools.toArray(Node[]::new))
                .right(Toolbar.divider(), favoriteButton, tagsButton, Toolbar.divider(),
                        deleteButton, Toolbar.divider(),
                        AppButton.icon("eye-off", "Hide controls (Z)",
                                () -> controlsHidden.set(true)),
                        fullScreenButton)
                .collapsible(backButton, favoriteButton, tagsButton, deleteButton)
                .overflowable(viewerTools);
        setTop(topBar);
        fullScreenButton.getStyleClass().add("btn-icon");
        // The button only drives the window; the window's fullScreenProperty listener then calls
        // syncFullScreenButton, so icon and tooltip also follow when full screen ends some other
        // way.
        fullScreenButton.setOnAction(e -> setFullScreen(fullScreenButton.isSelected()));
        // Sets the starting icon and tooltip before any window is known.
        syncFullScreenButton(false);

        // --- Sidebar -------------------------------------------------------

        nameLabel.getStyleClass().add("detail-name");
        nameLabel.setWrapText(true);

        metaGrid.setHgap(16);
        ColumnConstraints keyColumn = new ColumnConstraints();
        // The key column never shrinks below its text, while the value column takes the remaining
        // width and may shrink to zero so long values wrap instead of widening the sidebar.
        keyColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints valueColumn = new ColumnConstraints();
        valueColumn.setHgrow(Priority.ALWAYS);
        valueColumn.setMinWidth(0);
        metaGrid.getColumnConstraints().addAll(keyColumn, valueColumn);
        metaGrid.setVgap(8);

        Label tagsHeading = new Label("Tags");
        tagsHeading.getStyleClass().add("section-title");

        creditField.setPromptText("Photographer, site, or link");
        // Enter saves the credit; the focus listeners below save either field when it loses focus.
        creditField.setOnAction(e -> saveDetails());
        notesArea.setPromptText("Model names, anything else");
        notesArea.setWrapText(true);
        notesArea.setPrefRowCount(4);
        creditField.focusedProperty().addListener((o, was, now) -> { if (!now) saveDetails(); });
        notesArea.focusedProperty().addListener((o, was, now) -> { if (!now) saveDetails(); });

        VBox details = new VBox(8, fieldLabel("Credit"), creditField,
                fieldLabel("Notes"), notesArea);
        // Child 2 is the "Notes" heading, which gets extra space above it to separate it from the
        // credit field.
        VBox.setMargin(details.getChildren().get(2), new Insets(8, 0, 0, 0));

        VBox sidebar = new VBox(20, nameLabel, metaGrid, tagsHeading, tagsPane, details);
        // Section titles ride close to their content.
        VBox.setMargin(tagsHeading, new Insets(8, 0, -8, 0));
        VBox.setMargin(details, new Insets(8, 0, 0, 0));
        sidebar.getStyleClass().add("detail-sidebar");
        sidebar.setPadding(new Insets(28));
        sidebar.setPrefWidth(340);
        sidebar.setMinWidth(340);
        // Equal min, pref and max pin the sidebar at 340; inside the 28-pixel padding on each side
        // 284 pixels remain, so tags wrap at 280.
        sidebar.setMaxWidth(340);
        tagsPane.setPrefWrapLength(280);
        // Scrolls as one: name, meta, tags and credit.
        ScrollPane sidebarScroll = new ScrollPane(sidebar);
        sidebarScroll.setFitToWidth(true);
        sidebarScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sidebarScroll.getStyleClass().add("page-scroll");
        // Binding the minimum height to the viewport makes the sidebar's background fill the
        // scroll pane even when its content is short.
        sidebar.minHeightProperty().bind(sidebarScroll.heightProperty());
        setRight(sidebarScroll);

        // Hiding is three statements: the toolbar, the sidebar and the inset
        // around the image.
        controlsHidden.addListener((o, was, hidden) -> {
            // Setting a BorderPane region to null removes it, so the viewer takes the freed space.
            setTop(hidden ? null : topBar);
            setRight(hidden ? null : sidebarScroll);
            viewer.setInset(hidden ? 0 : 24);
            // The hint appears only when hiding, telling how to get the controls back.
            if (hidden) showHint("Press Z to show controls");
        });

        // Shortcuts and full-screen tracking follow whichever window shows the view.
        sceneProperty().addListener((o, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
                if (oldScene.getWindow() instanceof Stage window) {
                    window.fullScreenProperty().removeListener(fullScreenListener);
                    // A window the view leaves is taken out of full screen, so study mode does not
                    // outlive the view.
                    window.setFullScreen(false);
                }
            }
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
                if (newScene.getWindow() instanceof Stage window) {
                    // The listener keeps the button in step with the window from now on.
                    window.fullScreenProperty().addListener(fullScreenListener);
                    // Entering a window already in full screen must show that on the button.
                    syncFullScreenButton(window.isFullScreen());
                }
            }
        });

        // Lets requestFocus in open and in the Esc handling move focus onto the pane itself.
        setFocusTraversable(true);
    }

    private void handleKey(KeyEvent e) {
        // Typing in a text field is not a shortcut — except Esc, which always
        // means "leave": hand focus to the pane, where the same key closes the
        // viewer.
        if (!isVisible()) {
            // The filter stays on the scene while the view is hidden, so keys must be ignored
            // then.
            return;
        }
        if (e.getTarget() instanceof TextInputControl) {
            if (e.getCode() == KeyCode.ESCAPE) {
                // Moving focus off the field triggers its focus listener, which saves credit and
                // notes.
                requestFocus();
                e.consume();
            }
            return;
        }
        if (e.getCode() == KeyCode.ESCAPE) {
            // An open panel closes first. Only with nothing open does Esc step
            // further: show hidden controls, then leave full screen, then leave
            // the viewer.
            if (!viewer.closePanel()) {
                if (controlsHidden.get()) {
                    controlsHidden.set(false);
                } else if (isFullScreen()) {
                    setFullScreen(false);
                } else {
                    close();
                }
            }
            e.consume();
            return;
        }
        if (e.getCode() == KeyCode.F11) {
            setFullScreen(!isFullScreen());
            e.consume();
            return;
        }
        // match returns null for keys with no viewer binding; the event is then left unconsumed
        // for other handlers.
        Shortcuts.Action action = Shortcuts.match(e, Shortcuts.Scope.VIEWER);
        if (action == null) {
            return;
        }
        // Favorite and adjust sound for themselves; every other handled
        // shortcut gets the key sound.
        switch (action) {
            case PREVIOUS -> move(-1);
            case NEXT -> move(1);
            case HIDE_CONTROLS -> controlsHidden.set(!controlsHidden.get());
            case FAVORITE -> toggleFavorite();
            case TAG -> editTags();
            default -> {
                // An action the viewer does not handle returns without a sound and without
                // consuming, so the key keeps travelling.
                if (!viewer.handle(action)) {
                    return;
                }
            }
        }
        if (action != Shortcuts.Action.FAVORITE && action != Shortcuts.Action.ADJUST) {
            Sounds.playUnlessSuperseded(Sounds.Sound.KEY);
        }
        e.consume();
    }

    /** Open the viewer on {@code context[startIndex]}, browsing within {@code context}. */
    public void open(List<ImageRecord> context, int startIndex) {
        // Copying keeps the context.set replacements off the caller's list; an out-of-range
        // startIndex makes render throw from List.get.
        this.context = new ArrayList<>(context);
        this.index = startIndex;
        // Clearing the hash forces render to reload pixels and text fields even when reopening the
        // image shown last time.
        this.shownHash = null;
        render();
        Motion.zoomIn(this, 0.97, 200);
        Sounds.play(Sounds.Sound.OPEN);
        requestFocus();
    }

    private void close() {
        // Saving comes first, while context and index still point at the image being left.
        saveDetails();
        leaveStudyMode();
        Sounds.play(Sounds.Sound.CLOSE);
        Motion.zoomOut(this, 0.97, 150, onClose);
    }

    /**
     * Leave full screen and bring every control back. Called whenever the
     * viewer stops being the thing on screen.
     */
    private void leaveStudyMode() {
        setFullScreen(false);
        controlsHidden.set(false);
    }

    private boolean isFullScreen() {
        // False when the view is in no scene or its window is not a Stage.
        return getScene() != null && getScene().getWindow() instanceof Stage stage && stage.isFullScreen();
    }

    private void setFullScreen(boolean on) {
        if (getScene() != null && getScene().getWindow() instanceof Stage stage) {
            stage.setFullScreen(on);
        }
    }

    /** Points the toggle at its current state — event-driven, since full screen can end outside our keys. */
    private void syncFullScreenButton(boolean on) {
        fullScreenButton.setSelected(on);
        AppButton.withIcon(fullScreenButton, on ? "fullscreen-exit" : "fullscreen");
        fullScreenButton.setTooltip(new Tooltip(on ? "Leave full screen (F11)" : "Full screen (F11)"));
    }

    /** A short hint over the image that flares and fades. */
    private void showHint(String text) {
        if (hintAnimation != null) {
            // Stopping the running sequence keeps two fades from fighting over the label's
            // opacity.
            hintAnimation.stop();
        }
        controlsHint.setText(text);
        // Timeline: 200 ms fade in, a 2 s hold as the delay of the fade out, then 600 ms down to
        // zero, about 2.8 s in all.
        FadeTransition in = new FadeTransition(Duration.millis(200), controlsHint);
        in.setToValue(1);
        FadeTransition out = new FadeTransition(Duration.millis(600), controlsHint);
        out.setDelay(Duration.seconds(2));
        out.setToValue(0);
        hintAnimation = new SequentialTransition(in, out);
        hintAnimation.play();
    }

    private void move(int delta) {
        int newIndex = index + delta;
        // No wraparound: at index 0 a delta of -1 gives -1 and nothing happens, and the same at
        // the last image going forward.
        if (newIndex < 0 || newIndex >= context.size()) {
            return;
        }
        // Must run before index changes, since saveDetails writes to the record at the current
        // index.
        saveDetails();
        index = newIndex;
        render();
    }

    // --- Rendering ---------------------------------------------------------

    private void render() {
        ImageRecord record = context.get(index);

        // With the same hash only labels, chips and favorite state refresh, so tag or favorite
        // edits keep the zoom, the pixels and any text being typed.
        if (!record.hash().equals(shownHash)) {
            shownHash = record.hash();
            creditField.setText(record.credit() == null ? "" : record.credit());
            notesArea.setText(record.notes() == null ? "" : record.notes());
            // The previous picture is cleared and the fit reset before the asynchronous load
            // starts.
            viewer.setImage(null);
            viewer.fit();
            ImageLoader.load(library.ref().imagePath(record.hash(), record.ext()),
                    0, 0, image -> {
                        // After fast paging an earlier load can finish late; the hash check keeps
                        // it from replacing the current image.
                        if (record.hash().equals(shownHash)) {
                            viewer.setImage(image);
                        }
                    });
        }

        nameLabel.setText(record.originalName());

        metaGrid.getChildren().clear();
        // For example "1920 × 1080  ·  2.3 MB".
        addMeta(0, "Size", record.width() + " × " + record.height() + "  ·  " + humanSize(record.byteSize()));
        addMeta(1, "Imported", formatDate(record.importedAt()));
        addMeta(2, "Last seen", record.lastSeenAt() != null
                ? formatDate(record.lastSeenAt()) : "Never practiced");
        // 1 gives "1 time"; every other count, including 0, gives "times".
        addMeta(3, "Practiced", record.seenCount() + (record.seenCount() == 1 ? " time" : " times"));

        favoriteButton.setSelected(record.favorite());
        positionLabel.setText((index + 1) + " / " + context.size());

        tagsPane.getChildren().clear();
        // Tag ids with no matching tag are skipped, so no chip is shown for them.
        for (int tagId : record.tagIds()) {
            library.tags().get(tagId).ifPresent(tag ->
                    tagsPane.getChildren().add(
                            new TagChip(library.tags().fullPath(tag.id()), () -> removeTag(record, tag))
                                    .styled(tag)));
        }
        // Also shows when every tag id failed to resolve.
        if (tagsPane.getChildren().isEmpty()) {
            Label none = new Label("No tags yet");
            none.getStyleClass().add("hint-label");
            tagsPane.getChildren().add(none);
        }
    }

    private static Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("section-title");
        return label;
    }

    /** Write the credit/notes fields back, if either changed. */
    private void saveDetails() {
        // Before the first open there is no record, and nothing to save.
        if (context == null) {
            return;
        }
        ImageRecord record = context.get(index);
        // Both sides are compared after stripping, with a null stored value read as empty; a null
        // credit and a field holding only spaces count as unchanged and write nothing.
        String credit = creditField.getText().strip();
        String notes = notesArea.getText().strip();
        if (credit.equals(record.credit() == null ? "" : record.credit())
                && notes.equals(record.notes() == null ? "" : record.notes())) {
            return;
        }
        library.images().setDetails(record.id(), credit, notes);
        // Reloading the record makes the next comparison use the stored values; if the lookup
        // finds nothing the old record stays in the list.
        library.images().findById(record.id()).ifPresent(updated -> context.set(index, updated));
        onLibraryChanged.run();
    }

    private void addMeta(int row, String key, String value) {
        Label keyLabel = new Label(key);
        keyLabel.getStyleClass().add("meta-key");
        keyLabel.setMinWidth(Region.USE_PREF_SIZE);
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("meta-value");
        valueLabel.setWrapText(true);
        metaGrid.addRow(row, keyLabel, valueLabel);
    }

    // --- Actions -----------------------------------------------------------

    private void toggleFavorite() {
        ImageRecord record = context.get(index);
        boolean newValue = !record.favorite();
        // The local record is updated with withFavorite instead of being reloaded from the
        // library.
        library.images().setFavorite(record.id(), newValue);
        context.set(index, record.withFavorite(newValue));
        favoriteButton.setSelected(newValue);
        Sounds.play(newValue
                ? Sounds.Sound.FAVORITE
                : Sounds.Sound.UNFAVORITE);
        showHint(newValue ? "Favorited" : "Removed from favorites");
        onLibraryChanged.run();
    }

    private void editTags() {
        ImageRecord record = context.get(index);
        // The picker starts from a copy of the current ids; for before {1, 2} and after {2, 3} the
        // diff adds {3} and removes {1}. An empty result from the picker writes nothing.
        Set<Integer> before = new HashSet<>(record.tagIds());
        TagPicker.pickMany(library, before).ifPresent(after -> {
            Set<Integer> toAdd = new HashSet<>(after);
            toAdd.removeAll(before);
            Set<Integer> toRemove = new HashSet<>(before);
            toRemove.removeAll(after);
            if (!toAdd.isEmpty()) {
                library.images().addTags(record.id(), toAdd);
            }
            for (int tagId : toRemove) {
                library.images().removeTag(record.id(), tagId);
            }
            // Reloads the record so render shows the new chips.
            refreshCurrent();
            onLibraryChanged.run();
        });
    }

    /**
     * The record is the one captured when the chip was built; only its id is used.
     */
    private void removeTag(ImageRecord record, Tag tag) {
        library.images().removeTag(record.id(), tag.id());
        refreshCurrent();
        onLibraryChanged.run();
    }

    private void refreshCurrent() {
        // If the image is no longer found, render runs with the cached record.
        library.images().findById(context.get(index).id())
                .ifPresent(updated -> context.set(index, updated));
        render();
    }

    /** Moves this image to the recycle bin, then closes back to the grid. */
    private void delete() {
        // A declined confirmation, or a failure reported by tryRun, leaves the view open on the
        // same image.
        if (!Dialogs.confirmDanger("Delete image", "Move this image to the recycle bin?", "Delete")) {
            return;
        }
        ImageRecord record = context.get(index);
        if (!Dialogs.tryRun(() -> GalleryActions.softDeleteToRecycle(library, record), "Could not delete image")) {
            return;
        }
        Sounds.play(Sounds.Sound.DELETE);
        onLibraryChanged.run();
        // Closes at once, without the zoom-out animation used by close.
        leaveStudyMode();
        onClose.run();
    }

    // --- Formatting --------------------------------------------------------

    private static String humanSize(long bytes) {
        // Base 1024: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB"; String.format
        // uses the default locale for the decimal mark.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    private static String formatDate(long epochMillis) {
        // Formats in the default time zone; a new formatter is made on every call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(new Date(epochMillis));
    }
}
