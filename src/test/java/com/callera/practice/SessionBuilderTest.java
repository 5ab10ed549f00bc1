/*
 * Checks SessionBuilder.resolve against a real LibraryService created in a JUnit temporary
 * directory and closed by try-with-resources. The first test shows that a filter segment's item
 * count is only an upper bound: resolve trims with subList only when more ids come back than the
 * count. The second test shows that a view-backed segment reads the saved view's filter each time
 * it is resolved, not when it is loaded. After the view is deleted, the segment resolves to an
 * empty list.
 */
package com.callera.practice;

import com.callera.db.dao.ImageDao;
import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.TickBehavior;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionBuilderTest {

    @Test
    void segmentShrinksWhenFilterMatchesFewerImagesThanRequestedCount(@TempDir Path tempDir) {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            ImageDao imageDao = library.images();
            for (int i = 0; i < 3; i++) {
                imageDao.insert("hash" + i, "png", "img" + i + ".png", 10, 10,
                        100L, System.currentTimeMillis(), null);
            }

            // Five items are asked for but only three images exist, so the trim in resolve never
            // fires and the result keeps the query's size of three.
            Segment segment = Segment.filterSegment(
                    new Filter.All(), 5, OrderMode.SEQUENTIAL, 0, TickBehavior.ADVANCE_IMMEDIATELY, 0);
            SessionSpec spec = SessionSpec.single(segment);

            List<ResolvedSegment> resolved = new SessionBuilder().resolve(spec, library);

            Assertions.assertEquals(1, resolved.size());
            Assertions.assertEquals(3, resolved.get(0).imageIds().size());
        }
    }

    @Test
    void viewSegmentDrawsFromTheViewsCurrentFilterAndNothingOnceDeleted(@TempDir Path tempDir) {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            int a = library.images().insert("hashA", "png", "a.png", 10, 10, 100L, 1L, null);
            library.images().insert("hashB", "png", "b.png", 10, 10, 100L, 2L, null);
            library.images().setFavorite(a, true);

            // The favorite predicate matches only image a, which was flagged just above.
            int viewId = library.savedViews().create("Faves", new Filter.FavoritePredicate());
            Segment segment = Segment.viewSegment(viewId, null, OrderMode.SEQUENTIAL, 0,
                    TickBehavior.ADVANCE_IMMEDIATELY, 0);
            int presetId = library.presets().create("From view", SessionSpec.single(segment));

            // Resolved once now: only the favorite.
            SessionSpec loaded = library.presets().loadSpec(presetId);
            // The stored spec keeps the view's id, not a copy of its filter, which is what the
            // next steps rely on.
            Assertions.assertEquals(viewId, loaded.segments().get(0).viewId());
            List<ResolvedSegment> first = new SessionBuilder().resolve(loaded, library);
            Assertions.assertEquals(List.of(a), first.get(0).imageIds());

            // Edit the view's filter: the segment, loaded before the edit, resolves fresh.
            library.savedViews().updateFilter(viewId, new Filter.All());
            List<ResolvedSegment> second = new SessionBuilder().resolve(loaded, library);
            Assertions.assertEquals(2, second.get(0).imageIds().size());

            // Delete the view: the segment still loads, but resolves nothing.
            library.savedViews().delete(viewId);
            SessionSpec afterDelete = library.presets().loadSpec(presetId);
            // Once the view is deleted, the reloaded segment has a null view id. filterOf returns
            // null for it and resolve substitutes an empty list, so the segment is not an error.
            Assertions.assertNull(afterDelete.segments().get(0).viewId());
            List<ResolvedSegment> third = new SessionBuilder().resolve(afterDelete, library);
            Assertions.assertEquals(List.of(), third.get(0).imageIds());
        }
    }
}
