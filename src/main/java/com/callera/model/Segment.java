package com.callera.model;

import com.callera.filter.Filter;

/**
 * One link of a preset: an image source (a live filter rule OR a playlist OR a saved
 * view), an optional per-tick item cap (null = all matches), an order mode, and the
 * tick parameters.
 */
public record Segment(
        SourceKind sourceKind,                // which image source this link draws from
        Filter filter,                        // the live rule for FILTER links; null otherwise
        Integer playlistId,                   // the pinned playlist for PLAYLIST links; null otherwise
        Integer viewId,                       // the pinned saved view for VIEW links; null otherwise
        Integer itemCount,                    // per-tick item cap (null = all matches)
        OrderMode orderMode,                  // random or sequential
        int secondsPerImage,                  // seconds each image is shown
        TickBehavior tickBehavior,            // how this link advances when it ends
        int breakSeconds,                     // break length in seconds
        Integer memoryShowSeconds,            // null = flashcard mode; non-null = memory mode show duration
        Integer memoryHideSeconds,            // duration images stay hidden this tick (memory mode only)
        Integer rampToSeconds                 // non-null = ramp from secondsPerImage to this over the tick
) {
    /** A FILTER link. */
    public static Segment filterSegment(Filter filter, Integer itemCount, OrderMode orderMode,
                                        int secondsPerImage, TickBehavior tickBehavior, int breakSeconds) {
        // null filter / null itemCount are sentinels, not copy bugs: "no tags picked
        // — empty rule" and "no cap — play the whole set".
        return new Segment(SourceKind.FILTER, filter, null, null, itemCount,
                orderMode, secondsPerImage, tickBehavior, breakSeconds, null, null, null);
    }

    /** A PLAYLIST link. */
    public static Segment playlistSegment(int playlistId, Integer itemCount, OrderMode orderMode,
                                          int secondsPerImage, TickBehavior tickBehavior, int breakSeconds) {
        // playlistId is a primitive here, so a PLAYLIST link always carries an id. viewSegment
        // takes Integer and allows null.
        return new Segment(SourceKind.PLAYLIST, null, playlistId, null, itemCount,
                orderMode, secondsPerImage, tickBehavior, breakSeconds, null, null, null);
    }

    /** A VIEW link. */
    public static Segment viewSegment(Integer viewId, Integer itemCount, OrderMode orderMode,
                                      int secondsPerImage, TickBehavior tickBehavior, int breakSeconds) {
        // All three factories pass null memory and ramp fields, so new links start in flashcard
        // mode with a flat interval.
        return new Segment(SourceKind.VIEW, null, null, viewId, itemCount,
                orderMode, secondsPerImage, tickBehavior, breakSeconds, null, null, null);
    }

    /** Copy with memory mode set (non-null showSeconds) or flashcard mode (null). */
    public Segment withMemoryMode(Integer showSeconds, Integer hideSeconds) {
        // Keeps rampToSeconds. hideSeconds is stored as given even when showSeconds is null.
        return new Segment(sourceKind, filter, playlistId, viewId, itemCount, orderMode,
                secondsPerImage, tickBehavior, breakSeconds, showSeconds, hideSeconds, rampToSeconds);
    }

    /** Copy with a ramp ceiling set (null = no ramp — a flat interval per image). */
    public Segment withRampToSeconds(Integer rampToSeconds) {
        // Only the ramp changes; the memory-mode fields are kept.
        return new Segment(sourceKind, filter, playlistId, viewId, itemCount, orderMode,
                secondsPerImage, tickBehavior, breakSeconds, memoryShowSeconds, memoryHideSeconds,
                rampToSeconds);
    }

    /** True when this link auto-advances (a positive interval per image). */
    public boolean isTimed() {
        // Zero or negative means untimed, so isRamped is false even with a ramp ceiling set.
        return secondsPerImage > 0;
    }

    /** True when this link uses memory mode (images hidden on a hide tick). */
    public boolean isMemoryMode() { return memoryShowSeconds != null; }

    /** True when this link's display interval ramps up over the tick's duration. */
    public boolean isRamped() { return rampToSeconds != null && isTimed(); }
}
