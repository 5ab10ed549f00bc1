package com.callera.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Filter / tag pill: a label and, when a removal action is supplied, an x that
 * calls it. Chips are added and removed by the screen; this type owns no state.
 */
public class Chip extends HBox {

    public Chip(String text) {
        this(text, null);
    }

    public Chip(String text, Runnable onRemove) {
        getStyleClass().add("chip");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(6);
        // Never stretch beyond the chip's preferred width.
        setMaxWidth(Region.USE_PREF_SIZE);

        Label label = new Label(text);
        label.getStyleClass().add("chip-label");
        getChildren().add(label);

        // Without a removal action the chip is just a label.
        if (onRemove != null) {
            Button remove = new Button(null, new Icon("close", 10));
            remove.getStyleClass().add("chip-remove");
            // The chip does not remove itself; only the supplied action decides what happens.
            remove.setOnAction(e -> onRemove.run());
            getChildren().add(remove);
        }
    }

    /** A neutral (non-accent) chip, removable or not. */
    public Chip neutral() {
        getStyleClass().add("chip-neutral");
        return this;
    }
}
