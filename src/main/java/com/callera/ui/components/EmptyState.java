/*
 * Builds a centered column of a title label, a wrapping message label and optional action nodes
 * below them. The constructor creates both labels once and sends the first text through setText,
 * so later setText calls update the same labels in place.
 */
package com.callera.ui.components;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/** Centered message for a list or panel with nothing to show yet. */
public class EmptyState extends VBox {

    private final Label titleLabel = new Label();
    private final Label messageLabel = new Label();

    public EmptyState(String title, String message, Node... actions) {
        getStyleClass().add("empty-state");
        setAlignment(Pos.CENTER);
        setSpacing(8);
        setPadding(new Insets(48, 24, 48, 24));

        titleLabel.getStyleClass().add("empty-state-title");
        getChildren().add(titleLabel);

        messageLabel.getStyleClass().add("empty-state-message");
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(440);
        messageLabel.setAlignment(Pos.CENTER);
        messageLabel.setTextAlignment(TextAlignment.CENTER);
        getChildren().add(messageLabel);

        setText(title, message);

        // The first action gets an extra 8 px top margin on top of the column's 8 px spacing, so
        // the actions sit 16 px below the message.
        if (actions.length > 0) {
            VBox.setMargin(actions[0], new Insets(8, 0, 0, 0));
            getChildren().addAll(actions);
        }
    }

    public void setText(String title, String message) {
        titleLabel.setText(title);
        // A null message is stored as an empty string, and the label is also made unmanaged so it
        // takes no space and the column closes up under the title.
        messageLabel.setText(message == null ? "" : message);
        messageLabel.setVisible(message != null);
        messageLabel.setManaged(message != null);
    }
}
