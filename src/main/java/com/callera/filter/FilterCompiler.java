/*
 * Turns a filter tree into an SQL WHERE fragment with positional placeholders and a matching
 * parameter list. compile starts an empty list and compileNode walks the tree recursively. Each
 * leaf appends its values in the same order as the placeholders in the text it returns, and
 * compile then appends the not-deleted condition. Image columns are qualified with alias i, so the
 * enclosing query must give the image table that alias.
 */
package com.callera.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterCompiler {
    /**
     * params line up one to one with the ? marks in whereSql, left to right.
     */
    public record Compiled(String whereSql, List<Object> params) {}

    public static Compiled compile(Filter filter) {
        List<Object> params = new ArrayList<>();
        // The body is parenthesized before the deleted check is added, so an Or body cannot bind
        // as a OR (b AND not deleted).
        String body = compileNode(filter, params);
        // Predicates always combine with AND against the global "not deleted" rule.
        String where = "(" + body + ") AND i.deleted_at IS NULL";
        return new Compiled(where, params);
    }

    /**
     * Children are compiled depth first and their text is joined in that same order, which keeps
     * params aligned with the placeholders.
     */
    private static String compileNode(Filter filter, List<Object> params) {
        return switch (filter) {
            case Filter.All ignored -> "1=1";
            case Filter.FavoritePredicate ignored -> "i.favorite = 1";
            case Filter.UntaggedPredicate ignored ->
                "NOT EXISTS (SELECT 1 FROM image_tag it WHERE it.image_id = i.id)";
            case Filter.NamePredicate p -> {
                // Example: STARTS_WITH with text 50%_a gives the pattern 50\%\_a%, so % and _
                // typed by the user match only themselves.
                String escaped = escapeLike(p.text());
                String pattern = switch (p.match()) {
                    case CONTAINS -> "%" + escaped + "%";
                    case STARTS_WITH -> escaped + "%";
                    case ENDS_WITH -> "%" + escaped;
                    case EQUALS -> escaped;
                };
                params.add(pattern);
                yield "i.original_name LIKE ? ESCAPE '\\'";
            }
            case Filter.DetailPredicate p -> {
                String column = p.field() == Filter.DetailField.CREDIT
                        ? "i.credit" : "i.notes";
                if (p.text().isBlank()) {
                    // Blank text matches any image that has this field filled in.
                    yield "COALESCE(" + column + ", '') <> ''";
                }
                params.add("%" + escapeLike(p.text()) + "%");
                yield "COALESCE(" + column + ", '') LIKE ? ESCAPE '\\'";
            }
            case Filter.ImportedWithinPredicate p -> {
                // The cutoff is fixed when compile runs, so a compiled filter that runs later
                // still measures from that moment.
                long cutoff = System.currentTimeMillis() - p.durationMillis();
                params.add(cutoff);
                yield "i.imported_at >= ?";
            }
            case Filter.SeenCountPredicate p -> {
                params.add(p.count());
                yield "i.seen_count " + sqlOperator(p.comparison()) + " ?";
            }
            case Filter.FormatPredicate p -> {
                // Either JPEG extension matches both spellings.
                String format = p.format().toLowerCase(Locale.ROOT);
                if (format.equals("jpg") || format.equals("jpeg")) {
                    yield "LOWER(i.ext) IN ('jpg', 'jpeg')";
                }
                params.add(format);
                yield "LOWER(i.ext) = ?";
            }
            case Filter.OrientationPredicate p -> {
                // Sides within two percent of each other count as square.
                String square = "ABS(i.width - i.height) * 50 <= MAX(i.width, i.height)";
                yield switch (p.orientation()) {
                    case SQUARE -> square;
                    case PORTRAIT -> "i.height > i.width AND NOT (" + square + ")";
                    case LANDSCAPE -> "i.width > i.height AND NOT (" + square + ")";
                };
            }
            case Filter.ImportedBetweenPredicate p -> {
                params.add(p.fromMillis());
                params.add(p.toMillis());
                // BETWEEN is inclusive at both ends, and when from is greater than to no row
                // matches.
                yield "i.imported_at BETWEEN ? AND ?";
            }
            case Filter.NotSeenSincePredicate p -> {
                long cutoff = System.currentTimeMillis() - p.durationMillis();
                params.add(cutoff);
                // A null last_seen_at, meaning the image was never seen, counts as a match.
                yield "(i.last_seen_at IS NULL OR i.last_seen_at < ?)";
            }
            case Filter.TagPredicate p -> {
                if (!p.includeDescendants()) {
                    params.add(p.tagId());
                    yield "EXISTS (SELECT 1 FROM image_tag it WHERE it.image_id = i.id AND it.tag_id = ?)";
                }
                // includeDescendants == true: walk the tag tree downward
                params.add(p.tagId());
                // The recursive CTE seeds with the given id and keeps adding tags whose parent_id
                // is already in sub, so the tag and all its descendants count. Only one ? is
                // bound.
                yield """
                    EXISTS (
                        WITH RECURSIVE sub(id) AS (
                            SELECT ?
                            UNION ALL
                            SELECT t.id FROM tag t JOIN sub ON t.parent_id = sub.id
                        )
                        SELECT 1 FROM image_tag it WHERE it.image_id = i.id AND it.tag_id IN (SELECT id FROM sub)
                    )""";
            }
            case Filter.Not n -> "NOT (" + compileNode(n.child(), params) + ")";
            case Filter.And a -> combine(a.children(), " AND ", params);
            case Filter.Or o -> combine(o.children(), " OR ", params);
        };
    }

    private static String sqlOperator(Filter.Comparison comparison) {
        return switch (comparison) {
            case LT -> "<";
            case LE -> "<=";
            case EQ -> "=";
            case GE -> ">=";
            case GT -> ">";
        };
    }

    /** Escapes the LIKE wildcards so user text matches literally. */
    private static String escapeLike(String text) {
        // Backslashes are doubled first, so the backslashes added for % and _ are not doubled
        // again.
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String combine(List<Filter> children, String joiner,
                                    List<Object> params) {
        // An empty And and an empty Or both compile to 1=1, which matches every row.
        if (children.isEmpty()) return "1=1";
        List<String> parts = new ArrayList<>();
        for (Filter child : children) {
            parts.add("(" + compileNode(child, params) + ")");
        }
        return String.join(joiner, parts);
    }
}
