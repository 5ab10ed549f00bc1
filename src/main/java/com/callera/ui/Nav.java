package com.callera.ui;

import com.callera.ui.common.Motion;
import com.callera.ui.components.Icon;
import com.callera.ui.components.SlidingHighlight;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

/**
 * Left-hand navigation column: app title, the page links and footer links at the bottom.
 * Selecting an item fires its callback with the page's key.
 */
public class Nav extends VBox {

    private final ToggleGroup group = new ToggleGroup();
    /**
     * Insertion-ordered, keyed by page key. Reusing a key replaces the map entry, but the earlier
     * button stays in the column.
     */
    private final Map<String, ToggleButton> buttons = new LinkedHashMap<>();
    private final Region spacer = new Region();
    private final SlidingHighlight highlight;

    public Nav() {
        getStyleClass().add("nav");
        setSpacing(4);
        setPadding(new Insets(28, 14, 20, 14));
        // The highlight is bound to this nav and repositioned from layoutChildren.
        highlight = new SlidingHighlight(this, "nav-indicator");

        Circle mark = new Circle(7);
        mark.getStyleClass().add("nav-mark");
        Label title = new Label("Gecko");
        title.getStyleClass().add("nav-title");
        HBox brand = new HBox(12, mark, title);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setPadding(new Insets(0, 16, 28, 16));

        getChildren().add(brand);
        // Spacer pushes footer links to the bottom; regular links are inserted before it.
        VBox.setVgrow(spacer, Priority.ALWAYS);
        getChildren().add(spacer);
    }

    /** Adds a nav link above the spacer. */
    public void addItem(String key, String label, String icon, Consumer<String> onSelect) {
        ToggleButton button = new ToggleButton(label, navIcon(icon));
        button.setToggleGroup(group);
        button.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().add("nav-item");
        Motion.pressFeedback(button);
        // The callback receives the page key, not the label.
        button.setOnAction(e -> onSelect.accept(key));
        buttons.put(key, button);
        // Inserting at the spacer's current index keeps regular links in the order added, always
        // above the spacer and the footer links.
        getChildren().add(getChildren().indexOf(spacer), button);
    }

    /** Adds a link below the spacer, at the bottom of the nav. */
    public void addFooterItem(String key, String label, String icon, Consumer<String> onSelect) {
        ToggleButton button = new ToggleButton(label, navIcon(icon));
        button.setToggleGroup(group);
        button.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().add("nav-item");
        Motion.pressFeedback(button);
        button.setOnAction(e -> onSelect.accept(key));
        buttons.put(key, button);
        getChildren().add(button);
    }

    /** Repositions the sliding highlight whenever the nav is laid out. */
    @Override
    protected void layoutChildren() {
        // Runs after super so the highlight sees the buttons' final positions.
        super.layoutChildren();
        highlight.layout();
    }

    /** A nav-item icon. */
    private static Icon navIcon(String name) {
        return new Icon(name, 20);
    }

    /**
     * An unknown key is ignored, leaving both selection and highlight unchanged.
     */
    public void select(String key) {
        ToggleButton button = buttons.get(key);
        if (button != null) {
            // selectToggle does not fire the button's onAction. Selecting programmatically
            // therefore never calls back into the select callback.
            group.selectToggle(button);
            highlight.moveTo(button);
        }
    }
}
