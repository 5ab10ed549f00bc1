package com.callera.model;

import java.util.Locale;

/**
 * The colours a tag can be given. Stored by {@link #name()}; the stylesheets give each one a
 * {@code tag-color-<name>} rule.
 */
public enum TagColor {
    RED("Red"), ORANGE("Orange"), YELLOW("Yellow"), GREEN("Green"), TEAL("Teal"),
    BLUE("Blue"), PURPLE("Purple"), PINK("Pink"), GRAY("Gray");

    private final String label;

    TagColor(String label) {
        this.label = label;
    }

    /** The colour stored under {@code stored}, or null for null, blank or an unknown name. */
    public static TagColor parse(String stored) {
        if (stored == null) {
            return null;
        }
        for (TagColor color : values()) {
            if (color.name().equalsIgnoreCase(stored.strip())) {
                return color;
            }
        }
        return null;
    }

    /** The name shown to the user. */
    public String label() {
        return label;
    }

    /** The style class that paints a swatch or chip in this colour, e.g. {@code tag-color-red}. */
    public String styleClass() {
        return "tag-color-" + name().toLowerCase(Locale.ROOT);
    }
}
