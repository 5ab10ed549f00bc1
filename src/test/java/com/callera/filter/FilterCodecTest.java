/*
 * Round-trip tests for the JSON codec. Each test builds a filter, encodes and decodes it, and
 * asserts record equality, covering a tag with descendants, an And holding a Not, and an Or of
 * three leaves.
 */
package com.callera.filter;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class FilterCodecTest {
    @Test
    void roundTripsSimpleTagPredicate() {
        Filter original = new Filter.TagPredicate(5, true);
        Filter decoded = FilterCodec.decode(FilterCodec.encode(original));
        Assertions.assertEquals(original, decoded);
    }

    @Test
    void roundTripsNotNudeCase() {
        Filter original = new Filter.And(List.of(
                new Filter.TagPredicate(1, true),
                new Filter.Not(new Filter.TagPredicate(2, true))));
        Filter decoded = FilterCodec.decode(FilterCodec.encode(original));
        // Decoded children come back in an ArrayList rather than List.of, but equality still holds
        // because the lists are compared element by element.
        Assertions.assertEquals(original, decoded);
    }

    @Test
    void roundTripsNestedOrGroup() {
        Filter original = new Filter.Or(List.of(
                new Filter.FavoritePredicate(),
                new Filter.UntaggedPredicate(),
                new Filter.NamePredicate(Filter.TextMatch.CONTAINS, "ref")));
        Filter decoded = FilterCodec.decode(FilterCodec.encode(original));
        Assertions.assertEquals(original, decoded);
    }
}
