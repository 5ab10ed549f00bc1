/*
 * Tests the Condition row model against Filter leaves. For every field and each of its operators,
 * a sample value is built into a filter, parsed back into a spec and rebuilt. The spec must name
 * the same field and operator and rebuild an equal filter. Further cases check that incomplete
 * values build nothing, that a negated comparison parses to the opposite operator, and that a Not
 * over an unsupported leaf does not parse.
 */
package com.callera.filter;

import java.time.LocalDate;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ConditionTest {

    @Test
    void everyRowRoundTrips() {
        for (Condition.Field field : Condition.Field.values()) {
            for (Condition.Operator op : field.operators) {
                Condition.Value value = sampleValue(field, op);
                Filter leaf = Condition.build(field, op, value).orElseThrow(() -> new AssertionError(field + " " + op));
                Condition.Spec spec = Condition.parse(leaf).orElseThrow(() -> new AssertionError(field + " " + op));
                Assertions.assertEquals(field, spec.field(), field + " " + op);
                Assertions.assertEquals(op, spec.operator(), field + " " + op);
                Assertions.assertEquals(leaf, Condition.build(spec.field(), spec.operator(), spec.value()).orElseThrow());
            }
        }
    }

    @Test
    void incompleteRowsBuildNothing() {
        Assertions.assertEquals(Optional.empty(),
                Condition.build(Condition.Field.TAG, Condition.Operator.IS, Condition.Value.empty()));
        Assertions.assertEquals(Optional.empty(),
                Condition.build(Condition.Field.TIMES_SEEN, Condition.Operator.AT_LEAST, Condition.Value.text("")));
        Assertions.assertEquals(Optional.empty(), Condition.build(Condition.Field.IMPORTED, Condition.Operator.BETWEEN,
                Condition.Value.dates(LocalDate.of(2026, 1, 1), null)));
    }

    @Test
    void negatedComparisonsFlip() {
        // Not seen fewer than 10 times is the same as seen at least 10 times, so the Not is
        // absorbed into the operator.
        Filter notLess = new Filter.Not(new Filter.SeenCountPredicate(Filter.Comparison.LT, 10));
        Assertions.assertEquals(Condition.Operator.AT_LEAST, Condition.parse(notLess).orElseThrow().operator());
    }

    @Test
    void unexpressibleLeavesDoNotParse() {
        Assertions.assertTrue(
                Condition.parse(new Filter.Not(new Filter.NamePredicate(Filter.TextMatch.STARTS_WITH, "x"))).isEmpty());
    }

    /**
     * Returns one usable value for whatever value kind the field reports for that operator.
     * Integer and day counts share the text 12, and tag rows use tag 7 without descendants.
     */
    private static Condition.Value sampleValue(Condition.Field field, Condition.Operator op) {
        return switch (field.valueKind(op)) {
            case NONE -> Condition.Value.empty();
            case TAG -> Condition.Value.tag(7, false);
            case TEXT -> Condition.Value.text("hand");
            case INTEGER, DAYS -> Condition.Value.text("12");
            case DATE -> Condition.Value.dates(LocalDate.of(2026, 3, 4), null);
            case DATE_RANGE -> Condition.Value.dates(LocalDate.of(2026, 3, 4), LocalDate.of(2026, 5, 6));
            case FORMAT -> Condition.Value.text("gif");
            case ORIENTATION -> Condition.Value.text("LANDSCAPE");
        };
    }
}
