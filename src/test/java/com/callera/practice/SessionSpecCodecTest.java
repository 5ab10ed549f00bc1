/*
 * Checks that one filter segment survives an encode and decode through SessionSpecCodec with its
 * filter, item count, order mode, timing and tick behaviour intact, and that the decoded spec has
 * no preset id.
 */
package com.callera.practice;

import com.callera.filter.Filter;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.TickBehavior;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SessionSpecCodecTest {

    @Test
    void roundTripsASingleFilterSegment() {
        // A Not wrapping a tag predicate exercises nested filter encoding through FilterCodec.
        Segment segment = Segment.filterSegment(
                new Filter.Not(new Filter.TagPredicate(3, true)),
                20, OrderMode.SEQUENTIAL, 45, TickBehavior.WAIT_FOR_CLICK, 0);
        SessionSpec original = SessionSpec.single(segment);

        SessionSpec decoded = SessionSpecCodec.decode(SessionSpecCodec.encode(original));

        assertEquals(1, decoded.segments().size());
        // A quick-start session isn't tied to a saved preset, so the id is not round-tripped.
        assertNull(decoded.presetId(), "quick-start sessions are not tied back to a preset id");
        Segment roundTripped = decoded.segments().get(0);
        // This comparison relies on the filter types' equals to match the decoded filter with the
        // original.
        assertEquals(segment.filter(), roundTripped.filter());
        assertEquals(segment.itemCount(), roundTripped.itemCount());
        assertEquals(segment.orderMode(), roundTripped.orderMode());
        assertEquals(segment.secondsPerImage(), roundTripped.secondsPerImage());
        assertEquals(segment.tickBehavior(), roundTripped.tickBehavior());
    }
}
