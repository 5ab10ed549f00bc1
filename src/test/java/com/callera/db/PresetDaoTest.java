/*
 * Tests PresetDao against a fresh SQLite file for each test. A preset's SessionSpec must save and
 * load back field by field, and names must be unique. An update replaces the segments inside a
 * transaction that must roll back on failure. listAll puts pinned presets first, recordUsed counts
 * uses and stamps lastUsedAt, and delete removes a preset's segments. setUp opens the Database
 * before each test and tearDown closes it after, so every DAO call runs on an open connection.
 */
package com.callera.db;

import com.callera.db.dao.PresetDao;
import com.callera.filter.Filter;
import com.callera.model.OrderMode;
import com.callera.model.Preset;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.TickBehavior;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PresetDaoTest {

    private Database database;
    /**
     * Rebuilt in setUp for every test, on that test's own database.
     */
    private PresetDao presetDao;

    @AfterEach
    void tearDown() {
        database.close();
    }

    @BeforeEach
    void setUp(@TempDir Path tempDir) {
        database = new Database(tempDir.resolve("test.db"));
        presetDao = new PresetDao(database.connection());
    }

    /**
     * Arguments map, in order, to filter, item count, order mode, seconds per image, tick
     * behaviour and break seconds, as the round-trip assertions below confirm.
     */
    private Segment sampleSegment() {
        return Segment.filterSegment(new Filter.FavoritePredicate(), 10, OrderMode.RANDOM, 30, TickBehavior.BREAK, 5);
    }

    // ===== Round-trip =====

    @Test
    void savedPresetRoundTripsItsSegment() {
        int id = presetDao.create("Warm-up", SessionSpec.single(sampleSegment()));

        SessionSpec loaded = presetDao.loadSpec(id);
        assertEquals(1, loaded.segments().size());
        Segment segment = loaded.segments().get(0);
        // Compared against a new instance, so this passes only if the filter equals by value once
        // it is rebuilt from storage.
        assertEquals(new Filter.FavoritePredicate(), segment.filter());
        assertEquals(10, segment.itemCount());
        assertEquals(OrderMode.RANDOM, segment.orderMode());
        assertEquals(30, segment.secondsPerImage());
        assertEquals(TickBehavior.BREAK, segment.tickBehavior());
        assertEquals(5, segment.breakSeconds());
    }

    @Test
    void duplicatePresetNameIsRejected() {
        presetDao.create("Warm-up", SessionSpec.single(sampleSegment()));
        // A second create with the same name must throw IllegalStateException, leaving the first
        // preset in place.
        assertThrows(IllegalStateException.class,
                () -> presetDao.create("Warm-up", SessionSpec.single(sampleSegment())));
    }

    @Test
    void aFailedUpdateKeepsTheOldSegments() {
        int id = presetDao.create("Warm-up", SessionSpec.single(sampleSegment()));
        // A segment with no order mode fails while its row is written, after the old ones are
        // deleted in the same transaction.
        Segment broken = Segment.filterSegment(null, 10, null, 30, TickBehavior.BREAK, 5);
        assertThrows(RuntimeException.class, () -> presetDao.update(id, SessionSpec.single(broken)));
        // Still one segment: the deletion of the old segments was undone together with the failed
        // insert.
        assertEquals(1, presetDao.loadSpec(id).segments().size());
    }

    // ===== Listing / pinning / use tracking =====

    @Test
    void pinnedPresetsSortBeforeUnpinnedRegardlessOfRecency() {
        int older = presetDao.create("Older", SessionSpec.single(sampleSegment()));
        int newer = presetDao.create("Newer", SessionSpec.single(sampleSegment()));
        presetDao.recordUsed(older);
        // newer is used last, so ordering by recency alone would put it first; pinning older has
        // to override that.
        presetDao.recordUsed(newer); // newer was used more recently, but won't be pinned

        presetDao.setPinned(older, true);

        List<Preset> all = presetDao.listAll();
        assertEquals(older, all.get(0).id());
        assertEquals(newer, all.get(1).id());
    }

    @Test
    void recordUsedBumpsUseCountAndLastUsedAt() {
        int id = presetDao.create("Warm-up", SessionSpec.single(sampleSegment()));
        // A preset that has never been used has no last-use time.
        assertTrue(presetDao.get(id).orElseThrow().lastUsedAt() == null);

        presetDao.recordUsed(id);
        presetDao.recordUsed(id);

        Preset preset = presetDao.get(id).orElseThrow();
        // Counting starts at zero, so two recordUsed calls give 2.
        assertEquals(2, preset.useCount());
        assertTrue(preset.lastUsedAt() != null);
    }

    @Test
    void deletingAPresetRemovesItsSegments() {
        int id = presetDao.create("Warm-up", SessionSpec.single(sampleSegment()));
        presetDao.delete(id);
        // loadSpec on a deleted id gives an empty segment list rather than throwing.
        assertEquals(0, presetDao.loadSpec(id).segments().size());
    }
}
