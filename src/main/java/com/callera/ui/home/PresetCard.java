package com.callera.ui.home;

import com.callera.ui.common.Motion;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.Chip;
import com.callera.ui.components.Spacer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * One Home dashboard tile: the preset name, a human spec summary, an optional
 * "Pinned" mark, the main action, a quiet actions row (pin / edit / delete), and
 * a hover lift. Actions are optional so the quick-start card can reuse the shell;
 * every card shares a fixed footprint so cards read as one row.
 */
public class PresetCard extends Card {

    /** Fixed tile footprint, shared by preset, quick-start and resume cards. */
    static final double CARD_WIDTH = 300;
    static final double CARD_HEIGHT = 230;

    /** Fixed height of the actions row, so every tile keeps the same layout. */
    private static final double ACTIONS_HEIGHT = 38;

    /**
     * @param onTogglePin null for the quick-start card, which can't be pinned
     * @param onEdit      null for the quick-start card, which has nothing to edit
     * @param onDelete    null for the quick-start card, which has nothing to delete
     */
    public PresetCard(String name, String summary, boolean pinned,
                      Runnable onStart, Runnable onTogglePin, Runnable onEdit, Runnable onDelete) {
        // Setting min, pref and max to the same values fixes the tile's size, so the FlowPane lays
        // the cards out as an even grid.
        interactive();
        Motion.hoverLift(this, 3);
        setPrefWidth(CARD_WIDTH);
        setMinWidth(CARD_WIDTH);
        setMaxWidth(CARD_WIDTH);
        setPrefHeight(CARD_HEIGHT);
        setMinHeight(CARD_HEIGHT);
        setSpacing(10);

        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("card-title");
        nameLabel.setWrapText(true);

        // The spacer pushes the optional "Pinned" chip to the right edge.
        HBox titleRow = new HBox(8, nameLabel, new Spacer());
        titleRow.setAlignment(Pos.CENTER_LEFT);
        if (pinned) titleRow.getChildren().add(new Chip("Pinned").neutral());

        // The spare height goes here, between the text and the button, never under
        // the button. max-height lets it grow; wrapping reflows when the window does.
        Label summaryLabel = new Label(summary);
        summaryLabel.getStyleClass().add("card-description");
        summaryLabel.setWrapText(true);
        summaryLabel.setMaxHeight(Double.MAX_VALUE);
        summaryLabel.setAlignment(Pos.TOP_LEFT);
        setVgrow(summaryLabel, Priority.ALWAYS);

        AppButton startButton = AppButton.primary("Start practice", onStart).fill()
                .trailingIcon("arrow-right");
        add(titleRow, summaryLabel, startButton);

        // Pin and edit anchored at the start, delete pushed to the end.
        HBox actions = new HBox(4);
        actions.setAlignment(Pos.CENTER_LEFT);
        // The minimum height keeps the row's height even when no buttons are added, as on the
        // quick-start card.
        actions.setMinHeight(ACTIONS_HEIGHT);
        if (onTogglePin != null) {
            AppButton pin = AppButton.icon("pin",
                    pinned ? "Unpin: stop keeping this first" : "Pin: keep this first on Home",
                    onTogglePin);
            if (pinned) pin.getStyleClass().add("btn-icon-active");
            actions.getChildren().add(pin);
        }
        if (onEdit != null) {
            actions.getChildren().add(AppButton.icon("pencil", "Edit preset", onEdit));
        }
        // The spacer is always added, so delete stays at the right end even when pin or edit is
        // absent.
        actions.getChildren().add(new Spacer());
        if (onDelete != null) {
            AppButton deleteButton = AppButton.icon("trash", "Delete preset", onDelete);
            deleteButton.getStyleClass().add("btn-ghost-danger");
            actions.getChildren().add(deleteButton);
        }
        add(actions);
    }
}
