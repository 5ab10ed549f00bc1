package com.callera.model;

/**
 * A tag. {@code color} is a {@link TagColor} name, or null for the
 * default. {@code description} is free text.
 */
public record Tag(int id, String name, Integer parentId, long createdAt, boolean groupOnly,
                  boolean exclusiveChildren, String color, String description) {

    /** Convenience constructor for a tag with no colour or description. */
    public Tag(int id, String name, Integer parentId, long createdAt, boolean groupOnly, boolean exclusiveChildren) {
        // Colour and description are null, which means the default colour and no description.
        this(id, name, parentId, createdAt, groupOnly, exclusiveChildren, null, null);
    }
}
