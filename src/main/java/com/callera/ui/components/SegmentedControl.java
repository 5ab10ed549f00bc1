package com.callera.ui.components;

import com.callera.ui.common.Motion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * A joined row of mutually exclusive toggle buttons. {@link #iconOption}
 * places a glyph where text would go (with a tooltip naming the option);
 * {@link #bare()} drops the trough, leaving bare glyphs.
 */
public class SegmentedControl<T> extends HBox {

    private final ToggleGroup group = new ToggleGroup();
    private final Map<T, ToggleButton> segments = new LinkedHashMap<>();
    private final ObjectProperty<T> value = new SimpleObjectProperty<>();
    /**
     * Built in an initializer, so its region is inserted at index 0 before any segment and stays
     * behind them.
     */
    private final SlidingHighlight highlight = new SlidingHighlight(this, "segment-indicator");

    public SegmentedControl() {
        getStyleClass().add("segmented");
        setAlignment(Pos.CENTER_LEFT);
        setFillHeight(true);
        // Size to its segments rather than growing to fill the container.
        setMaxWidth(Region.USE_PREF_SIZE);

        // Exactly one segment is always selected; clicking the active one re-asserts it.
        group.selectedToggleProperty().addListener((o, oldToggle, newToggle) -> {
            if (newToggle == null) {
                // The group's null is overridden here, so the control never reports null from a
                // click.
                group.selectToggle(oldToggle);
            } else {
                @SuppressWarnings("unchecked")
                T selected = (T) newToggle.getUserData();
                value.set(selected);
            }
        });
        value.addListener((o, oldValue, newValue) -> {
            // A value with no segment, null included, hides the highlight but leaves the group's
            // selection as it was.
            ToggleButton button = segments.get(newValue);
            // The guard stops re-selecting a button whose click caused this change.
            if (button != null && !button.isSelected()) button.setSelected(true);
            highlight.moveTo(button);
        });
    }

    public SegmentedControl<T> option(T optionValue, String label) {
        ToggleButton button = new ToggleButton(label);
        button.getStyleClass().add("segment");
        button.setUserData(optionValue);
        button.setToggleGroup(group);
        button.setFocusTraversable(false);
        // Never shrink a segment below its preferred width.
        button.setMinWidth(Region.USE_PREF_SIZE);
        Motion.pressFeedback(button);
        segments.put(optionValue, button);
        getChildren().add(button);
        // The first option becomes the value at once, so an onChange listener registered
        // afterwards misses it.
        if (value.get() == null) setValue(optionValue);
        return this;
    }

    // Place the highlight only after the buttons have their own geometry.
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        highlight.layout();
    }

    /** A labeled segment with a leading glyph. */
    public SegmentedControl<T> option(T optionValue, String label, String icon) {
        // Looks up the button option() just made. Adding the same value twice leaves both buttons
        // in the row, but only the newer one in the map.
        option(optionValue, label);
        ToggleButton button = segments.get(optionValue);
        button.setGraphic(new Icon(icon, 15));
        button.setGraphicTextGap(8);
        return this;
    }

    /** An icon-only segment for tight toolbars. */
    public SegmentedControl<T> iconOption(T optionValue, String icon, String tooltip) {
        // Null text leaves the glyph as the segment's only content.
        option(optionValue, null);
        ToggleButton button = segments.get(optionValue);
        button.setGraphic(new Icon(icon, 15));
        button.getStyleClass().add("segment-icon");
        button.setTooltip(new Tooltip(tooltip));
        return this;
    }

    /** Drops the shared trough around the segments, leaving bare glyph buttons. */
    public SegmentedControl<T> bare() {
        getStyleClass().add("segmented-bare");
        return this;
    }

    public T getValue() {
        return value.get();
    }

    public void setValue(T newValue) {
        value.set(newValue);
    }

    public ObjectProperty<T> valueProperty() {
        return value;
    }

    public SegmentedControl<T> onChange(Consumer<T> listener) {
        // Fires on every change, including setValue from code, but not when the value is set to
        // what it already holds.
        value.addListener((o, oldValue, newValue) -> listener.accept(newValue));
        return this;
    }
}
