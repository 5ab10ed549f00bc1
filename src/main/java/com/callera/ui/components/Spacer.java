package com.callera.ui.components;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * An empty region that takes all spare width in an HBox, pushing the siblings after it to the
 * far end. Its minimum width stays 0, so it gives way first when the row gets tight.
 */
public class Spacer extends Region {

    public Spacer() {
        HBox.setHgrow(this, Priority.ALWAYS);
    }
}
