package com.callera.ui.common;

import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Small, consistent modal popups: a frameless card with a title, a message
 * and buttons.
 *
 * Each dialog is owned by the focused window, else by the main window, and
 * is centered on its owner once shown, with a dimmed scrim over the owner.
 *
 * Call sites get these for free via prepare():
 *   - sounds, via UiSounds, plus an open sound taken from the pane's
 *     SOUND_KEY property;
 *   - Enter accepts the dialog from anywhere inside it by firing the
 *     default button. TextAreas keep it, as does a non-blank TextField
 *     with its own onAction, and an open dropdown;
 *   - confirmDanger styles the action button as dangerous.
 *
 * Everything here blocks (showAndWait).
 */
public final class Dialogs {

    private Dialogs() {}

    /** DialogPane property holding the Sounds.Sound played when the dialog opens. */
    private static final String SOUND_KEY = "dialogs.sound";
    // Marks DialogPanes that already got the Enter-accepts filter so
    // handlers are never stacked (keyed via the pane's property map)
    private static final String ENTER_KEY = "dialogs.acceptOnEnter";

    /** Fallback owner for dialogs when no window has focus. */
    private static Window mainWindow;

    /** Sets the window new dialogs attach to when no window has focus. */
    public static void setMainWindow(Window window) {
        mainWindow = window;
    }

