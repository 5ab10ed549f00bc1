/*
 * Tests SessionSnapshot's JSON round trip, its cursor adjustment when images are dropped, and its
 * rejection of malformed input. All tests share one fixture with two segments holding three and
 * two image ids and a cursor of 3.
 */
package com.callera.practice;

import com.callera.filter.Filter;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.TickBehavior;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SessionSnapshotTest {

    private static final Segment A = Segment.filterSegment(
            new Filter.FavoritePredicate(), 3, OrderMode.RANDOM,
            30, TickBehavior.BREAK, 5);
    private static final Segment B = Segment.filterSegment(
            new Filter.All(), null, OrderMode.SEQUENTIAL,
            60, TickBehavior.ADVANCE_IMMEDIATELY, 0).withRampToSeconds(120);

    /**
     * Positions 0 to 2 hold 10, 11 and 12, so a cursor of 3 points at 20, the first image of B.
     */
    private static SessionSnapshot sample() {
        return new SessionSnapshot(
                new SessionSpec(List.of(A, B), 7),
                List.of(new ResolvedSegment(A, List.of(10, 11, 12)),
                        new ResolvedSegment(B, List.of(20, 21))),
                3, 1234L);
    }

    @Test
    void roundTripsSpecPresetImagesAndPosition() {
        SessionSnapshot decoded = SessionSnapshot.decode(sample().encode());
        assertEquals(7, decoded.spec().presetId());
        assertEquals(List.of(A, B), decoded.spec().segments());
        assertEquals(List.of(10, 11, 12), decoded.resolved().get(0).imageIds());
        assertEquals(List.of(20, 21), decoded.resolved().get(1).imageIds());
        assertEquals(3, decoded.cursor());
        assertEquals(5, decoded.total());
        assertEquals(1234L, decoded.savedAt());
    }

    @Test
    void droppingDeletedImagesKeepsTheSameNextImage() {
        // Cursor 3 → next is segment B's first image (20). Drop 11 (before
        // cursor): still resolves to 20.
        SessionSnapshot trimmed = sample().withoutImages(id -> !Set.of(11).contains(id));
        // Image 11 sat at position 1, before the cursor, so only 10 and 12 still count: the cursor
        // drops from 3 to 2.
        assertEquals(2, trimmed.cursor());
        assertEquals(4, trimmed.total());

        // Drop 20 itself: cursor still 3, now pointing at what was 21.
        SessionSnapshot nextGone = sample().withoutImages(id -> id != 20);
        // Image 20 was at position 3, not before the cursor, so 10, 11 and 12 keep it at 3, which
        // in the remaining 10, 11, 12, 21 is 21.
        assertEquals(3, nextGone.cursor());
        assertEquals(21, nextGone.resolved().get(1).imageIds().get(0));
    }

    @Test
    void malformedJsonThrows() {
        // The spec value is a number, not a string holding a JSON object, so decoding it throws.
        assertThrows(RuntimeException.class, () -> SessionSnapshot.decode("{\"spec\": 1}"));
    }
}
