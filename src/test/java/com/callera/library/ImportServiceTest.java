/*
 * Drives ImportService through a real LibraryService opened on a JUnit temp directory. Each test
 * writes solid-colour PNGs (or copies a bundled WebP), stages them with probe, and sometimes runs
 * markBatchDuplicates. It then calls importBatch and checks three things: the ImportResult
 * counters, the rows read back through images(), and the files under the ref() paths. Two images
 * of the same colour probe to the same hash, and the duplicate, overwrite, skip and recycle tests
 * depend on that.
 */
package com.callera.library;

import com.callera.filter.Filter;
import com.callera.model.DuplicateAction;
import com.callera.model.ImageRecord;
import com.callera.model.ImportCandidate;
import com.callera.model.ImportStatus;
import com.callera.ui.gallery.GalleryActions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test that opens a LibraryService owns its own library directory, so hashes and tag ids
 * never carry over between tests.
 */
class ImportServiceTest {

    /**
     * Writes a 10x10 PNG filled with one RGB colour. The content depends only on the colour, so
     * calling it twice with the same rgb and different names gives an in-batch or in-library
     * duplicate.
     */
    private Path pngFile(Path dir, String name, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        Path file = dir.resolve(name);
        // The extension in name decides whether probe accepts the file, so names here always end
        // in .png.
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    /**
     * Gives a candidate the status, hash, dimensions and size that importBatch reads. It does not
     * run markBatchDuplicates, so two equal files both stay NEW unless the caller runs that step.
     */
    private ImportCandidate stageAndProbe(LibraryService library, Path file) {
        ImportCandidate candidate = new ImportCandidate(file);
        candidate.applyProbe(library.importService().probe(file, library.images()));
        return candidate;
    }

    @Test
    void newImageIsCopiedAndPersisted(@TempDir Path tempDir) throws IOException {
        // The library is created under a lib subfolder, so source files written directly in
        // tempDir stay outside it.
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            Path source = pngFile(tempDir, "a.png", 0xFF0000);
            ImportCandidate candidate = stageAndProbe(library, source);
            assertEquals(ImportStatus.NEW, candidate.getStatus());

            // The arguments are: no batch tags, copy rather than move, a null cancel flag
            // (importBatch skips the cancel check when the flag is null), and a progress callback
            // that does nothing.
            var result = library.importService().importBatch(
                    List.of(candidate), Set.of(), false, library.images(), null, i -> {});

            assertEquals(1, result.imported());
            ImageRecord record = library.images().findByHash(candidate.getHash()).orElseThrow();
            // A NEW candidate is copied to imagePath(hash, ext) before its row is inserted, so the
            // row's hash and ext locate the copy.
            assertTrue(Files.isRegularFile(library.ref().imagePath(record.hash(), record.ext())));
            // With move false the candidate is never queued in toMove, so the delete step after
            // commit does not touch it.
            assertTrue(Files.isRegularFile(source), "copy must not remove the source file");
        }
    }

