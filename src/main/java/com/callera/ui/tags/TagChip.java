package com.callera.ui.tags;

import com.callera.model.Tag;
import com.callera.model.TagColor;
import com.callera.ui.components.Chip;

import javafx.scene.control.Tooltip;

/**
 * A tag chip: a {@link Chip} carrying the {@code tag-chip} class, which
 * {@link #styled(Tag)} extends with a tag's {@link TagColor} style classes and a
 * tooltip showing its description.
 */
public class TagChip extends Chip {

    public TagChip(String name) {
        // Without a remove handler.
        this(name, null);
    }

    public TagChip(String name, Runnable onRemove) {
        super(name, onRemove);
        getStyleClass().add("tag-chip");
    }

    /** Applies {@code tag}'s {@link TagColor} style classes and a tooltip
     *  (its description).
     *  @return this chip, for chaining. */
    public TagChip styled(Tag tag) {
        // A colour that doesn't parse adds no colour classes; the chip keeps only tag-chip.
        TagColor color = TagColor.parse(tag.color());
        if (color != null) {
            getStyleClass().addAll("tag-chip-colored", color.styleClass());
        }
        // The tooltip is added only when the tag has a description.
        if (tag.description() != null) {
            Tooltip.install(this, new Tooltip(tag.description()));
        }
        return this;
    }
}
