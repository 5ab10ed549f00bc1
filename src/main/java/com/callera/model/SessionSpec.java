package com.callera.model;

import java.util.List;

/** A practice session's full specification: an ordered list of segments. A single-source
 *  session is just a one-segment spec. {@code presetId} records which preset (if any)
 *  started the session. */
public record SessionSpec(List<Segment> segments, Integer presetId) {

    /** A single-segment spec — a plain one-source session run as a degenerate preset. */
    public static SessionSpec single(Segment segment) {
        // List.of gives an immutable list and rejects a null segment. A null presetId means no
        // preset started it.
        return new SessionSpec(List.of(segment), null);
    }
}
