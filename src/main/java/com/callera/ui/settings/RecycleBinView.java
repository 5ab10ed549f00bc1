/*
 * Lists the soft-deleted images, each row showing a thumbnail, a name, the deletion time, and
 * buttons to restore it or remove it for good, with Empty bin removing them all. refresh loads the
 * deleted list and passes it to render, which rebuilds every row. Restore, delete and empty bin
 * each run their change through Dialogs.tryRun and then call refresh, and showing the page calls
 * refresh too, so the list follows changes made elsewhere.
 */
package com.callera.ui.settings;

import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.common.Sounds;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.EmptyState;
import com.callera.ui.components.Page;
import com.callera.ui.gallery.GalleryActions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Lists soft-deleted images so they can be restored or permanently removed.
 */
public class RecycleBinView extends Page implements Refreshable {

    /**
     * A 24-hour, minute-precision date and time in the machine's time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    private final LibraryService library;
    private final AppButton emptyBinButton = AppButton.danger("Empty bin", this::emptyBin).icon("trash");
    private final VBox listBox;

    public RecycleBinView(LibraryService library) {
        super("Recycle bin");
        this.library = library;
        getStyleClass().add("settings-view");

        setActions(emptyBinButton);
        // The scrolling body's box holds one card per deleted image, or the empty state.
        listBox = setScrollingBody();
        listBox.setSpacing(10);

        refresh();
    }

    @Override
    public void onShown() {
        // Reloads on every showing, so images deleted in other views appear here.
        refresh();
    }

    private void refresh() {
        AsyncTask.runDb(() -> library.images().listDeleted(), this::render,
                err -> Dialogs.error("Could not load recycle bin", err.getMessage()));
    }

    private void render(List<ImageRecord> deleted) {
        setSubtitle(deleted.size() + (deleted.size() == 1 ? " deleted image" : " deleted images"));
        // Nothing to empty, so the button is disabled.
        emptyBinButton.setDisable(deleted.isEmpty());
        listBox.getChildren().clear();
        for (ImageRecord record : deleted) listBox.getChildren().add(buildRow(record));
        // Added after the (empty) row loop, so the placeholder is the box's only child.
        if (deleted.isEmpty()) {
            listBox.getChildren().add(
                    new EmptyState("Recycle bin is empty", "Deleted images wait here until restored."));
        }
    }

    private Card buildRow(ImageRecord record) {
        ImageView thumb = new ImageView();
        thumb.setFitWidth(72);
        thumb.setFitHeight(72);
        thumb.setPreserveRatio(true);
        Image image = library.thumbnails().load(library.ref(), record);
        // Without a thumbnail the view stays empty and the row is shown with no picture.
        if (image != null) {
            thumb.setImage(image);
        }

        // Records without an original name are shown by their hash.
        Label name = new Label(record.originalName() != null ? record.originalName() : record.hash());
        // A null deletion time leaves the label as just "Deleted ".
        String deletedAt = record.deletedAt() == null ? ""
                : DATE_FORMAT.format(Instant.ofEpochMilli(record.deletedAt()));
        Label deletedLabel = new Label("Deleted " + deletedAt);
        deletedLabel.getStyleClass().add("hint-label");

        VBox info = new VBox(4, name, deletedLabel);

        HBox row = new HBox(16, thumb, info,
                AppButton.icon("restart", "Restore to the library", () -> restore(record)),
                dangerIcon(AppButton.icon("trash", "Delete permanently (can't be undone)",
                        () -> permanentlyDelete(record))));
        row.setAlignment(Pos.CENTER_LEFT);
        // The info column takes the spare width, which pushes both buttons to the row's right end.
        HBox.setHgrow(info, Priority.ALWAYS);

        Card card = new Card().add(row);
        card.setPadding(new Insets(12, 16, 12, 12));
        return card;
    }

    private void restore(ImageRecord record) {
        // On failure it returns before the sound and the refresh, so the list is left as it was.
        if (!Dialogs.tryRun(() -> GalleryActions.restoreFromRecycle(library, record),
                "Could not restore image")) {
            return;
        }
        Sounds.play(Sounds.Sound.RESTORE);
        refresh();
    }

    private void permanentlyDelete(ImageRecord record) {
        String displayName = record.originalName() != null ? record.originalName() : record.hash();
        // Declining the confirmation leaves the image in the bin.
        if (!Dialogs.confirmDanger("Delete permanently",
                "Permanently delete \"" + displayName + "\"? This can't be undone.", "Delete")) {
            return;
        }
        if (!Dialogs.tryRun(() -> GalleryActions.permanentlyDelete(library, record),
                "Could not delete image")) {
            return;
        }
        Sounds.play(Sounds.Sound.DELETE);
        refresh();
    }

    private void emptyBin() {
        if (!Dialogs.confirmDanger("Empty recycle bin",
                "Permanently delete everything? This can't be undone.", "Empty bin")) {
            return;
        }
        // Fetches the list again instead of using the rendered rows, so images deleted since the
        // last render are included.
        for (ImageRecord record : library.images().listDeleted()) {
            if (!Dialogs.tryRun(() -> GalleryActions.permanentlyDelete(library, record),
                    "Could not empty the recycle bin")) {
                break;  // report the failure once, not once per image
            }
        }
        Sounds.play(Sounds.Sound.DELETE);
        refresh();
    }

    /**
     * Adds the danger style and returns the same button, so it can wrap a button inline.
     */
    private static AppButton dangerIcon(AppButton button) {
        button.getStyleClass().add("btn-ghost-danger");
        return button;
    }
}
