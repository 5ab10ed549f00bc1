package com.callera.model;

/** One image view. {@code shownMs} is how long it was on screen; 0 means it was
 *  not measured. */
public record ViewEvent(long seenAt, long shownMs) {}
