package com.callera.model;

/** What happens when a segment finishes and hands off to the next. */
public enum TickBehavior {
    /** Just start the next segment immediately. */
    ADVANCE_IMMEDIATELY,
    /** Insert a break pause between the segments. */
    BREAK,
    /** Hold the session until the user clicks. */
    WAIT_FOR_CLICK
}
