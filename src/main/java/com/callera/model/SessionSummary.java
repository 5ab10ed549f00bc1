package com.callera.model;

/** A small record of a completed (or stopped) practice run — no per-image history. */
public record SessionSummary(
        int id,
        String presetName,   // the preset's name at the time of the run; null = an unnamed ad-hoc run
        long startedAt,
        long endedAt,
        int imagesShown
) {
    public long durationMillis() {
        // Clamped, so an endedAt earlier than startedAt gives 0, never a negative duration.
        return Math.max(0, endedAt - startedAt);
    }
}
