package com.callera.ui.imports;

import com.callera.library.LibraryService;
import com.callera.model.DuplicateAction;
import com.callera.model.ImageRecord;
import com.callera.model.ImportCandidate;
import com.callera.ui.common.Dialogs;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Asks what to do when a file is already in the library. */
final class DuplicateDialog {

    /** What the user agreed to; {@code applyToRest} covers every remaining duplicate. */
    record Choice(DuplicateAction action, boolean applyToRest) {}

    /**
     * The button data decides where each button sits in the platform's button order. These
     * constants are shared across calls, and the answer is told apart by identity.
     */
    private static final ButtonType UPDATE = new ButtonType("Update", ButtonBar.ButtonData.YES);
    private static final ButtonType OVERWRITE = new ButtonType("Overwrite", ButtonBar.ButtonData.OTHER);
    private static final ButtonType SKIP = new ButtonType("Skip", ButtonBar.ButtonData.NO);

    private DuplicateDialog() {}

    /** Empty when the user cancels. */
    static Optional<Choice> ask(LibraryService library, ImportCandidate candidate,
                                ImageRecord existing, int remaining) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Already in library");
        // Cancel is part of the set because a JavaFX dialog can only be closed from the window
        // frame when it has a cancel button.
        dialog.getDialogPane().getButtonTypes().addAll(UPDATE, OVERWRITE, SKIP, ButtonType.CANCEL);

        ImageView thumb = new ImageView(library.thumbnails().load(library.ref(), existing));
        thumb.setFitWidth(96);
        thumb.setFitHeight(96);
        thumb.setPreserveRatio(true);

        String where = existing.isDeleted() ? " (in the recycle bin; importing restores it)" : "";
        // The stored name is only mentioned when it differs from the incoming file's name.
        String sameAs = candidate.fileName().equals(existing.originalName())
                ? "" : " as \"" + existing.originalName() + "\"";
        Label message = new Label("\"" + candidate.fileName() + "\" is already in the library"
                + sameAs + where + ".");
        message.setWrapText(true);
        message.getStyleClass().add("section-title");

        Label explain = new Label("Update: add this batch's tags.\n"
                + "Overwrite: replace its tags and filename.\n"
                + "Skip: leave it as is.");
        explain.getStyleClass().add("muted-label");
        explain.setWrapText(true);

        VBox text = new VBox(10, message, explain);
        text.setPrefWidth(500);
        HBox body = new HBox(18, thumb, text);
        body.setAlignment(Pos.TOP_LEFT);

        VBox content = new VBox(16, body);
        // The checkbox is always created so the answer can read it. With nothing remaining it is
        // never shown and stays unselected, so applyToRest is false.
        CheckBox applyToRest = new CheckBox("Apply to the other " + remaining);
        if (remaining > 0) content.getChildren().add(applyToRest);
        dialog.getDialogPane().setContent(content);

        Dialogs.prepare(dialog);
        Optional<ButtonType> result = dialog.showAndWait();
        // Closing the window and pressing Cancel both count as cancelling.
        if (result.isEmpty() || result.get() == ButtonType.CANCEL) return Optional.empty();
        // Any other button, which can only be UPDATE, maps to UPDATE.
        DuplicateAction action = result.get() == OVERWRITE ? DuplicateAction.OVERWRITE
                : result.get() == SKIP ? DuplicateAction.SKIP : DuplicateAction.UPDATE;
        return Optional.of(new Choice(action, applyToRest.isSelected()));
    }
}
