package com.callera.model;

import java.util.List;

/**
 * An image in the library. Its tags are loaded into {@link #tagIds()} when constructed.
 */
public record ImageRecord(
        int id,
        String hash,
        String ext,
        String originalName,
        int width,
        int height,
        long byteSize,
        long importedAt,
        String sourcePath,
        boolean favorite,
        Long lastSeenAt,
        int seenCount,
        Long deletedAt,
        List<Integer> tagIds,
        String credit,
        String notes) {

    /** Copy with the favorite flag replaced — leaves every other field untouched. */
    public ImageRecord withFavorite(boolean newFavorite) {
        // Arguments follow the record header's order; reordering or adding a component means
        // updating this call.
        return new ImageRecord(id, hash, ext, originalName, width, height, byteSize,
                importedAt, sourcePath, newFavorite, lastSeenAt, seenCount, deletedAt, tagIds, credit, notes);
    }

    /** In the trash. */
    public boolean isDeleted() {
        // Any non-null value, including 0, counts as trashed.
        return deletedAt != null;
    }
}
