package com.callera.db;

import com.callera.db.dao.ImageDao;
import com.callera.db.dao.TagDao;
import com.callera.filter.Filter;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Filter AST compiled to SQL, run against a real SQLite database — verifies recursive tag
 * descendants, the NOT predicate, and soft-delete exclusion end to end.
 */
class FilterQueryIntegrationTest {

    private Database database;
    private ImageDao imageDao;

    private int animalTag, dogTag, huskyTag, nudeTag;
    private int img1, img2, img3, img4, img5;

    /**
     * A new database per test keeps tag and image ids from leaking across tests.
     */
    @BeforeEach
    void setUp(@TempDir Path tempDir) {
        database = new Database(tempDir.resolve("test.db"));
        imageDao = new ImageDao(database.connection());
        TagDao tagDao = new TagDao(database.connection());

        // Three levels: husky reaches animal only through dog, so descendant matching has to
        // recurse past one level.
        animalTag = tagDao.create("animal", null);
        dogTag = tagDao.create("dog", animalTag);
        huskyTag = tagDao.create("husky", dogTag);
        nudeTag = tagDao.create("nude", null);

        img1 = insertImage("h1"); // dog
        img2 = insertImage("h2"); // husky (subtype of dog)
        img3 = insertImage("h3"); // nude
        img4 = insertImage("h4"); // untagged
        img5 = insertImage("h5"); // dog + nude
        imageDao.addTags(img1, Set.of(dogTag));
        imageDao.addTags(img2, Set.of(huskyTag));
        imageDao.addTags(img3, Set.of(nudeTag));
        imageDao.addTags(img5, Set.of(dogTag, nudeTag));
    }

    @AfterEach
    void tearDown() {
        database.close();
    }

    private int insertImage(String hash) {
        // Every fixture image is the same 100 by 100 square, 1000 bytes, imported now, so only
        // tags set them apart.
        return imageDao.insert(hash, "png", hash + ".png", 100, 100, 1000, System.currentTimeMillis(), null);
    }

    @Test
    void tagPredicateWithDescendantsMatchesWholeSubtree() {
        // animal + descendants → dog(img1), husky(img2), dog+nude(img5); nude-only img3 excluded
        List<ImageRecord> results = imageDao.query(
                new Filter.TagPredicate(animalTag, true), OrderMode.SEQUENTIAL, null);
        assertEquals(Set.of(img1, img2, img5), ids(results));
    }

    @Test
    void tagPredicateWithoutDescendantsIsExact() {
        // dog only → img1, img5
        List<ImageRecord> results = imageDao.query(
                new Filter.TagPredicate(dogTag, false), OrderMode.SEQUENTIAL, null);
        assertEquals(Set.of(img1, img5), ids(results));
    }

    @Test
    void notNudeExcludesTaggedImages() {
        // dog AND NOT nude → img1, img2 (img5 is dog+nude)
        Filter filter = new Filter.And(List.of(
                new Filter.TagPredicate(dogTag, true),
                new Filter.Not(new Filter.TagPredicate(nudeTag, false)))); 
        List<ImageRecord> results = imageDao.query(filter, OrderMode.SEQUENTIAL, null);
        assertEquals(Set.of(img1, img2), ids(results));
    }

    @Test
    void untaggedPredicateFindsOnlyUntaggedImages() {
        // img4 has no tags at all
        List<ImageRecord> results = imageDao.query(new Filter.UntaggedPredicate(), OrderMode.SEQUENTIAL, null);
        assertEquals(Set.of(img4), ids(results));
    }

    @Test
    void softDeletedImagesAreAlwaysExcluded() {
        // The row stays in the table with its tags, so its absence from the result comes from the
        // query itself.
        imageDao.softDelete(img1, System.currentTimeMillis());
        List<ImageRecord> results = imageDao.query(
                new Filter.TagPredicate(dogTag, true), OrderMode.SEQUENTIAL, null);
        assertTrue(ids(results).contains(img5));
        assertTrue(!ids(results).contains(img1));
    }

