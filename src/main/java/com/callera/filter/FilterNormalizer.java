/*
 * Rewrites a filter tree into an equivalent, simpler shape. negationNormal first pushes every Not
 * down to the leaves, then simplify flattens and prunes the And/Or structure. Leaves and Not nodes
 * pass through simplify untouched.
 */
package com.callera.filter;

import java.util.ArrayList;
import java.util.List;

public final class FilterNormalizer {
    private FilterNormalizer() {
    }

    public static Filter normalize(Filter filter) {
        return simplify(negationNormal(filter, false));
    }

    /**
     * Applies De Morgan's laws: under negation And becomes Or and the reverse, with each child
     * negated, and every Not toggles the flag. For example, Not(And(A, Not(Not(B)))) becomes
     * Or(Not A, Not B). A leaf is wrapped in Not only when the flag is set.
     */
    private static Filter negationNormal(Filter f, boolean negate) {
        return switch (f) {
            case Filter.Not(Filter child) -> negationNormal(child, !negate);
            case Filter.And(List<Filter> children) -> {
                List<Filter> mapped = children.stream()
                        .map(c -> negationNormal(c, negate))
                        .toList();
                yield negate ? new Filter.Or(mapped) : new Filter.And(mapped);
            }
            case Filter.Or(List<Filter> children) -> {
                List<Filter> mapped = children.stream()
                        .map(c -> negationNormal(c, negate))
                        .toList();
                yield negate ? new Filter.And(mapped) : new Filter.Or(mapped);
            }
            default -> negate ? new Filter.Not(f) : f;
        };
    }

    /**
     * Children are simplified before flattening, so a same-kind child is already flat and splicing
     * its children in one level is enough. An And left with no children becomes All, and a single
     * survivor replaces its group.
     */
    private static Filter simplify(Filter f) {
        boolean isAnd = f instanceof Filter.And;
        List<Filter> children = switch (f) {
            case Filter.And(List<Filter> c) -> c;
            case Filter.Or(List<Filter> c) -> c;
            default -> null;
        };
        if (children == null) {
            return f;
        }
        List<Filter> flat = new ArrayList<>();
        for (Filter child : children) {
            Filter s = simplify(child);
            if (s instanceof Filter.All) {
                if (isAnd) {
                    continue;       // drop "all" from conjunctions
                }
                return new Filter.All();      // a disjunction containing "all" matches everything
            }
            if (isAnd && s instanceof Filter.And(List<Filter> grandchildren)) {
                flat.addAll(grandchildren);
            } else if (!isAnd && s instanceof Filter.Or(List<Filter> grandchildren)) {
                flat.addAll(grandchildren);
            } else {
                flat.add(s);
            }
        }
        if (flat.isEmpty()) {
            return new Filter.All();
        }
        if (flat.size() == 1) {
            return flat.get(0);
        }
        return isAnd ? new Filter.And(flat) : new Filter.Or(flat);
    }
}
