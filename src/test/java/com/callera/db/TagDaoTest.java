/*
 * Checks the tag-tree rules in TagDao and the exclusive-children behaviour of ImageDao.addTags.
 * Each test gets a fresh database file in a JUnit temporary directory. setUp builds both DAOs on
 * one shared connection, so tags created through TagDao are visible when tagging images, and
 * tearDown closes the database afterwards. The cases cover cycle and self-parent rejection,
 * sibling name uniqueness, child reassignment on delete, per-tag flags, and whether sibling tags
 * on an image replace each other or accumulate.
 */
package com.callera.db;

import com.callera.db.dao.ImageDao;
import com.callera.db.dao.TagDao;
import com.callera.model.ImageRecord;
import com.callera.model.Tag;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagDaoTest {

    private Database database;
    private TagDao tagDao;
    private ImageDao imageDao;

    @BeforeEach
    void setUp(@TempDir Path tempDir) {
        database = new Database(tempDir.resolve("test.db"));
        tagDao = new TagDao(database.connection());
        imageDao = new ImageDao(database.connection());
    }

    @AfterEach
    void tearDown() {
        database.close();
    }

    /**
     * The tree is animal > dog > husky; moving animal under husky would form a cycle, so reparent
     * must throw IllegalStateException.
     */
    @Test
    void reparentingATagUnderItsOwnDescendantIsRejected() {
        int animal = tagDao.create("animal", null);
        int dog = tagDao.create("dog", animal);
        int husky = tagDao.create("husky", dog);

        Assertions.assertThrows(IllegalStateException.class, () -> tagDao.reparent(animal, husky));
    }

    @Test
    void reparentingATagUnderItselfIsRejected() {
        int animal = tagDao.create("animal", null);

        Assertions.assertThrows(IllegalStateException.class, () -> tagDao.reparent(animal, animal));
    }

    @Test
    void duplicateSiblingNamesAreRejected() {
        int animal = tagDao.create("animal", null);
        tagDao.create("dog", animal);

        Assertions.assertThrows(IllegalStateException.class, () -> tagDao.create("dog", animal));
    }

    /**
     * Once dog is removed from animal > dog > husky, husky must hang directly from animal.
     */
    @Test
    void deletingATagReassignsChildrenToItsParent() {
        int animal = tagDao.create("animal", null);
        int dog = tagDao.create("dog", animal);
        int husky = tagDao.create("husky", dog);

        tagDao.deleteReassignChildren(dog);

        Assertions.assertEquals(animal, ((Tag) tagDao.get(husky).orElseThrow()).parentId());
    }

    @Test
    void groupOnlyAndExclusiveChildrenAreStoredPerTag() {
        int view = tagDao.create("view", null);
        int front = tagDao.create("front", view);

        Assertions.assertFalse(((Tag) tagDao.get(view).orElseThrow()).groupOnly());
        tagDao.setGroupOnly(view, true);
        tagDao.setExclusiveChildren(view, true);

        Assertions.assertTrue(((Tag) tagDao.get(view).orElseThrow()).groupOnly());
        Assertions.assertTrue(((Tag) tagDao.get(view).orElseThrow()).exclusiveChildren());
        // Flags belong to the tag row, not to subtree membership.
        Assertions.assertFalse(((Tag) tagDao.get(front).orElseThrow()).groupOnly());
    }

    /**
     * With view exclusive, back replaces front on the second call. hands is a root tag, so it has
     * no siblings to drop and stays.
     */
    @Test
    void addingAChildOfAnExclusiveParentReplacesItsSibling() {
        int view = tagDao.create("view", null);
        int front = tagDao.create("front", view);
        int back = tagDao.create("back", view);
        int hands = tagDao.create("hands", null);
        tagDao.setExclusiveChildren(view, true);
        int image = imageDao.insert("h1", "png", "a.png", 10, 10, 10L, 0L, null);

        imageDao.addTags(image, List.of(front, hands));
        imageDao.addTags(image, List.of(back));

        Assertions.assertEquals(Set.of(back, hands),
                Set.copyOf(((ImageRecord) imageDao.findById(image).orElseThrow()).tagIds()));
    }

    /**
     * One call processes tags in list order, so back's sibling delete removes the front link that
     * was just added.
     */
    @Test
    void whenTwoExclusiveSiblingsAreAddedTogetherTheLaterWins() {
        int view = tagDao.create("view", null);
        int front = tagDao.create("front", view);
        int back = tagDao.create("back", view);
        tagDao.setExclusiveChildren(view, true);
        int image = imageDao.insert("h1", "png", "a.png", 10, 10, 10L, 0L, null);

        imageDao.addTags(image, List.of(front, back));

        // Compared as a List because exactly one tag remains, so its order cannot vary.
        Assertions.assertEquals(List.of(back), ((ImageRecord) imageDao.findById(image).orElseThrow()).tagIds());
    }

    /**
     * figure is never marked exclusive, so the sibling delete matches nothing and both links
     * remain.
     */
    @Test
    void siblingsOfANonExclusiveParentAccumulate() {
        int figure = tagDao.create("figure", null);
        int hands = tagDao.create("hands", figure);
        int feet = tagDao.create("feet", figure);
        int image = imageDao.insert("h1", "png", "a.png", 10, 10, 10L, 0L, null);

        imageDao.addTags(image, List.of(hands));
        imageDao.addTags(image, List.of(feet));

        Assertions.assertEquals(Set.of(hands, feet),
                Set.copyOf(((ImageRecord) imageDao.findById(image).orElseThrow()).tagIds()));
    }
}
