package com.callera.db;

import com.callera.db.dao.ImageDao;
import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.model.ImageRecord;
import com.callera.model.SortOrder;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Sort orders, and loading of sorts and filters saved with the removed rating conditions.
 */
class SortOrderQueryTest {

    private Database database;
    private ImageDao imageDao;

    private int delta, alpha, charlie, bravo;

    @BeforeEach
    void setUp(@TempDir Path tempDir) {
        database = new Database(tempDir.resolve("test.db"));
        imageDao = new ImageDao(database.connection());

        long now = System.currentTimeMillis();
        // Insertion order matches neither name order nor size order, so each sort has to reorder
        // the rows.
        delta   = imageDao.insert("h1", "png", "delta.png",   10, 10, 300, now - 4000, null); // oldest
        alpha   = imageDao.insert("h2", "png", "alpha.png",   10, 10, 100, now - 3000, null);
        charlie = imageDao.insert("h3", "png", "Charlie.png", 10, 10, 400, now - 2000, null); // largest (400 bytes)
        bravo   = imageDao.insert("h4", "png", "bravo.png",   10, 10, 200, now - 1000, null); // newest

        // Only alpha and charlie are practiced; delta and bravo never are. alpha is practiced twice,
        // most recently (now > now-500) - so it's both most-practiced and most-recently-practiced.
        imageDao.recordView(alpha, null, now, 1000);
        // One millisecond after the first view, so alpha's latest view is strictly the newest of
        // all.
        imageDao.recordView(alpha, null, now + 1, 1000);
        imageDao.recordView(charlie, null, now - 500, 1000);
    }

    @AfterEach
    void tearDown() {
        database.close();
    }

    private List<Integer> order(SortOrder sort) {
        // Filter.All keeps all four images, so only the sort decides the order.
        return imageDao.query(new Filter.All(), sort, null).stream().map(ImageRecord::id).toList();
    }

    @Test
    void sortOrders() {
        assertEquals(List.of(bravo, charlie, alpha, delta), order(SortOrder.NEWEST));
        assertEquals(List.of(delta, alpha, charlie, bravo), order(SortOrder.OLDEST));

        // "Charlie" starts with a capital, and C sorts before a in byte order, so case-sensitive
        // sorting would put it first.
        assertEquals(List.of(alpha, bravo, charlie, delta), order(SortOrder.NAME)); // case-insensitive: alpha, bravo, charlie, delta
        assertEquals(List.of(delta, charlie, bravo, alpha), order(SortOrder.NAME_DESC));

        // practice orders: only alpha and charlie were practiced
        assertEquals(alpha, order(SortOrder.MOST_PRACTICED).get(0));
        assertEquals(List.of(alpha, charlie), order(SortOrder.RECENTLY_PRACTICED).subList(0, 2));
        // A set, because the two never-practiced images tie and may come in either order.
        assertEquals(Set.of(delta, bravo), Set.copyOf(order(SortOrder.LEAST_RECENTLY_PRACTICED).subList(0, 2)));

        assertEquals(charlie, order(SortOrder.LARGEST).get(0)); // 400 bytes

        // RANDOM returns all four images
        assertEquals(4, order(SortOrder.RANDOM).size());
    }

    @Test
    void aSavedRatingSortFallsBackToNewest() {
        // a saved RATING sort order must still parse
        assertEquals(SortOrder.NEWEST, SortOrder.parse("RATING"));
    }

    @Test
    void ratingColumnsAreGone() throws SQLException {
        // a fresh database must not carry the rating/difficulty/review_later columns
        List<String> columns = new ArrayList<>();
        try (ResultSet rs = database.connection().createStatement().executeQuery("PRAGMA table_info(image)")) {
            while (rs.next()) {
                columns.add(rs.getString("name"));
            }
        }
        assertFalse(columns.contains("rating"));
        assertFalse(columns.contains("difficulty"));
        assertFalse(columns.contains("review_later"));
    }

    @Test
    void filtersSavedWithRatingConditionsStillLoad() {
        // a saved rating condition decodes as All
        String json = "{\"version\":1,\"filter\":{\"type\":\"and\",\"children\":["
                + "{\"type\":\"rating\",\"comparison\":\"GE\",\"stars\":3},"
                + "{\"type\":\"favorite\"}]}}";

        // Inside an And, All leaves the result set unchanged, so the loaded filter still means
        // favorites only.
        assertEquals(new Filter.And(List.of(new Filter.All(), new Filter.FavoritePredicate())),
                FilterCodec.decode(json));
    }
}
