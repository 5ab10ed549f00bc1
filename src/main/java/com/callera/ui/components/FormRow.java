package com.callera.ui.components;

import com.callera.ui.common.Motion;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * One labeled control row: the label sits in a fixed-width column on the left.
 * Controls render natural-width in a {@link FlowPane}, with hints and other
 * detail nodes stacked below them.
 */
public class FormRow extends HBox {

    private static final double LABEL_WIDTH = 190;

    private static final double COMPACT_LABEL_WIDTH = 130;
    /**
     * The label may shrink from its preferred width, 190 or 130 when compact, down to 110 on
     * narrow rows, wrapping its text as needed.
     */
    private static final double MIN_LABEL_WIDTH = 110;

    private final Label labelNode;
    private final FlowPane controls = new FlowPane(12, 8);
    /**
     * Controls always come first. Hints and detail nodes then stack below them in the order the
     * calls are made.
     */
    private final VBox right = new VBox(6, controls);

    public FormRow(String label, Node... controlNodes) {
        getStyleClass().add("form-row");
        setSpacing(16);
        setAlignment(Pos.TOP_LEFT);

        labelNode = new Label(label);
        labelNode.getStyleClass().add("form-label");
        labelNode.setMinWidth(MIN_LABEL_WIDTH);
        labelNode.setPrefWidth(LABEL_WIDTH);
        labelNode.setWrapText(true);
        // Nudges the label down to line up with the controls beside it.
        labelNode.setPadding(new Insets(10, 0, 0, 0));

        controls.setAlignment(Pos.CENTER_LEFT);
        // A wide wrap length keeps the controls on one line where possible.
        controls.setPrefWrapLength(2000);
        controls.getChildren().addAll(controlNodes);

        // The right column takes all leftover width, and the label keeps its own column width.
        HBox.setHgrow(right, Priority.ALWAYS);
        getChildren().addAll(labelNode, right);
    }

    /** Narrows the fixed label column for compact dialogs. */
    public FormRow compact() {
        // Only the preferred width changes. The 110 minimum still applies.
        labelNode.setPrefWidth(COMPACT_LABEL_WIDTH);
        return this;
    }

    /** Adds an inline hint (or warning) under the controls. */
    public FormRow hint(String text) {
        Label hint = new Label(text);
        hint.getStyleClass().add("hint-label");
        hint.setWrapText(true);
        right.getChildren().add(hint);
        return this;
    }

    /** Adds a warning or other detail node under the controls. */
    public FormRow below(Node node) {
        right.getChildren().add(node);
        return this;
    }

    /** Shows or collapses this row. */
    public void setShown(boolean shown) {
        Motion.setShown(this, shown);
    }
}
