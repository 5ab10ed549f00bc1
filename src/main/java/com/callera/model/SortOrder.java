package com.callera.model;

/** The sort options, each carrying its display label and the fragment spliced into an
 *  ORDER BY over the gallery query's aliases (i = image). */
public enum SortOrder {
    /**
     * Ties on the timestamp fall back to id, so equal import times still sort in a fixed order.
     */
    NEWEST("Newest first", "i.imported_at DESC, i.id DESC"),
    OLDEST("Oldest first", "i.imported_at ASC, i.id ASC"),
    /**
     * SQLite's NOCASE folds only ASCII letters.
     */
    NAME("Name A–Z", "i.original_name COLLATE NOCASE ASC, i.id ASC"),
    NAME_DESC("Name Z–A", "i.original_name COLLATE NOCASE DESC, i.id DESC"),
    // The IS NULL / IS NOT NULL keys place never-practiced images explicitly.
    RECENTLY_PRACTICED("Recently practiced", "i.last_seen_at IS NULL, i.last_seen_at DESC, i.id ASC"),
    /**
     * False (0) sorts first, so never-practiced images lead here. In RECENTLY_PRACTICED the same
     * key puts them last.
     */
    LEAST_RECENTLY_PRACTICED("Least recently practiced", "i.last_seen_at IS NOT NULL, i.last_seen_at ASC, i.id ASC"),
    /**
     * Equal counts fall back to newest import, not to id.
     */
    MOST_PRACTICED("Most practiced", "i.seen_count DESC, i.imported_at DESC"),
    LEAST_PRACTICED("Least practiced", "i.seen_count ASC, i.imported_at DESC"),
    LARGEST("Largest file", "i.byte_size DESC, i.id ASC"),
    RANDOM("Random", "RANDOM()");          // reshuffled per query

    /** What a sort picker displays. */
    public final String label;
    /** The ORDER BY fragment — safe to concatenate, it is not user input. */
    public final String sql;

    SortOrder(String label, String sql) {
        this.label = label;
        this.sql = sql;
    }

    /** Resolve a persisted or incoming sort name, defaulting to NEWEST on anything unknown. */
    public static SortOrder parse(String name) {
        if (name == null) return NEWEST;
        try {
            // valueOf is case-sensitive, so "newest" or a renamed constant's stored name resolves
            // to NEWEST.
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return NEWEST;
        }
    }
}