    @Test
    void conditionPredicatesCompileToWorkingSql() {
        long now = System.currentTimeMillis();
        // Timestamps are in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 86_400_000L;

        // portrait, with SQL LIKE wildcard characters in its name
        int portrait = imageDao.insert("p1", "jpeg", "Pose_50%_ref.JPEG", 800, 1200, 3 * 1024 * 1024, now, null);
        int landscape = imageDao.insert("l1", "png", "landscape.png", 1200, 800, 500 * 1024, now - 40 * day, null);
        // 1000 by 990 is 1% off square, inside the tolerance, so it must count as square and as
        // neither portrait nor landscape.
        int nearSquare = imageDao.insert("s1", "bmp", "scan.bmp", 1000, 990, 1000, now - 40 * day, null);

        // orientation, with tolerance around square
        assertEquals(Set.of(portrait), ids(query(new Filter.OrientationPredicate(Filter.Orientation.PORTRAIT))));
        assertEquals(Set.of(landscape), ids(query(new Filter.OrientationPredicate(Filter.Orientation.LANDSCAPE))));
        // Only contains is checked, because the five 100 by 100 fixtures are square as well.
        assertTrue(ids(query(new Filter.OrientationPredicate(Filter.Orientation.SQUARE))).contains(nearSquare));

        // format treats jpeg and jpg as the same
        assertEquals(Set.of(portrait), ids(query(new Filter.FormatPredicate("jpg"))));

        // tracking stats, each next to an untouched image (0/never) to prove the predicate discriminates
        imageDao.setSeenStats(landscape, now, 5);
        // Landscape was seen 5 times; every other image was seen 0 times.
        assertEquals(Set.of(landscape), ids(query(new Filter.SeenCountPredicate(Filter.Comparison.GE, 3))));

        // NOT imported within 30 days: both 40-day-old images qualify
        assertEquals(Set.of(landscape, nearSquare),
                ids(query(new Filter.Not(new Filter.ImportedWithinPredicate(30 * day)))));

        // name matching containing a LIKE wildcard: "50%_" must match literally only the one name
        assertEquals(Set.of(portrait), ids(query(new Filter.NamePredicate(Filter.TextMatch.CONTAINS, "50%_"))));
        // starts-with ignores case; a wildcard in the search text stays literal
        assertEquals(Set.of(portrait), ids(query(new Filter.NamePredicate(Filter.TextMatch.STARTS_WITH, "pose"))));
        assertEquals(Set.of(), ids(query(new Filter.NamePredicate(Filter.TextMatch.CONTAINS, "50%x"))));
    }

    @Test
    void detailPredicateMatchesCreditAndNotesIncludingEmptyChecks() {
        imageDao.setDetails(img1, "Photo by Sam Lee", "model: Ana");
        imageDao.setDetails(img2, null, "Ana again, 2nd pose");
        // Credit here is blank and notes are empty. Neither counts as a value.
        imageDao.setDetails(img3, "   ", "");      // whitespace-only credit counts as "no credit"
        // img4 and img5 were never touched: NULL detail columns

        var credit = Filter.DetailField.CREDIT;
        var notes = Filter.DetailField.NOTES;

        // match, case-insensitive, leaves NULLs out
        assertEquals(Set.of(img1), ids(query(new Filter.DetailPredicate(credit, "sam"))));
        assertEquals(Set.of(img1, img2), ids(query(new Filter.DetailPredicate(notes, "ANA"))));

        // empty search text matches any non-blank value, so only img1 has a credit
        assertEquals(Set.of(img1), ids(query(new Filter.DetailPredicate(credit, ""))));

        // NOT includes NULLs: they count as "no credit" and as "no notes"
        assertEquals(Set.of(img2, img3, img4, img5),
                ids(query(new Filter.Not(new Filter.DetailPredicate(credit, "")))));
        // img1 and img2 both contain "ana" in their notes. img3 has empty notes, and img4 and img5
        // have NULL notes.
        assertEquals(Set.of(img3, img4, img5),
                ids(query(new Filter.Not(new Filter.DetailPredicate(notes, "ana")))));
    }

    private List<ImageRecord> query(Filter filter) {
        return imageDao.query(filter, OrderMode.SEQUENTIAL, null);
    }

    /**
     * A set, because these tests check membership and not order.
     */
    private static Set<Integer> ids(List<ImageRecord> records) {
        return records.stream().map(ImageRecord::id).collect(Collectors.toSet());
    }
}
