package com.callera.model;

import com.callera.filter.Filter;

import java.util.List;

/**
 * A saved filter — a named {@link Filter} stored in the database.
 */
public record SavedView(int id, String name, Filter filter, long createdAt) {

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week, computed in long.
     */
    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /**
     * The built-in views (ids below zero). {@link #filter} is the predicate each one
     * selects its images with.
     */
    public static final List<SavedView> BUILT_INS = List.of(
            new SavedView(-1, "Recently imported",
                    new Filter.ImportedWithinPredicate(WEEK_MILLIS), 0L),
            new SavedView(-3, "Favorites", new Filter.FavoritePredicate(), 0L),
            new SavedView(-4, "Untagged", new Filter.UntaggedPredicate(), 0L));

    /** Setting key controlling whether the built-in views are shown. */
    public static final String BUILT_INS_SETTING = "builtin_views";

    public boolean isBuiltIn() {
        // MetaWriter relies on the same rule, writing a negative default-view id as is.
        return id < 0;
    }

    /** True unless the setting value is {@code "off"}; a missing setting counts as shown. */
    public static boolean builtInsShown(String hidden) {
        // Case-sensitive: only exactly "off" hides them, while null or "OFF" shows them.
        return !"off".equals(hidden);
    }
}
