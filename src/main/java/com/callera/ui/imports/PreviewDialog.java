/*
 * Shows the staged import files one at a time in a resizable dialog, with a toolbar above the
 * image holding previous/next buttons, the viewer's own tools and a tag button. The static show
 * method builds the dialog, sizes it against its owner window if there is one, renders the start
 * file and blocks until the dialog is closed. Toolbar buttons and the key filter both go through
 * move and editTags. Each move changes index and calls render, which retitles the dialog, updates
 * the "n of m" label, reports the file to onShown and starts loading the image from its source
 * path.
 */
package com.callera.ui.imports;

import com.callera.model.ImportCandidate;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.ImageLoader;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.ImageViewer;
import com.callera.ui.components.Toolbar;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

/**
 * A resizable window stepping through the staged files one by one, loading
 * each straight from its source path.
 */
final class PreviewDialog {

    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final ImageViewer viewer = new ImageViewer();
    private final Label positionLabel = new Label();

    private final List<ImportCandidate> files;
    private final Consumer<ImportCandidate> onShown;
    private final Consumer<ImportCandidate> editTags;
    /**
     * Position of the shown file in files; move only ever sets it to a value inside the list.
     */
    private int index;

    private PreviewDialog(List<ImportCandidate> files, int startIndex,
                          Consumer<ImportCandidate> onShown,
                          Consumer<ImportCandidate> editTags) {
        this.files = files;
        this.index = startIndex;
        this.onShown = onShown;
        this.editTags = editTags;

        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().getStyleClass().add("image-preview-dialog");
        viewer.setInset(16);

        positionLabel.getStyleClass().add("muted-label");
        // the viewer's own tool buttons, placed in the content above the image.
        List<Node> viewerTools = viewer.toolButtons();
        Toolbar toolbar = new Toolbar().plain()
                .left(AppButton.icon("chevron-left", "Previous (←)", () -> move(-1)),
                        positionLabel,
                        AppButton.icon("chevron-right", "Next (→)", () -> move(1)))
                .right(viewerTools.toArray(Node[]::new))
                .right(Toolbar.divider(), AppButton.icon("tag", "Tag this file (T)", this::editTags))
                .overflowable(viewerTools);

        BorderPane content = new BorderPane(viewer);
        content.setTop(toolbar);
        BorderPane.setMargin(toolbar, new Insets(0, 0, 12, 0));
        dialog.getDialogPane().setContent(content);

        // capture phase, so the shortcuts are seen before the children get them.
        dialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, this::handleKey);
    }

    /** Opens on {@code startIndex} and blocks until closed. */
    static void show(List<ImportCandidate> files, int startIndex,
                     Consumer<ImportCandidate> onShown,
                     Consumer<ImportCandidate> editTags) {
        if (files.isEmpty()) return;
        // An unmodifiable snapshot, so the bounds checks in move and the lookups in render stay
        // consistent even if the caller's list changes later.
        PreviewDialog preview = new PreviewDialog(List.copyOf(files), startIndex, onShown, editTags);
        Dialogs.prepare(preview.dialog);
        Window owner = preview.dialog.getOwner();
        // Example: a 1200×900 owner gives a preferred size of 1020×765, and with no owner the size
        // is 1100×800.
        double width = owner == null ? 1100 : owner.getWidth() * 0.85;
        double height = owner == null ? 800 : owner.getHeight() * 0.85;
        preview.dialog.getDialogPane().setPrefSize(width, height);
        preview.render();
        preview.dialog.showAndWait();
    }

    private void handleKey(KeyEvent e) {
        // Escape first lets the viewer close an open panel. The key is consumed only if a panel
        // was closed; otherwise it falls through to shortcut matching.
        if (e.getCode() == KeyCode.ESCAPE && viewer.closePanel()) { e.consume(); return; }

        Shortcuts.Action action = Shortcuts.match(e, Shortcuts.Scope.VIEWER);
        if (action == null) return;
        switch (action) {
            case PREVIOUS -> move(-1);
            case NEXT -> move(1);
            case TAG -> editTags();
            default -> {
                if (!viewer.handle(action)) return; // not handled by the viewer either
            }
        }
        e.consume();
    }

    private void move(int delta) {
        int next = index + delta;
        // Steps outside the list are ignored, with no wrap-around. For example, with 3 files at
        // index 2, move(1) computes 3, which is not below 3, so it returns.
        if (next < 0 || next >= files.size()) return;
        index = next;
        render();
    }

    private void editTags() {
        editTags.accept(files.get(index));
    }

    private void render() {
        ImportCandidate file = files.get(index);
        String dimensions = file.dimensionsText();
        dialog.setTitle(dimensions == null || dimensions.isBlank()
                ? file.fileName() : file.fileName() + "  ·  " + dimensions);
        positionLabel.setText((index + 1) + " of " + files.size());
        onShown.accept(file);
        // Clears the previous image first, so it does not stay on screen while the new file
        // decodes.
        viewer.setImage(null);
        viewer.fit();
        // The callback compares the loaded file with the current one by identity. A load that
        // finishes after the user has moved on is dropped instead of replacing the current image.
        ImageLoader.load(file.sourcePath(), 0, 0,
                image -> { if (files.get(index) == file) viewer.setImage(image); });
    }

}
