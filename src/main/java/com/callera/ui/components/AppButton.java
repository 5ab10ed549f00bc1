package com.callera.ui.components;

import com.callera.ui.common.Motion;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

/**
 * Factory for the design-system buttons. Every button already has its style
 * classes, press feedback and a minimum width of its preferred size applied,
 * so call sites never hand-assemble {@code btn ...} class lists.
 */
public class AppButton extends Button {

    /**
     * Each variant adds exactly one stylesheet class, placed next to the shared "btn" class.
     */
    public enum Variant {
        PRIMARY("btn-primary"),
        SECONDARY("btn-secondary"),
        GHOST("btn-ghost"),
        DANGER("btn-danger");

        final String styleClass;

        Variant(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    public AppButton(String text, Variant variant) {
        super(text);
        styleAs(this, variant);
    }

    public AppButton(String text, Variant variant, Runnable onAction) {
        this(text, variant);
        if (onAction != null) {
            // With a null action the button gets no handler at all, so one can be set later
            // without replacing anything.
            setOnAction(e -> onAction.run());
        }
    }

    public static AppButton primary(String text, Runnable onAction) {
        return new AppButton(text, Variant.PRIMARY, onAction);
    }

    public static AppButton secondary(String text, Runnable onAction) {
        return new AppButton(text, Variant.SECONDARY, onAction);
    }

    public static AppButton ghost(String text, Runnable onAction) {
        return new AppButton(text, Variant.GHOST, onAction);
    }

    public static AppButton danger(String text, Runnable onAction) {
        return new AppButton(text, Variant.DANGER, onAction);
    }

    /** An icon-only ghost button with an optional tooltip. */
    public static AppButton icon(String icon, String tooltip, Runnable onAction) {
        // Null text makes the button show only its graphic. The ghost variant plus "btn-icon" give
        // the icon-only look.
        AppButton b = new AppButton(null, Variant.GHOST, onAction);
        b.setGraphic(new Icon(icon, 16));
        b.getStyleClass().add("btn-icon");
        if (tooltip != null) {
            b.setTooltip(new Tooltip(tooltip));
        }
        return b;
    }

    /** A design-system toggle (for example the favorites star). */
    public static ToggleButton toggle(String text, Variant variant) {
        ToggleButton t = new ToggleButton(text);
        styleAs(t, variant);
        return t;
    }

    public static <B extends ButtonBase> B withIcon(B button, String icon) {
        button.setGraphic(new Icon(icon, 16));
        button.setGraphicTextGap(8);
        return button;
    }

    public AppButton icon(String icon) {
        return withIcon(this, icon);
    }

    /**
     * Puts the same 16px icon after the text instead of before it.
     */
    public AppButton trailingIcon(String icon) {
        withIcon(this, icon);
        setContentDisplay(ContentDisplay.RIGHT);
        return this;
    }

    /** A favorite-star toggle whose icon follows its selection state. */
    public static ToggleButton favoriteToggle(Variant variant) {
        ToggleButton t = toggle("Favorite", variant);
        t.getStyleClass().addAll("favorite-toggle", "quiet");
        // One place owns the icon-for-state mapping; the listener below reuses it
        // and only adds the pop animation when the toggle turns on.
        Runnable sync = () -> t.setGraphic(
                new Icon(t.isSelected() ? "favorite-filled" : "favorite", 16));
        t.selectedProperty().addListener((obs, wasOn, isOn) -> {
            // The graphic is replaced before the pop, so the animation runs on the new filled icon
            // rather than on the one being discarded.
            sync.run();
            if (isOn) {
                Motion.pop(t.getGraphic());
            }
        });
        // The listener fires only on changes, so this call sets the icon for the starting state.
        sync.run();
        return t;
    }

    public AppButton small() {
        getStyleClass().add("btn-sm");
        return this;
    }

    public AppButton fill() {
        setMaxWidth(Double.MAX_VALUE);
        return this;
    }

    public static <B extends ButtonBase> B small(B button) {
        button.getStyleClass().add("btn-sm");
        return button;
    }

    private static void styleAs(ButtonBase b, Variant v) {
        b.getStyleClass().addAll("btn", v.styleClass);
        Motion.pressFeedback(b);
        // A button never shrinks below its preferred width, so its label is never truncated by a
        // crowded row.
        b.setMinWidth(Region.USE_PREF_SIZE);
    }
}
