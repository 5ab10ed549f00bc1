package com.callera.model;

/** Per-item override deciding what to do when a candidate's file already exists in the library. */
public enum DuplicateAction {
    /** Apply the import's tags / credit / notes onto the existing image. */
    UPDATE,
    /** Replace the existing image file with the candidate. */
    OVERWRITE,
    /** Leave the existing image untouched. */
    SKIP
}
