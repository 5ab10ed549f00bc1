package com.callera.model;

/** Per-file decision recorded while previewing a batch. */
public enum ImportStatus {
    /**
     * Only NEW starts included; NEW and ALREADY_IN_LIBRARY are includable.
     */
    NEW,
    /** Its hash matches an image already in the library — importing would be a duplicate. */
    ALREADY_IN_LIBRARY,
    DUPLICATE_IN_BATCH,
    UNREADABLE
}
