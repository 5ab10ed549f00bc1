/*
 * Tests a library service that mirrors edits into per-item JSON files under meta/ and can rebuild
 * a library from those files alone. The helpers open a service on a temporary root, add images,
 * read meta files, and copy meta trees between roots, either whole or only the files that changed
 * since a snapshot, to act like a git pull. The tests check several things: files are keyed by
 * content hash and tag uid, practice stats never reach them, a fresh root rebuilds everything with
 * local ids remapped, files changed on disk are read back, same-named tags from two roots merge,
 * and conflict-marked files are reported. A final test runs the migrations up to v7 on a bare
 * database, then checks that opening it backs the file up and writes meta/ out. Where two roots
 * are involved, files are copied only after the source service is closed, and no flushMeta call
 * comes first, so those tests depend on closing to write pending files.
 */
package com.callera.meta;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.Playlist;
import com.callera.model.Preset;
import com.callera.model.SavedView;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.Tag;
import com.callera.model.TickBehavior;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetaStoreTest {

    /**
     * Both hashes are 64 characters long and differ only in their first four, so each image gets
     * its own meta file.
     */
    private static final String HASH_A = "aa11" + "0".repeat(60);
    private static final String HASH_B = "bb22" + "0".repeat(60);

    // -- helpers -------------------------------------------------------------------------

    private static LibraryService open(Path root) {
        // Every test runs against a fresh temporary root, and the service keeps gecko.db and meta/
        // under that root.
        return new LibraryService(root.toString());
    }

    private static int addImage(LibraryService library, String hash, String name) {
        // Only the hash and name vary between calls; the number returned is used as the image's
        // local id, and the last argument becomes "/from/" plus the name.
        return library.images().insert(hash, "jpg", name, 100, 200, 1234, 1000, "/from/" + name);
    }

    /**
     * Parses meta/<metaPath> as a JSON object; a missing file raises an IOException and fails the
     * test.
     */
    private static JsonObject read(Path root, String metaPath) throws IOException {
        return JsonParser.parseString(Files.readString(root.resolve("meta").resolve(metaPath)))
                .getAsJsonObject();
    }

    /**
     * The relative path inside meta/ that MetaFiles builds for an image with kind "image" and this
     * hash.
     */
    private static String imagePath(String hash) { return MetaFiles.path("image", hash); }

    /**
     * Linear search by exact name; orElseThrow fails the test when no tag matches, and the first
     * match wins if names repeat.
     */
    private static Tag tagNamed(LibraryService library, String name) {
        return library.tags().listAll().stream()
                .filter(t -> t.name().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Copies every regular file under from/meta into to/meta at the same relative path,
     * overwriting existing files; files that exist only in to/meta are left in place.
     */
    private static void copyMeta(Path from, Path to) throws IOException {
        Path source = from.resolve("meta");
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                // Converting the relative path to a string before resolving lets a path from one
                // temporary directory be applied to the other.
                Path target = to.resolve("meta").resolve(source.relativize(p).toString());
                Files.createDirectories(target.getParent());
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Maps each meta file's path relative to meta/ to its full text; the merge test keeps one as
     * the shared base.
     */
    private static Map<String, String> contents(Path root) throws IOException {
        Map<String, String> out = new HashMap<>();
        Path meta = root.resolve("meta");
        try (Stream<Path> walk = Files.walk(meta)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                out.put(meta.relativize(p).toString(), Files.readString(p));
            }
        }
        return out;
    }

    /** Copies `from`'s meta files to `to`, but ONLY the ones that differ from `base`. */
    private static void copyChanged(Path from, Path to, Map<String, String> base) throws IOException {
        // A file is skipped only when its text equals the base's; for a file new since the base,
        // base.get returns null, equals is false, and the file is copied. Files deleted from
        // `from` are not deleted in `to`.
        for (var e : contents(from).entrySet()) {
            if (e.getValue().equals(base.get(e.getKey()))) continue;
            Path target = to.resolve("meta").resolve(e.getKey());
            Files.createDirectories(target.getParent());
            Files.writeString(target, e.getValue());
        }
    }

    // -- writing -------------------------------------------------------------------------

    @Test
    void editsAreWrittenToMetaFilesNamedByHashAndUid(@TempDir Path root) throws Exception {
        try (LibraryService library = open(root)) {
            int image = addImage(library, HASH_A, "pose.jpg");
            int figure = library.tags().create("figure", null);
            // The parent is passed as figure's local row id; the meta file must store it as
            // figure's uid instead.
            int hands = library.tags().create("hands", figure);
            library.images().addTags(image, List.of(hands));
            library.images().setFavorite(image, true);
            library.images().setDetails(image, "someone", "nice light");

            // Writes all pending edits out, so the assertions below see the files on disk.
            library.flushMeta();

            // The image is found by its hash, never by the local row id
            JsonObject json = read(root, imagePath(HASH_A));
            assertEquals("pose.jpg", json.get("name").getAsString());
            assertTrue(json.get("favorite").getAsBoolean());
            assertEquals("someone", json.get("credit").getAsString());

            // Its tags are named by uid, and the tag files hold parents by uid too
            String handsUid = json.getAsJsonArray("tags").get(0).getAsString();
            JsonObject handsFile = read(root, MetaFiles.path("tag", handsUid));
            assertEquals("hands", handsFile.get("name").getAsString());
            assertNotNull(handsFile.get("parent"), "the parent is named by uid");
            // Follows the parent uid to that tag's own file, which proves the uid resolves to
            // "figure".
            assertEquals("figure", read(root, MetaFiles.path("tag",
                    handsFile.get("parent").getAsString())).get("name").getAsString());

            // The meta file never sees stats
            assertFalse(json.has("seen_count") || json.has("seen"), "stats never go in meta/");
        }
    }

    @Test
    void practicingChangesNoMetaFile(@TempDir Path root) throws Exception {
        // A practice session must not touch a single .json file.
        try (LibraryService library = open(root)) {
            int image = addImage(library, HASH_A, "pose.jpg");
            // A one-segment preset over every image, needed only so a session can be started.
            int preset = library.presets().create("Warmup", SessionSpec.single(
                    Segment.filterSegment(new Filter.All(), 5, OrderMode.RANDOM, 30,
                            TickBehavior.ADVANCE_IMMEDIATELY, 0)));
            // Flushing first writes the image file and clears pending work, so anything written
            // later could come only from the practice calls.
            library.flushMeta();

            Path imageFile = root.resolve("meta").resolve(imagePath(HASH_A));
            String before = Files.readString(imageFile);
            // Content and modification time are both recorded, so even a byte-identical rewrite
            // would be caught.
            long modified = Files.getLastModifiedTime(imageFile).toMillis();

            // The timestamps rise from start through view to end (5,000, then 6,000, then 7,000)
            // so the session runs in order.
            int session = library.views().startSession(preset, 5_000);
            library.images().recordView(image, session, 6_000, 30_000);
            library.views().endSession(session, 7_000, 1);
            library.presets().recordUsed(preset);

            // Checks the pending-write table directly instead of relying on flush behaviour.
            assertFalse(hasDirty(root), "nothing is waiting to be written");
            library.flushMeta();
            assertEquals(before, Files.readString(imageFile));
            assertEquals(modified, Files.getLastModifiedTime(imageFile).toMillis());
        }
    }

    /**
     * Opens a second JDBC connection to gecko.db while the service is still open and reports
     * whether meta_dirty holds any row; an empty result counts as nothing pending.
     */
    private static boolean hasDirty(Path root) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("gecko.db"));
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM meta_dirty")) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    // -- reading back ----------------------------------------------------------------------

    @Test
    void aFreshCloneRebuildsEverythingFromMeta(@TempDir Path machineA, @TempDir Path machineB)
            throws Exception {
        // Machine A: a whole library, built through the normal public API.
        try (LibraryService a = open(machineA)) {
            int image1 = addImage(a, HASH_A, "one.jpg");
            int image2 = addImage(a, HASH_B, "two.jpg");
            int figure = a.tags().create("figure", null);
            int hands = a.tags().create("hands", figure);
            a.tags().setColor(hands, "RED");
            a.images().addTags(image1, List.of(hands));
            a.images().addTags(image2, List.of(figure));
            int playlist = a.playlists().create("Study");
            a.playlists().addItem(playlist, image2);
            a.playlists().addItem(playlist, image1);
            a.playlists().setCover(playlist, image1);
            // The filter holds A's local tag id, which will not match on B unless it is remapped
            // on import.
            int view = a.savedViews().create("Hands only", new Filter.TagPredicate(hands, true));
            // Two segments point at A's local playlist and view ids, and the second carries a
            // ramp, so the rebuild must remap both ids and keep the ramp on that segment.
            a.presets().create("Mixed", new SessionSpec(List.of(
                    Segment.playlistSegment(playlist, 2, OrderMode.SEQUENTIAL, 60,
                            TickBehavior.BREAK, 5),
                    Segment.viewSegment(view, null, OrderMode.RANDOM, 120,
                            TickBehavior.ADVANCE_IMMEDIATELY, 0).withRampToSeconds(30)), null));
            // The value is a local view id stored as a string, so machine B must rewrite it to its
            // own view's id.
            a.settings().set("gallery_default_view", String.valueOf(view));   // travels
            a.settings().set("gallery_sort", "NAME");                          // per-machine layout
        }

        // Move ONLY meta/ to machine B — the images don't come.
        copyMeta(machineA, machineB);

        // Machine B has meta/ but no gecko.db, so this open has to build every row from the JSON
        // files.
        try (LibraryService b = open(machineB)) {
            // The tag tree carried its names, its parent, its color.
            Tag hands = tagNamed(b, "hands");
            // The parent link comes back as B's local id for "figure", not as a uid.
            assertEquals(tagNamed(b, "figure").id(), hands.parentId());
            assertEquals("RED", hands.color());

            // Images came back, known by hash, with their tags
            int image1 = b.images().findByHash(HASH_A).orElseThrow().id();
            int image2 = b.images().findByHash(HASH_B).orElseThrow().id();
            // Only "hands" was put on image1, so its tag list holds exactly that one id.
            assertEquals(List.of(hands.id()), b.images().findById(image1).orElseThrow().tagIds());

            // The playlist — order and cover included
            Playlist playlist = b.playlists().listAll().get(0);
            assertEquals("Study", playlist.name());
            // Items were added image2 first, then image1, and the rebuild must keep that order
            // rather than sort by id.
            assertEquals(List.of(image2, image1), b.playlists().listImageIds(playlist.id(), false),
                    "order is kept");
            assertEquals(image1, playlist.coverImageId());

            // The saved view — and its filter points at THIS machine's tag
            SavedView view = b.savedViews().listAll().get(0);
            assertEquals(new Filter.TagPredicate(hands.id(), true), view.filter(),
                    "the filter points at this machine's tag");
            // Only image1 carries "hands", so the remapped filter matches exactly one image on B.
            assertEquals(1, b.images().count(view.filter()));

            // The preset — including the ramp, on the right segment
            Preset preset = b.presets().listAll().get(0);
            List<Segment> segments = b.presets().loadSpec(preset.id()).segments();
            assertEquals(playlist.id(), segments.get(0).playlistId());
            assertEquals(TickBehavior.BREAK, segments.get(0).tickBehavior());
            assertEquals(view.id(), segments.get(1).viewId());
            // The ramp was set only on the view segment, index 1; seeing it there shows segments
            // were not reordered.
            assertEquals(30, segments.get(1).rampToSeconds());

            // The default view travelled and points at this machine's view; the layout didn't
            assertEquals(String.valueOf(view.id()),
                    b.settings().get("gallery_default_view").orElseThrow());
            assertTrue(b.settings().get("gallery_sort").isEmpty(),
                    "per-machine settings don't travel");
        }
    }

    @Test
    void reopeningRewritesNothing(@TempDir Path root) throws Exception {
        // The first session creates the files and writes them out when it closes.
        try (LibraryService library = open(root)) {
            int image = addImage(library, HASH_A, "one.jpg");
            library.images().addTags(image, List.of(library.tags().create("hands", null)));
            library.savedViews().create("All", new Filter.All());
        }
        // Snapshot taken after the close, so it covers everything the first session wrote.
        Set<String> before = snapshot(root);

        try (LibraryService library = open(root)) {
            // The service reports whether opening applied any change from meta/; files it just
            // wrote must count as no change.
            assertFalse(library.openedWith().changed());
        }
        // The sets include modification times, so any rewrite on reopen, even with the same text,
        // makes them differ.
        assertEquals(before, snapshot(root));
    }

    /**
     * Describes each meta file as "absolute path|text|mtime"; a new, removed, edited or re-touched
     * file changes the set. The IOException is wrapped because the mapping lambda cannot throw a
     * checked exception.
     */
    private static Set<String> snapshot(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root.resolve("meta"))) {
            return walk.filter(Files::isRegularFile)
                    .map(p -> {
                        try {
                            return p + "|" + Files.readString(p) + "|"
                                    + Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) { throw new RuntimeException(e); }
                    })
                    .collect(Collectors.toSet());
        }
    }

    // -- syncing from git pulls ----------------------------------------------------------

    @Test
    void changesFromAPullAreReadInAndRemovedFilesAreDropped(@TempDir Path root) throws Exception {
        try (LibraryService library = open(root)) {
            addImage(library, HASH_A, "one.jpg");
            addImage(library, HASH_B, "two.jpg");
            library.tags().create("old tag", null);
            library.flushMeta();
            // Right after a flush, the disk matches what the service last wrote, so no change is
            // reported.
            assertFalse(library.metaChangedOnDisk());

            // "git pull" changed one image's meta, deleted another image's file, and deleted
            // the tag. None of this went through us — it just appears on disk.
            Path imageFile = root.resolve("meta").resolve(imagePath(HASH_A));
            JsonObject json = read(root, imagePath(HASH_A));
            json.addProperty("favorite", true);
            json.addProperty("notes", "from the other machine");
            // The edited image is written back through the same Gson instance the writer exposes,
            // plus a trailing newline.
            Files.writeString(imageFile, MetaWriter.GSON.toJson(json) + "\n");
            Files.delete(root.resolve("meta").resolve(imagePath(HASH_B)));
            // The tag's uid is recovered from the file name, since the test only knows the tag's
            // name.
            String tagUid = tagUid(root, "old tag");
            Files.delete(root.resolve("meta").resolve(MetaFiles.path("tag", tagUid)));

            assertTrue(library.metaChangedOnDisk());

            MetaStore.SyncResult result = library.syncMeta();
            // Three changes on disk: one edited image file, one deleted image file and one deleted
            // tag file, each counted once.
            assertEquals(3, result.applied());
            assertTrue(result.unreadable().isEmpty());

            ImageRecord image = library.images().findByHash(HASH_A).orElseThrow();
            assertTrue(image.favorite());
            assertEquals("from the other machine", image.notes());
            // Deleting an image's meta file removes that image's row on sync.
            assertTrue(library.images().findByHash(HASH_B).isEmpty());
            assertTrue(library.tags().listAll().isEmpty());

            // And now we're in sync again with our own files
            assertFalse(library.metaChangedOnDisk());
        }
    }

    /**
     * Scans meta/tags for the file whose "name" equals the argument and returns its file name
     * without ".json"; this assumes MetaFiles puts tag files in that folder.
     */
    private static String tagUid(Path root, String name) throws IOException {
        try (Stream<Path> files = Files.list(root.resolve("meta/tags"))) {
            for (Path p : files.toList()) {
                if (JsonParser.parseString(Files.readString(p)).getAsJsonObject()
                        .get("name").getAsString().equals(name)) {
                    return p.getFileName().toString().replace(".json", "");
                }
            }
        }
        // Reaching this means no tag file carried the name, which fails the test.
        throw new AssertionError("no tag file named " + name);
    }

    // -- merging -------------------------------------------------------------------------

    @Test
    void theSameTagMadeOnTwoMachinesBecomesOne(@TempDir Path machineA, @TempDir Path machineB)
            throws Exception {
        // The starting point: a library both machines share, synced once already, so both have
        // the same base. From there they diverge.
        try (LibraryService a = open(machineA)) {
            addImage(a, HASH_A, "one.jpg");
            addImage(a, HASH_B, "two.jpg");
        }
        // After this copy both roots hold the same meta files, and the snapshot on the next line
        // records that shared base.
        copyMeta(machineA, machineB);
        Map<String, String> base = contents(machineA);

        // Then, without anyone pulling anyone's work, each machine makes the SAME tag under
        // DIFFERENT uids.
        try (LibraryService a = open(machineA); LibraryService b = open(machineB)) {
            int aHands = a.tags().create("hands", null);
            a.tags().create("left", aHands);
            a.images().addTags(a.images().findByHash(HASH_A).orElseThrow().id(), List.of(aHands));

            int bHands = b.tags().create("hands", null);
            b.tags().create("left", bHands);
            b.images().addTags(b.images().findByHash(HASH_B).orElseThrow().id(), List.of(bHands));
            // The view's filter uses B's local id for its "hands", which must end up pointing at
            // A's merged tag.
            b.savedViews().create("Hands", new Filter.TagPredicate(bHands, false));
        }

        // Only B's changes since the shared base reach A, as a pull would bring them.
        copyChanged(machineB, machineA, base);

        // Reopening A reads in B's copied files, which include a second "hands" and "left" under a
        // different uid.
        try (LibraryService a = open(machineA)) {
            List<Tag> tags = a.tags().listAll();
            // Four tags arrived across the two roots; only two may remain after same-named tags
            // with the same parent are merged.
            assertEquals(2, tags.size(), "one hands, one left under it: " + tags);

            Tag hands = tagNamed(a, "hands");
            assertEquals(hands.id(), tagNamed(a, "left").parentId());

            // Both images point at the SAME tag now — including the one tagged on machine B
            assertEquals(List.of(hands.id()), a.images().findByHash(HASH_A).orElseThrow().tagIds());
            assertEquals(List.of(hands.id()), a.images().findByHash(HASH_B).orElseThrow().tagIds());
            assertEquals(new Filter.TagPredicate(hands.id(), false),
                    a.savedViews().listAll().get(0).filter());

            try (Stream<Path> files = Files.list(machineA.resolve("meta/tags"))) {
                // Only the two surviving tags keep files; B's copies of the merged tag files are
                // deleted.
                assertEquals(2L, files.count(), "the merged-away tag files are gone");
            }
        }
    }

    // -- failure cases and the one-time import -------------------------------------------

    @Test
    void aFileWithConflictMarkersIsReportedAndLeftAlone(@TempDir Path root) throws Exception {
        try (LibraryService library = open(root)) {
            addImage(library, HASH_A, "one.jpg");
            library.images().setDetails(
                    library.images().findByHash(HASH_A).orElseThrow().id(), null, "mine");
            library.flushMeta();

            Path file = root.resolve("meta").resolve(imagePath(HASH_A));
            // Git-style conflict markers make the file invalid JSON, so it cannot be parsed.
            Files.writeString(file,
                    "<<<<<<< HEAD\n{\"notes\": \"mine\"}\n=======\n{\"notes\": \"theirs\"}\n>>>>>>> origin\n");

            MetaStore.SyncResult result = library.syncMeta();
            // The unreadable list reports the file by its path relative to meta/, the same form
            // imagePath returns.
            assertEquals(List.of(imagePath(HASH_A)), result.unreadable());

            // The row is untouched, and Gecko did not "fix" the file
            assertEquals("mine", library.images().findByHash(HASH_A).orElseThrow().notes());
            // The sync must leave the broken file as it is instead of rewriting it from the
            // database.
            assertTrue(Files.readString(file).startsWith("<<<<<<<"), "Gecko doesn't overwrite it");
        }
    }

    @Test
    void aLibraryFromBeforeMetaIsBackedUpAndWrittenOut(@TempDir Path root) throws Exception {
        // A library at migration v7 — the last one before meta/ existed — with a tagged image.
        Path db = root.resolve("gecko.db");
        // Builds a database by hand, with no service involved, the way a pre-meta install would
        // have left it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement st = c.createStatement()) {
            st.execute("CREATE TABLE schema_version (version INTEGER PRIMARY KEY, applied_at INTEGER)");
            for (int v = 1; v <= 7; v++) {
                // Each migration script is run by splitting it on semicolons and skipping blank
                // pieces; the version row is recorded afterwards so the service sees version 7 as
                // applied.
                for (String sql : migration(v).split(";")) if (!sql.isBlank()) st.execute(sql);
                st.execute("INSERT INTO schema_version VALUES (" + v + ", 0)");
            }
            // The seen_count of 7 goes only into the database, so it can be checked to survive
            // while staying out of meta/.
            st.execute("INSERT INTO image(hash, ext, original_name, imported_at, favorite, seen_count, last_seen_at) "
                    + "VALUES ('" + HASH_A + "', 'png', 'old.png', 5, 1, 7, 99)");
            st.execute("INSERT INTO tag(id, name, created_at) VALUES (1, 'gesture', 0)");
            st.execute("INSERT INTO image_tag VALUES (1, 1)");
        }
        // Bytes are captured before the service opens, so the backup can be compared byte for
        // byte.
        byte[] original = Files.readAllBytes(db);

        // This open is what detects the pre-meta library, backs it up and writes meta/.
        try (LibraryService library = open(root)) {
            ImageRecord image = library.images().findByHash(HASH_A).orElseThrow();
            assertEquals(7, image.seenCount(), "stats stay in the local database");
        }

        // A: the database was backed up, byte for byte
        assertTrue(Arrays.equals(original,
                Files.readAllBytes(root.resolve("gecko.db.before-meta"))));

        // B: everything is now in meta/
        JsonObject json = read(root, imagePath(HASH_A));
        assertEquals("old.png", json.get("name").getAsString());
        assertEquals("gesture", read(root, MetaFiles.path("tag",
                json.getAsJsonArray("tags").get(0).getAsString())).get("name").getAsString());
        // Settings are exported too, as one file at the top of meta/.
        assertTrue(Files.isRegularFile(root.resolve("meta/settings.json")));
    }

    /** The migration SQL for a version, read from the classpath. */
    private static String migration(int version) throws IOException {
        // Builds the file name prefix with a zero-padded version, for example 7 becomes "V007__".
        String prefix = String.format("V%03d__", version);
        for (String name : List.of("V001__init.sql", "V002__ramp_timer.sql", "V003__saved_views.sql",
                "V004__image_credit_notes.sql", "V005__tag_options.sql",
                "V006__ratings_tag_style_covers.sql", "V007__drop_ratings.sql")) {
            if (name.startsWith(prefix)) {
                try (InputStream in = MetaStoreTest.class.getResourceAsStream(
                        "/db/migrations/" + name)) {
                    // Reads the matching script from /db/migrations on the classpath as UTF-8
                    // text.
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Any version outside 1 to 7 has no listed script.
        throw new IllegalArgumentException("no migration " + version);
    }
}
