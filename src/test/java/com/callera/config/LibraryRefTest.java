/*
 * Checks LibraryRef.ensureLayout in a JUnit temporary folder for several cases: a fresh layout,
 * stock git files from earlier layouts being upgraded, user-edited git files being kept, a legacy
 * database being renamed, and thumbnails being purged once. Each test seeds files, runs
 * ensureLayout, and asserts on file contents or presence.
 */
package com.callera.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryRefTest {

    @Test
    void layoutIncludesGitIgnoreForCachesAndSideFiles(@TempDir Path tempDir) throws Exception {
        LibraryRef lib = new LibraryRef(tempDir);
        // On an empty folder writeIfMissing writes the stock files, so the later appendIfMissing
        // finds /gecko.db* already present and adds nothing.
        lib.ensureLayout();
        String ignore = Files.readString(tempDir.resolve(".gitignore"));
        Assertions.assertTrue(ignore.contains("/thumbs/"));
        Assertions.assertTrue(ignore.contains("/gecko.db*"), "the database is local, rebuilt from meta/");

        String attrs = Files.readString(tempDir.resolve(".gitattributes"));
        Assertions.assertTrue(attrs.contains("/images/** binary"));
        Assertions.assertTrue(attrs.contains("/meta/** text eol=lf"));
        Assertions.assertTrue(Files.isDirectory(tempDir.resolve("meta")));
    }

    @Test
    void gitFilesFromBeforeMetaAreUpdated(@TempDir Path tempDir) throws Exception {
        // Matches PRE_META_GITIGNORE character for character once the text block's shared
        // indentation is stripped; any difference would make replaceIfUnchanged leave the file as
        // it is.
        Files.writeString(tempDir.resolve(".gitignore"), """
                # Written by Gecko. Everything else in this folder is the library.
                /thumbs/
                /exports/
                /gecko.db-journal
                /gecko.db-wal
                /gecko.db-shm
                *.part
                """);
        Files.writeString(tempDir.resolve(".gitattributes"), """
                # Written by Gecko.
                /gecko.db binary
                /images/** binary
                /recycle/** binary
                """);

        new LibraryRef(tempDir).ensureLayout();

        Assertions.assertTrue(Files.readString(tempDir.resolve(".gitignore")).contains("/gecko.db*"));
        Assertions.assertTrue(Files.readString(tempDir.resolve(".gitattributes")).contains("/meta/** text eol=lf"));
    }

    @Test
    void anEditedGitIgnoreStillGetsTheDatabaseLeftOut(@TempDir Path tempDir) throws Exception {
        // The user edited the file, so it is kept as it is, with the database rule added.
        Files.writeString(tempDir.resolve(".gitignore"), "/thumbs/\n/my-notes.txt");

        // The file has no trailing newline, so the first pass inserts one before appending the
        // two-line database block.
        new LibraryRef(tempDir).ensureLayout();
        new LibraryRef(tempDir).ensureLayout(); // the rule is appended once, not on every open

        String ignore = Files.readString(tempDir.resolve(".gitignore"));
        Assertions.assertTrue(ignore.startsWith("/thumbs/\n/my-notes.txt\n"), "the user's rules stay as they were");
        // The second pass finds the stripped line /gecko.db* and returns before writing.
        Assertions.assertEquals(1L, ignore.lines().filter("/gecko.db*"::equals).count(), "added once, not on every open");
    }

    @Test
    void existingGitFilesAreLeftAlone(@TempDir Path tempDir) throws Exception {
        // The .gitignore is still written fresh here; only the existing .gitattributes is
        // compared, found unlike any stock version and kept.
        Files.writeString(tempDir.resolve(".gitattributes"), "images/** filter=lfs diff=lfs merge=lfs -text\n");
        new LibraryRef(tempDir).ensureLayout();
        Assertions.assertEquals("images/** filter=lfs diff=lfs merge=lfs -text\n",
                Files.readString(tempDir.resolve(".gitattributes")));
    }

    @Test
    void legacySketcherLibraryIsRenamedOnOpen(@TempDir Path tempDir) throws Exception {
        // Only the main file and the journal exist; the rename loop skips the missing -wal and
        // -shm suffixes.
        Files.writeString(tempDir.resolve("sketcher.db"), "db");
        Files.writeString(tempDir.resolve("sketcher.db-journal"), "journal");
        Files.writeString(tempDir.resolve(".gitignore"), """
                # Written by Sketcher. Everything else in this folder is the library.
                /thumbs/
                /exports/
                /sketcher.db-journal
                /sketcher.db-wal
                /sketcher.db-shm
                *.part
                """);
        // Differs from LEGACY_GITATTRIBUTES, so it is kept even though it still names sketcher.db.
        Files.writeString(tempDir.resolve(".gitattributes"), "# my own rules\n/sketcher.db binary\n");

        LibraryRef lib = new LibraryRef(tempDir);
        lib.ensureLayout();

        Assertions.assertEquals("db", Files.readString(tempDir.resolve("gecko.db")));
        Assertions.assertEquals("journal", Files.readString(tempDir.resolve("gecko.db-journal")));
        Assertions.assertFalse(Files.exists(tempDir.resolve("sketcher.db")));
        // The stock .gitignore was replaced, the edited .gitattributes kept as it was:
        Assertions.assertTrue(Files.readString(tempDir.resolve(".gitignore")).contains("/gecko.db*"));
        Assertions.assertEquals("# my own rules\n/sketcher.db binary\n", Files.readString(tempDir.resolve(".gitattributes")));
    }

    @Test
    void legacyDatabaseNeverOverwritesCurrentOne(@TempDir Path tempDir) throws Exception {
        Files.writeString(tempDir.resolve("sketcher.db"), "old");
        // With both present the rename is skipped entirely, so neither file changes.
        Files.writeString(tempDir.resolve("gecko.db"), "new");
        new LibraryRef(tempDir).ensureLayout();
        Assertions.assertEquals("new", Files.readString(tempDir.resolve("gecko.db")));
        Assertions.assertEquals("old", Files.readString(tempDir.resolve("sketcher.db")));
    }

    @Test
    void thumbnailsFromAnOlderVersionAreDroppedOnceOnOpen(@TempDir Path tempDir) throws Exception {
        LibraryRef lib = new LibraryRef(tempDir);
        // A thumbnail written before there was a version marker.
        Path old = lib.thumbPath("abcdef0123");
        // thumbPath fans out on the first four hash characters, giving
        // thumbs/ab/cd/abcdef0123.jpg, so the two subfolders must exist first.
        Files.createDirectories(old.getParent());
        Files.writeString(old, "old thumb");

        // There is no .version marker yet, so the walk deletes everything under thumbs deepest
        // first, keeps thumbs itself, and then writes the marker.
        lib.ensureLayout();

        Assertions.assertFalse(Files.exists(old));
        Assertions.assertTrue(Files.isDirectory(lib.thumbsDir()));

        // Once marked current, thumbnails are left alone on reopen.
        Path fresh = lib.thumbPath("abcdef0123");
        // The purge removed ab/cd, so it is created again.
        Files.createDirectories(fresh.getParent());
        Files.writeString(fresh, "new thumb");
        // The marker now holds the current version, so dropStaleThumbs returns before walking.
        lib.ensureLayout();
        Assertions.assertTrue(Files.exists(fresh), "current thumbnails survive a reopen");
    }
}
