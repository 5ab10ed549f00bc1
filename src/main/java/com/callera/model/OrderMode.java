package com.callera.model;

/** How a segment arranges its image set. */
public enum OrderMode {
    /**
     * A segment's order; SortOrder.RANDOM is the separate gallery sort.
     */
    RANDOM,
    SEQUENTIAL
}
