/*
 * Turns a Filter tree into one line of text by matching each variant in describe, recursing
 * through group for NOT, AND and OR children. group wraps nested AND/OR results in parentheses.
 * Tag ids are resolved through the caller's IntFunction, durations are shown as whole days, and
 * timestamps are shown as dates in the system default zone.
 */
package com.callera.filter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

/**
 * Builds a short readable one-liner for a filter.
 */
public class FilterSummary {

    /**
     * Milliseconds in one day; days() divides by it, so 36 hours (129,600,000 ms) reads as 1d.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    /** tagName maps a tag id to its display text. */
    public static String describe(Filter filter, IntFunction<String> tagName) {
        return switch (filter) {
            case Filter.All all -> "all images";
            case Filter.FavoritePredicate f -> "favorites";
            case Filter.UntaggedPredicate u -> "untagged";
            case Filter.NamePredicate n -> "name " + switch (n.match()) {
                case CONTAINS -> "contains";
                case STARTS_WITH -> "starts with";
                case ENDS_WITH -> "ends with";
                case EQUALS -> "is";
            } + " \"" + n.text() + "\"";
            // Any field other than CREDIT is labelled notes, and blank search text is shown as
            // "not empty" instead of being quoted; for example, credit with text "  " reads credit
            // not empty.
            case Filter.DetailPredicate d -> (d.field() == Filter.DetailField.CREDIT ? "credit" : "notes")
                    + (d.text().isBlank() ? " not empty" : " contains \"" + d.text() + "\"");
            case Filter.ImportedBetweenPredicate b -> describeImportedBetween(b);
            // Integer division truncates to whole days, so any duration under 24 hours shows as
            // 0d.
            case Filter.ImportedWithinPredicate w -> "imported in last " + days(w.durationMillis()) + "d";
            case Filter.NotSeenSincePredicate s -> "not seen in " + days(s.durationMillis()) + "d";
            case Filter.SeenCountPredicate c -> describeSeenCount(c);
            case Filter.FormatPredicate f -> f.format().toUpperCase(Locale.ROOT);
            case Filter.OrientationPredicate o -> o.orientation().name().toLowerCase(Locale.ROOT);
            // A trailing + marks that descendant tags are included, e.g. tag:Animals+ for a tag
            // shown as Animals.
            case Filter.TagPredicate t -> "tag:" + tagName.apply(t.tagId())
                    + (t.includeDescendants() ? "+" : "");
            // group parenthesizes an AND/OR child, so NOT over an OR of a and b reads NOT (a OR
            // b).
            case Filter.Not n -> "NOT " + group(n.child(), tagName);
            case Filter.And a -> a.children().stream()
                    .map(c -> group(c, tagName))
                    .collect(Collectors.joining(" AND "));
            case Filter.Or o -> o.children().stream()
                    .map(c -> group(c, tagName))
                    .collect(Collectors.joining(" OR "));
        };
    }

    /** Parenthesize nested AND/OR groups so the flat join or a NOT stays unambiguous. */
    private static String group(Filter child, IntFunction<String> tagName) {
        String text = describe(child, tagName);
        // Only And and Or children are wrapped; a Not child or a leaf predicate is returned
        // unchanged.
        if (child instanceof Filter.And || child instanceof Filter.Or) {
            return "(" + text + ")";
        }
        return text;
    }

    private static String describeSeenCount(Filter.SeenCountPredicate p) {
        return "seen " + symbol(p.comparison()) + " " + p.count() + "×";
    }

    private static String symbol(Filter.Comparison comparison) {
        return switch (comparison) {
            case LT -> "<";
            case LE -> "≤";
            case EQ -> "=";
            case GE -> "≥";
            case GT -> ">";
        };
    }

    private static String describeImportedBetween(Filter.ImportedBetweenPredicate p) {
        // Any start at or below the epoch, including 0 or a negative value, counts as no lower
        // bound.
        boolean openStart = p.fromMillis() <= 0L;
        // toMillis is an inclusive end, so Long.MAX_VALUE means "no upper bound" (a fully
        // open range reads as any time).
        boolean openEnd = p.toMillis() == Long.MAX_VALUE;
        if (openStart && openEnd) {
            return "imported any time";
        }
        if (openEnd) {
            return "imported since " + date(p.fromMillis());
        }
        if (openStart) {
            // toMillis is inclusive, so one millisecond is added to name the first excluded
            // instant; an end 1 ms before midnight reads as before the following day.
            return "imported before " + date(p.toMillis() + 1);
        }
        // Both ends are shown as they are, because the end date here is itself included in the
        // range.
        return "imported " + date(p.fromMillis()) + "–" + date(p.toMillis());
    }

    private static long days(long millis) {
        return millis / DAY_MILLIS;
    }

    private static LocalDate date(long millis) {
        // Uses the JVM's default zone, so the same instant can show a different date on a machine
        // in another zone.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
