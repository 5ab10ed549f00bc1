package com.callera.model;

/** The image source a segment draws from: a live filter rule, a pinned playlist, or a pinned saved view. */
public enum SourceKind {
    /**
     * Each kind fills exactly one of Segment's filter, playlistId or viewId.
     */
    FILTER,
    PLAYLIST,
    VIEW
}
