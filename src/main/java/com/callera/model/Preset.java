package com.callera.model;

/** A saved, ordered lineup of segments. */
public record Preset(int id, String name, long createdAt, Long lastUsedAt, int useCount, boolean pinned) {}
