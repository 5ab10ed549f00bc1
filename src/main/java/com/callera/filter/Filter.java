package com.callera.filter;

import java.util.List;

/**
 * Sealed, so the pattern switches in FilterCodec and FilterCompiler need no default; a new
 * permitted type stops them compiling until it is handled.
 */
public sealed interface Filter permits
        Filter.All, Filter.TagPredicate, Filter.FavoritePredicate,
        Filter.NamePredicate, Filter.DetailPredicate,
        Filter.ImportedBetweenPredicate, Filter.ImportedWithinPredicate,
        Filter.NotSeenSincePredicate, Filter.UntaggedPredicate,
        Filter.SeenCountPredicate, Filter.FormatPredicate,
        Filter.OrientationPredicate,
        Filter.And, Filter.Or, Filter.Not {

    record All() implements Filter {}

    /**
     * With includeDescendants, images tagged with any tag below tagId in the tag tree match too.
     */
    record TagPredicate(int tagId, boolean includeDescendants) implements Filter {}

    record FavoritePredicate() implements Filter {}

    enum TextMatch { CONTAINS, STARTS_WITH, ENDS_WITH, EQUALS }

    /**
     * Compared against the image's original name; % and _ in text match literally.
     */
    record NamePredicate(TextMatch match, String text) implements Filter {}

    /** Free-text columns of an image besides its name. */
    enum DetailField { CREDIT, NOTES }

    /** Matches images whose chosen detail field contains {@code text}; blank text matches any non-empty field. */
    record DetailPredicate(DetailField field, String text) implements Filter {}

    /** Matches images imported between {@code fromMillis} and {@code toMillis} inclusive. */
    record ImportedBetweenPredicate(long fromMillis, long toMillis) implements Filter {}

    /** Matches images imported at or after {@code now - durationMillis}. */
    record ImportedWithinPredicate(long durationMillis) implements Filter {}

    /** Matches images not seen since {@code now - durationMillis} (or never seen). */
    record NotSeenSincePredicate(long durationMillis) implements Filter {}

    record UntaggedPredicate() implements Filter {}

    enum Comparison { LT, LE, EQ, GE, GT }

    record SeenCountPredicate(Comparison comparison, long count) implements Filter {}

    /** Matches the image file format (its extension), compared ignoring case. */
    record FormatPredicate(String format) implements Filter {}

    /**
     * Sides within two percent of each other count as SQUARE, never as PORTRAIT or LANDSCAPE.
     */
    enum Orientation { PORTRAIT, LANDSCAPE, SQUARE }

    record OrientationPredicate(Orientation orientation) implements Filter {}

    /**
     * An empty And matches everything.
     */
    record And(List<Filter> children) implements Filter {}

    /**
     * An empty Or also matches everything, not nothing.
     */
    record Or(List<Filter> children) implements Filter {}

    record Not(Filter child) implements Filter {}
}
