package com.callera.ui.components;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The design system's surface region. A title adds a header row with optional
 * header actions; everything added after is body content.
 */
public class Card extends VBox {

    /**
     * This stays null when the card is built with the no-argument constructor. headerActions()
     * throws in that case.
     */
    private HBox headerActions;

    public Card() {
        getStyleClass().add("card");
        setSpacing(16);
        setPadding(new Insets(24));
    }

    public Card(String title) {
        this(title, null);
    }

    public Card(String title, String description) {
        this();
        Label t = new Label(title);
        t.getStyleClass().add("card-title");

        VBox left = new VBox(4, t);
        if (description != null) {
            Label d = new Label(description);
            d.getStyleClass().add("card-description");
            d.setWrapText(true);
            left.getChildren().add(d);
        }

        headerActions = new HBox(8);
        headerActions.setAlignment(Pos.CENTER_RIGHT);

        HBox header = new HBox(12, left, new Spacer(), headerActions);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("card-header");
        // The header is added first, so body nodes added later through add() always sit below it.
        getChildren().add(header);
    }

    /** Adds body content and returns the card for chaining. */
    public Card add(Node... nodes) {
        getChildren().addAll(nodes);
        return this;
    }

    /** Places controls in the header's trailing actions slot. */
    public Card headerActions(Node... nodes) {
        if (headerActions == null) {
            throw new IllegalStateException("Card has no header");
        }
        // This replaces any previous header actions rather than appending to them.
        headerActions.getChildren().setAll(nodes);
        return this;
    }

    /** Marks the card as clickable. */
    public Card interactive() {
        getStyleClass().add("card-interactive");
        return this;
    }

    /** Adds the accent style to the card. */
    public Card accent() {
        getStyleClass().add("card-accent");
        return this;
    }

    /** Removes the default padding for cards that own edge-to-edge content. */
    public Card flush() {
        // The padding is cleared here in code. The style class only lets the stylesheet adjust the
        // rest.
        setPadding(Insets.EMPTY);
        getStyleClass().add("card-flush");
        return this;
    }
}
