package com.callera.model;

/** A manually composed, ordered list of images (members ordered by position). */
public record Playlist(int id, String name, long createdAt, Integer coverImageId, boolean explicitCover) {

    public Playlist(int id, String name, long createdAt) {
        // No cover image id, and explicitCover is false.
        this(id, name, createdAt, null, false);
    }
}