    @Test
    void linkCanGoIntoNotesAsWellAsCredit(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            Path source = pngFile(tempDir, "a.png", 0xABCDEF);
            ImportCandidate candidate = stageAndProbe(library, source);
            // Both fields are non-null, so the NEW path makes one setDetails call that stores
            // credit and notes together.
            candidate.setCredit("https://example.com/a.png");
            candidate.setNotes("https://example.com/a.png");

            library.importService().importBatch(
                    List.of(candidate), Set.of(), false, library.images(), null, i -> {});

            ImageRecord record = library.images().findByHash(candidate.getHash()).orElseThrow();
            assertEquals("https://example.com/a.png", record.credit());
            assertEquals("https://example.com/a.png", record.notes());
        }
    }

    @Test
    void withNoteAppendsOnceAndKeepsExistingNotes() {
        // Null existing notes: the staged line is returned unchanged, with no leading newline.
        assertEquals("link", ImportService.withNote(null, "link"));
        // Non-blank notes that lack the line get a newline and then the line.
        assertEquals("model: Ann\nlink", ImportService.withNote("model: Ann", "link"));
        // Already present -> unchanged (no duplicated line on re-import)
        assertEquals("model: Ann\nlink", ImportService.withNote("model: Ann\nlink", "link"));
        // Nothing staged -> unchanged
        assertEquals("model: Ann", ImportService.withNote("model: Ann", null));
    }

    @Test
    void webpIsProbedImportedAndThumbnailed(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            // Copied into tempDir so the path ends in .webp, which is a supported extension.
            // probe's dimension read still needs an ImageIO reader able to open WebP, or the
            // candidate would become UNREADABLE.
            Path source = tempDir.resolve("sample.webp");
            try (var in = getClass().getResourceAsStream("/sample.webp")) {
                Files.copy(in, source);
            }
            ImportCandidate candidate = stageAndProbe(library, source);
            assertEquals(ImportStatus.NEW, candidate.getStatus());
            // These dimensions come from the first image reported by the ImageIO reader that
            // readDimensions picks.
            assertEquals(64, candidate.getWidth());
            assertEquals(48, candidate.getHeight());

            var result = library.importService().importBatch(
                    List.of(candidate), Set.of(), false, library.images(), null, i -> {});

            assertEquals(1, result.imported());
            ImageRecord record = library.images().findByHash(candidate.getHash()).orElseThrow();
            assertEquals("webp", record.ext());
            // importBatch calls ensureThumbnail after the hash check and before the insert. A
            // thumbnail keyed by hash means that path ran for WebP too.
            assertTrue(Files.isRegularFile(library.ref().thumbPath(record.hash())));
        }
    }

    @Test
    void moveDeletesSourceAfterImport(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            Path source = pngFile(tempDir, "a.png", 0x00FF00);
            ImportCandidate candidate = stageAndProbe(library, source);
            // move=true queues the candidate in toMove; its source is deleted only after
            // connection.commit().
            library.importService().importBatch(
                    List.of(candidate), Set.of(), true, library.images(), null, i -> {});
            assertFalse(Files.exists(source), "move must remove the source file");
        }
    }

    @Test
    void duplicateWithinBatchIsSkipped(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            // Identical pixels, different file names.
            Path a = pngFile(tempDir, "a.png", 0x123456);
            // Same colour as a, so b probes to the same hash and is also NEW until the batch pass.
            Path b = pngFile(tempDir, "b.png", 0x123456);
            ImportCandidate ca = stageAndProbe(library, a);
            ImportCandidate cb = stageAndProbe(library, b);
            // The first candidate in list order keeps NEW. Later candidates with a hash already
            // seen become DUPLICATE_IN_BATCH, which is why cb is flagged and ca is not.
            library.importService().markBatchDuplicates(List.of(ca, cb));
            assertEquals(ImportStatus.DUPLICATE_IN_BATCH, cb.getStatus());

            var result = library.importService().importBatch(
                    List.of(ca, cb), Set.of(), false, library.images(), null, i -> {});
            assertEquals(1, result.imported());
            // cb is counted in skipped because of its DUPLICATE_IN_BATCH status, and no file is
            // copied for it.
            assertEquals(1, result.skipped());
        }
    }

    @Test
    void reimportingAnAlreadyPresentHashTagsTheExistingImageInstead(@TempDir Path tempDir)
            throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            Path a = pngFile(tempDir, "a.png", 0xABCDEF);
            ImportCandidate first = stageAndProbe(library, a);
            library.importService().importBatch(
                    List.of(first), Set.of(), false, library.images(), null, i -> {});

            // Same pixels, different file name.
            Path aAgain = pngFile(tempDir, "a-again.png", 0xABCDEF);
            ImportCandidate second = stageAndProbe(library, aAgain);
            // existsByHash finds the first import's row, so probe reports the duplicate instead of
            // NEW.
            assertEquals(ImportStatus.ALREADY_IN_LIBRARY, second.getStatus());
            // importBatch counts any candidate that is not included as skipped, so inclusion is
            // set explicitly before the duplicate path can run.
            second.includedProperty().set(true);
            int tagId = library.tags().create("study", null);
            // allTags merges batch tags with these overrides. Here that gives {tagId}, which the
            // default duplicate action adds to the existing image.
            second.tagOverrides().add(tagId);

            var result = library.importService().importBatch(
                    List.of(second), Set.of(), false, library.images(), null, i -> {});
            // The duplicate action is left at its default, which is neither SKIP nor OVERWRITE, so
            // the merge branch runs. It adds tags, increments updated, and copies no file.
            assertEquals(1, result.updated());
            assertEquals(0, result.imported());

            ImageRecord existing = library.images().findByHash(first.getHash()).orElseThrow();
            assertTrue(existing.tagIds().contains(tagId));
        }
    }

    @Test
    void overwritingADuplicateReplacesItsTagsAndSource(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            int oldTag = library.tags().create("old", null);
            int newTag = library.tags().create("new", null);
            ImportCandidate first = stageAndProbe(library, pngFile(tempDir, "a.png", 0x0F0F0F));
            // oldTag is attached only through the batch tags of the first import.
            library.importService().importBatch(
                    List.of(first), Set.of(oldTag), false, library.images(), null, i -> {});

            ImportCandidate second = stageAndProbe(library, pngFile(tempDir, "renamed.png", 0x0F0F0F));
            second.includedProperty().set(true);
            second.setDuplicateAction(DuplicateAction.OVERWRITE);

            var result = library.importService().importBatch(
                    List.of(second), Set.of(newTag), false, library.images(), null, i -> {});
            // OVERWRITE calls replaceTags with allTags({newTag}, no overrides) = {newTag}, then
            // updateSource with the new file name.
            assertEquals(1, result.overwritten());

            ImageRecord existing = library.images().findByHash(first.getHash()).orElseThrow();
            // replaceTags removed oldTag, so newTag is the only tag left, not one added alongside
            // it.
            assertEquals(List.of(newTag), existing.tagIds());
            // updateSource wrote candidate.fileName() into the row, and it reads back as
            // originalName.
            assertEquals("renamed.png", existing.originalName());
        }
    }

    @Test
    void skippingADuplicateLeavesItUntouched(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            ImportCandidate first = stageAndProbe(library, pngFile(tempDir, "a.png", 0x0A0B0C));
            library.importService().importBatch(
                    List.of(first), Set.of(), false, library.images(), null, i -> {});

            ImportCandidate second = stageAndProbe(library, pngFile(tempDir, "b.png", 0x0A0B0C));
            second.includedProperty().set(true);
            // SKIP increments skipped before any lookup, so no tags, details or source are
            // written.
            second.setDuplicateAction(DuplicateAction.SKIP);
            int tagId = library.tags().create("study", null);

            var result = library.importService().importBatch(
                    List.of(second), Set.of(tagId), false, library.images(), null, i -> {});
            // The batch tag is created but never attached, because the SKIP branch never reads
            // batchTagIds.
            assertEquals(1, result.skipped());

            ImageRecord existing = library.images().findByHash(first.getHash()).orElseThrow();
            assertTrue(existing.tagIds().isEmpty());
            assertEquals("a.png", existing.originalName());
        }
    }

    // --- recycle bin: a dupe of a soft-deleted image restores it -----------

    @Test
    void reimportingARecycledImageRestoresItInstead(@TempDir Path tempDir) throws IOException {
        // Covers both the rollback of a restore and its commit, using the same content re-imported
        // after a soft delete.
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            Path a = pngFile(tempDir, "a.png", 0x55AA33);
            ImportCandidate first = stageAndProbe(library, a);
            library.importService().importBatch(
                    List.of(first), Set.of(), false, library.images(), null, i -> {});

            // Soft-delete it: the row survives, the file moves to the recycle bin.
            ImageRecord existing = library.images().findByHash(first.getHash()).orElseThrow();
            // Marks the row deleted and moves its file to the recycle path, as the next two
            // assertions confirm.
            GalleryActions.softDeleteToRecycle(library, existing);
            assertTrue(library.images().findByHash(first.getHash()).orElseThrow().isDeleted());
            assertTrue(Files.isRegularFile(library.ref().recyclePath(existing.hash(), existing.ext())));

            // Re-import the same content under a new name.
            Path aAgain = pngFile(tempDir, "a-again.png", 0x55AA33);
            ImportCandidate second = stageAndProbe(library, aAgain);
            // existsByHash still matches the soft-deleted row, so the re-import takes the
            // duplicate path that restores it.
            assertEquals(ImportStatus.ALREADY_IN_LIBRARY, second.getStatus(),
                    "a recycled hash must not be reported as NEW");
            second.includedProperty().set(true);

            // A batch cancelled after the restore leaves the row and the file in the bin.
            AtomicBoolean cancel = new AtomicBoolean();
            // The same candidate appears twice. At index 0 the cancel check passes, then the
            // callback sets the flag, and the restore moves the file back and un-deletes the row.
            // At index 1 the flag is seen: rollback() undoes the DB restore and moves the file
            // back to recycle, and the result is a cancelled one with every counter at zero.
            library.importService().importBatch(List.of(second, second), Set.of(), false,
                    library.images(), cancel, i -> cancel.set(true));
            assertTrue(library.images().findByHash(first.getHash()).orElseThrow().isDeleted());
            assertTrue(Files.isRegularFile(library.ref().recyclePath(existing.hash(), existing.ext())));

            // The same staged candidate is used with no cancel flag, so the restore and tag merge
            // are committed this time.
            var result = library.importService().importBatch(
                    List.of(second), Set.of(), false, library.images(), null, i -> {});

            // A restored duplicate is counted as updated, because after restoreFromRecycle the
            // default merge branch runs.
            assertEquals(1, result.updated());
            assertEquals(0, result.failed());
            ImageRecord restored = library.images().findByHash(first.getHash()).orElseThrow();
            assertFalse(restored.isDeleted());
            assertTrue(Files.isRegularFile(library.ref().imagePath(restored.hash(), restored.ext())));
            assertFalse(Files.isRegularFile(library.ref().recyclePath(restored.hash(), restored.ext())));
        }
    }

    // --- cancel: no partial import left behind ------------------------------

    @Test
    void cancellingMidBatchLeavesNoTrace(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            Path a = pngFile(tempDir, "a.png", 0x999999);
            ImportCandidate candidate = stageAndProbe(library, a);

            // The flag is already set, so importBatch returns at index 0 before the progress
            // callback, the copy or the insert.
            AtomicBoolean cancelFlag = new AtomicBoolean(true);
            var result = library.importService().importBatch(
                    List.of(candidate), Set.of(), false, library.images(), cancelFlag, i -> {});

            assertTrue(result.cancelled());
            // The only row insert was never reached, and rollback cleared the still-open
            // transaction.
            assertTrue(library.images().findByHash(candidate.getHash()).isEmpty());
        }
    }

    // --- failures report per file and never block the rest ------------------

    @Test
    void failuresAreReportedPerCandidateAndDoNotBlockTheRest(@TempDir Path tempDir)
            throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            ImportCandidate ok = stageAndProbe(library, pngFile(tempDir, "ok.png", 0x00FF00));
            Path vanishing = pngFile(tempDir, "gone.png", 0x0000FF);
            // Probed while the file still exists, so its status is NEW and it carries a hash.
            ImportCandidate gone = stageAndProbe(library, vanishing);
            // The file disappears between staging and import: only this
            // candidate may fail.
            Files.delete(vanishing);

            // ok is processed first and inserted. For gone, Files.copy throws NoSuchFileException,
            // which is caught for that candidate only. Nothing was copied for it, so nothing is
            // deleted, and the batch still commits.
            var result = library.importService().importBatch(
                    List.of(ok, gone), Set.of(), false, library.images(), null, i -> {});

            assertEquals(1, result.imported());
            // The failures map is keyed by candidate identity, so the staged gone object itself is
            // the key.
            assertEquals(1, result.failed());
            assertTrue(result.failures().containsKey(gone));
            assertTrue(library.images().findByHash(ok.getHash()).isPresent());
        }
    }

    // --- delete library: only Gecko's own data goes -------------------------

    @Test
    void deleteLibraryFilesRemovesOnlyGeckosOwnData(@TempDir Path tempDir) throws IOException {
        // Opened without try-with-resources because it has to be closed before its files are
        // deleted, and ref() is still read afterwards.
        Path root = tempDir.resolve("lib");
        LibraryService library = new LibraryService(root.toString());
        ImportCandidate candidate = stageAndProbe(library, pngFile(tempDir, "a.png", 0x123456));
        library.importService().importBatch(
                List.of(candidate), Set.of(), false, library.images(), null, i -> {});
        // A backup Gecko exported, plus something a user keeps in the folder.
        Path backup = Files.writeString(library.ref().exportsDir().resolve("backup.zip"), "zip");
        // A file in the library root that the library did not create. It must survive the
        // deletion.
        Path unrelated = Files.writeString(root.resolve("notes.txt"), "mine");

        library.close();
        // Called after close(), while library.ref() still gives the paths that the assertions
        // check.
        LibraryService.deleteLibraryFiles(library.ref());

        assertTrue(Files.notExists(library.ref().dbFile()));
        assertTrue(Files.notExists(library.ref().imagesDir()));
        assertTrue(Files.notExists(library.ref().thumbsDir()));
        assertTrue(Files.notExists(library.ref().recycleDir()));
        // The exports folder is left in place, while the database, images, thumbs and recycle
        // folders are removed.
        assertTrue(Files.isRegularFile(backup), "exports are backups and must survive");
        assertTrue(Files.isRegularFile(unrelated), "files Gecko didn't create must survive");

        // The library reads as empty again after a fresh open.
        try (LibraryService fresh = new LibraryService(root.toString())) {
            // Reopening the same root gives a library with no images under the match-everything
            // filter.
            assertEquals(0, fresh.images().count(new Filter.All()));
        }
    }
}