    /**
     * Wires a dialog before showing it: owner, no graphic or header,
     * themed, Enter-accepts, frameless card, sounds. The helpers below
     * call it themselves; call sites that build their own Dialog call it
     * directly.
     */
    public static void prepare(Dialog<?> dialog) {
        // Attach to the focused window, else the main window
        Window owner = Window.getWindows().stream()
            .filter(Window::isFocused)
            .findFirst()
            .orElse(mainWindow);

        // A caller-set owner is kept. With no focused window and no main window set, the dialog
        // stays unowned, so it is neither centered nor scrimmed.
        if (owner != null && dialog.getOwner() == null) {
            dialog.initOwner(owner);
        }

        // No icons or header text on popups
        dialog.setGraphic(null);
        dialog.setHeaderText(null);

        // Themed popups, like everything else
        Theme.style(dialog.getDialogPane());

        acceptOnEnter(dialog.getDialogPane());

        DialogPane pane = dialog.getDialogPane();
        frameless(dialog);

        // Install sounds only once per pane
        if (!pane.getProperties().containsKey(UiSounds.class)) {
            // The marker is set before the handler is added, so repeat prepare calls never add a
            // second open sound. SOUND_KEY is read when the dialog is shown, so a key set after
            // prepare still applies.
            pane.getProperties().put(UiSounds.class, true);
            UiSounds.install(pane);
            // Play the pane's own open sound, if one was set
            dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event ->
                    Sounds.play((Sounds.Sound) pane.getProperties()
                            .getOrDefault(SOUND_KEY, Sounds.Sound.OPEN)));
        }
    }

    /**
     * Frameless card popups: an undecorated or transparent stage plus the
     * app-dialog style class. Skipped when app-dialog is already present,
     * so repeat prepare calls don't re-init the style or stack handlers.
     * Once shown, the dialog is centered on its owner and the owner gets
     * a dimmed scrim, which fades out again when the dialog is hidden.
     */
    private static void frameless(Dialog<?> dialog) {
        DialogPane pane = dialog.getDialogPane();

        // Already prepared
        if (pane.getStyleClass().contains("app-dialog")) {
            return;
        }

        // Add the appropriate style classes
        pane.getStyleClass().add("app-dialog");
        // When true, the dialog uses an opaque undecorated stage with an extra style class.
        // Otherwise it uses a transparent stage.
        final boolean opaque = Theme.usesLcdText();
        if (opaque) {
            pane.getStyleClass().add("app-dialog-opaque");
        }

        try {
            // initStyle throws once the dialog has been shown. Then only the style classes are
            // added and there is no centering or scrim. Later calls return early because
            // app-dialog is already present.
            dialog.initStyle(opaque ? StageStyle.UNDECORATED
                                    : StageStyle.TRANSPARENT);
        } catch (IllegalStateException alreadyShowing) {
            return;
        }

        // A transparent stage needs a transparent scene fill too
        if (!opaque) {
            // The scene can be null before the first show, so the fill is also set when showing.
            // setOnShowing holds a single handler, so this replaces any onShowing set earlier.
            if (pane.getScene() != null) {
                pane.getScene().setFill(Color.TRANSPARENT);
            }
            dialog.setOnShowing(event -> {
                if (pane.getScene() != null) {
                    pane.getScene().setFill(Color.TRANSPARENT);
                }
            });
        }

        // Holds the scrim between the shown and hidden handlers
        Region[] scrim = new Region[1];
        // A one-element array lets both lambdas share the scrim. It stays null when there is no
        // owner or the owner's root is not a Pane.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> {
            Window w = pane.getScene().getWindow();
            Window owner = dialog.getOwner();
            // Example: owner x=100, width 1200, dialog width 440 gives x = 100 + 380 = 480. Owner
            // y=50, height 900, dialog height 300 gives y = 50 + 200 = 250. Only y is clamped, so
            // a dialog wider than its owner extends past the owner's left edge.
            if (owner != null) {
                // Centered horizontally on the owner, a third of the free
                // space down from its top
                w.setX(owner.getX() + (owner.getWidth() - w.getWidth()) / 2);
                w.setY(owner.getY()
                       + Math.max(0, (owner.getHeight() - w.getHeight()) / 3));
                scrim[0] = showScrim(owner);
            }
        });

        dialog.addEventHandler(DialogEvent.DIALOG_HIDDEN, event -> {
            if (scrim[0] != null){
                hideScrim(scrim[0]);
            }
        });
    }

    /**
     * Fades in a dimmed scrim over the owner window so only the dialog
     * card stays bright. Requires the owner's scene root to be a Pane;
     * returns null otherwise, as the scrim is only cosmetic.
     */
    private static Region showScrim(Window owner) {
        if (owner.getScene() == null || !(owner.getScene().getRoot() instanceof Pane root)) {
            return null;
        }
        Region scrim = new Region();
        scrim.getStyleClass().add("dialog-scrim");
        // Unmanaged, so the root's layout neither moves nor resizes it. It is sized once, to the
        // root's size at show time.
        scrim.setManaged(false);
        scrim.resizeRelocate(0, 0, root.getWidth(), root.getHeight());
        scrim.setOpacity(0);
        // Added last, so it draws above the owner's other children.
        root.getChildren().add(scrim);
        FadeTransition fade = new FadeTransition(Duration.millis(140), scrim);
        fade.setToValue(1);
        fade.play();
        return scrim;
    }

    /** Fades out the owner's dimmed scrim and removes it. */
    private static void hideScrim(Region scrim) {
        FadeTransition fade = new FadeTransition(Duration.millis(120), scrim);
        fade.setToValue(0);
        fade.setOnFinished(event -> {
            // Removed only after the fade ends. The check covers a scrim that is already detached.
            if (scrim.getParent() instanceof Pane parent) {
                parent.getChildren().remove(scrim);
            }
        });
        fade.play();
    }

    /**
     * Enter accepts the dialog from anywhere inside it. A filter on the
     * DialogPane sees the key before its children do. A TextArea keeps
     * Enter for newlines, a non-blank TextField with its own onAction
     * keeps it for that action, and an open dropdown keeps it to pick
     * its row. Otherwise the pane's enabled default button is fired.
     */
    private static void acceptOnEnter(DialogPane pane) {
        // One filter per pane, otherwise Enter would fire N times
        if (pane.getProperties().containsKey(ENTER_KEY)) {
            return;
        }
        pane.getProperties().put(ENTER_KEY, true);

        // A filter runs before the focused child's own handlers, so it can claim Enter first.
        pane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Only the bare Enter
            if (event.getCode() != KeyCode.ENTER || event.isShiftDown()
                    || event.isControlDown() || event.isAltDown()) {
                return;
            }

            Object target = event.getTarget();
            // Blank TextFields, and TextFields without onAction, fall through and accept the
            // dialog.
            if (target instanceof TextArea) {
                return;
            }
            // A non-blank field with its own action keeps Enter
            if (target instanceof TextField field
                    && (field.getOnAction() != null
                        && field.getText() != null
                        && !field.getText().isBlank())) {
                return;
            }

            // Skipping key presses if a ComboBox is open
            for (Node n = target instanceof Node node ? node : null;
                    n != null; n = n.getParent()) {
                // Walks up from the target, so focus anywhere inside an open ComboBox or other
                // ComboBoxBase keeps Enter.
                if (n instanceof ComboBoxBase<?> combo && combo.isShowing()) {
                    return;
                }
            }

            // Fire the first enabled default button
            for (ButtonType type : pane.getButtonTypes()) {
                // Buttons are checked in getButtonTypes order. The event is consumed only when a
                // button fires, so without an enabled default button Enter passes on to the
                // children.
                if (pane.lookupButton(type) instanceof Button button
                        && button.isDefaultButton() && !button.isDisabled()) {
                    button.fire();
                    event.consume();
                    return;
                }
            }
        });
    }

    /** Shows an error dialog with one OK button. */
    public static void error(String title, String message) {
        show(title, message, "dialog-error", Sounds.Sound.ERROR, ButtonType.OK);
    }

    /** Shows an informational dialog with one OK button. */
    public static void info(String title, String message) {
        show(title, message, null, Sounds.Sound.CONFIRM, ButtonType.OK);
    }

    /** Asks for confirmation with the given action label and a Cancel button. */
    public static boolean confirm(String title, String message, String actionLabel) {
        return ask(title, message, actionLabel, "Cancel", false);
    }

    /** Destructive variant of {@link #confirm}: the action button is styled as dangerous. */
    public static boolean confirmDanger(String title, String message, String actionLabel) {
        return ask(title, message, actionLabel, "Cancel", true);
    }

    public static boolean ask(String title, String message, String yesLabel, String noLabel) {
        return ask(title, message, yesLabel, noLabel, false);
    }

    private static boolean ask(String title, String message, String yesLabel, String noLabel, boolean danger) {
        // OK_DONE makes this the default button, so Enter answers yes. CANCEL_CLOSE makes no the
        // cancel button.
        ButtonType yes = new ButtonType(yesLabel, ButtonBar.ButtonData.OK_DONE);
        ButtonType no = new ButtonType(noLabel, ButtonBar.ButtonData.CANCEL_CLOSE);
        Dialog<ButtonType> dialog = build(title, message, null, Sounds.Sound.QUESTION, no, yes);
        if (danger) {
            dialog.getDialogPane().lookupButton(yes).getStyleClass().add("dialog-danger");
        }
        // Closing the dialog without a button counts as no. The result is compared by identity.
        return dialog.showAndWait().orElse(no) == yes;
    }

    private static void show(String title, String message, String styleClass,
                             Sounds.Sound sound, ButtonType only) {
        build(title, message, styleClass, sound, only).showAndWait();
    }

    /**
     * A small Dialog with the title as window title and heading and the
     * message below it — no headers, no icons.
     */
    private static Dialog<ButtonType> build(String title, String message,
                                            String styleClass, Sounds.Sound sound,
                                            ButtonType... buttons) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);

        // Title and message live inside the content itself
        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-title");

        Label body = new Label(message);
        body.getStyleClass().add("dialog-message");
        body.setWrapText(true);

        VBox content = new VBox(10, heading, body);
        content.getStyleClass().add("dialog-body");
        // With wrapping on, this fixed preferred width makes long messages wrap instead of
        // widening the card.
        content.setPrefWidth(440);
        if (styleClass != null) {
            content.getStyleClass().add(styleClass);
        }
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(buttons);

        // Set before prepare so the open handler finds this sound rather than OPEN.
        dialog.getDialogPane().getProperties().put(SOUND_KEY, sound);
        prepare(dialog);
        return dialog;
    }

    /** Returns empty when canceled or left blank. */
    public static Optional<String> prompt(String title, String label, String defaultValue) {
        // A null default becomes an empty field.
        TextInputDialog dialog = new TextInputDialog(defaultValue == null ? "" : defaultValue);
        dialog.setTitle(title);
        dialog.setContentText(label);
        prepare(dialog);
        // Input that is only whitespace returns empty, the same as cancel.
        return dialog.showAndWait()
            .map(String::trim)
            .filter(s -> !s.isEmpty());
    }

    /**
     * Runs a block that may throw a RuntimeException and turns a failure
     * into an error dialog. Returns true when the block ran without throwing.
     */
    public static boolean tryRun(Runnable action, String errorTitle) {
        try {
            action.run();
            return true;
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; Errors propagate. The dialog blocks until closed,
            // then false is returned.
            error(errorTitle, e.getMessage());
            return false;
        }
    }
}
