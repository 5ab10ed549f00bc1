/*
 * Checks FilterNormalizer on small trees built from three tag leaves and a favorite leaf,
 * comparing the results by record equality.
 */
package com.callera.filter;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class FilterNormalizerTest {

    private static final Filter A = new Filter.TagPredicate(1, true);
    private static final Filter B = new Filter.TagPredicate(2, true);
    private static final Filter C = new Filter.TagPredicate(3, true);
    private static final Filter FAV = new Filter.FavoritePredicate();

    @Test
    void nestingIsKeptAsIs() {
        // An And inside an Or is nesting of different kinds, so nothing is flattened and the tree
        // comes back equal.
        Filter filter = new Filter.Or(List.of(A, new Filter.And(List.of(B, C))));
        Assertions.assertEquals(filter, FilterNormalizer.normalize(filter));
    }

    @Test
    void sameKindNestingIsFlattened() {
        Filter legacy = new Filter.And(List.of(
                new Filter.And(List.of(
                        new Filter.Or(List.of(
                                new Filter.And(List.of(A, B)),
                                C)))),
                FAV));
        // Trace: the inner And has a single child, so it collapses to its Or. That Or differs in
        // kind from the outer And, so it stays a child, and the And(A, B) inside it is kept as
        // well.
        Assertions.assertEquals(new Filter.And(List.of(
                        new Filter.Or(List.of(new Filter.And(List.of(A, B)), C)),
                        FAV)),
                FilterNormalizer.normalize(legacy));
    }

    @Test
    void notIsPushedDownOntoLeaves() {
        Filter filter = new Filter.Not(new Filter.Or(List.of(A, new Filter.Not(B))));
        Assertions.assertEquals(new Filter.And(List.of(new Filter.Not(A), B)),
                FilterNormalizer.normalize(filter));
    }

    @Test
    void allDropsOutOfAndAndAbsorbsOr() {
        // And(All, A) drops All and then unwraps its single child A, while Or(All, A) returns All
        // as soon as All is seen.
        Assertions.assertEquals(A, FilterNormalizer.normalize(new Filter.And(List.of(new Filter.All(), A))));
        Assertions.assertEquals(new Filter.All(),
                FilterNormalizer.normalize(new Filter.Or(List.of(new Filter.All(), A))));
    }
}
