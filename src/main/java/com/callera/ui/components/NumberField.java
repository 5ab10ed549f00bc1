package com.callera.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.Region;

/**
 * A compact, center-aligned entry that only accepts up to five digits and
 * isn't stretched beyond its preferred width.
 */
public class NumberField extends TextField {

    public NumberField(int initial) {
        super(String.valueOf(initial));
        getStyleClass().add("number-field");
        setAlignment(Pos.CENTER);
        setPrefColumnCount(3);
        setPrefWidth(76);
        setMaxWidth(Region.USE_PREF_SIZE);
        // Each edit is rejected unless the resulting text is zero to five digits. Empty text
        // passes. The initial text was set before this formatter, so it is not filtered.
        setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().matches("\\d{0,5}") ? change : null));
    }
}
