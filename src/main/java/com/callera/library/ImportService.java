package com.callera.library;

import com.callera.config.LibraryRef;
import com.callera.db.dao.ImageDao;
import com.callera.model.DuplicateAction;
import com.callera.model.ImageRecord;
import com.callera.model.ImportCandidate;
import com.callera.model.ImportStatus;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stages and performs imports: probe (format/dimensions/hash/duplicate
 * checks) for the review dialog, then the atomic copy/hash-verify/DB-insert
 * per-candidate work with whole-batch rollback on failure.
 */
public class ImportService {

    /**
     * Entries are lower case because extensionOf lowercases with Locale.ROOT, so "Photo.JPG"
     * matches "jpg". Membership goes by name only, and the content is checked when probe reads
     * dimensions.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS =
            Set.of("png", "jpg", "jpeg", "gif", "bmp", "webp");

    private final LibraryRef library;
    private final Connection connection;
    private final HashService hashService;
    private final ThumbnailCache thumbnailCache;

    public ImportService(LibraryRef library, Connection connection,
                         HashService hashService, ThumbnailCache thumbnailCache) {
        this.library = library;
        this.connection = connection;
        this.hashService = hashService;
        this.thumbnailCache = thumbnailCache;
    }

    /**
     * A true result only means the extension is listed. A mislabelled file still comes out of
     * probe as UNREADABLE.
     */
    public static boolean isSupported(Path file) {
        return SUPPORTED_EXTENSIONS.contains(extensionOf(file));
    }

    public record ProbeOutcome(ImportStatus status, String reason, String hash,
                               int width, int height, long byteSize) {
    }

    /**
     * Reads the file's format/dimensions, computes its hash, and checks for
     * a duplicate already in the DB.
     */
    public ProbeOutcome probe(Path file, ImageDao imageDao) {
        // A name without a dot gives "", which is never listed, so the reason reads "Unsupported
        // format: .".
        String ext = extensionOf(file);
        if (!SUPPORTED_EXTENSIONS.contains(ext)) {
            return new ProbeOutcome(ImportStatus.UNREADABLE, "Unsupported format: ." + ext,
                    null, 0, 0, 0);
        }
        try {
            // Dimensions are read before hashing, so a file no ImageIO reader accepts becomes
            // UNREADABLE without paying for a hash. Any IOException in this block yields
            // UNREADABLE with its message, a null hash and zero sizes.
            int[] dims = readDimensions(file);
            long size = Files.size(file);
            String hash = hashService.hashFile(file);
            // A soft-deleted row matches here too, since a recycled image is expected to probe as
            // ALREADY_IN_LIBRARY; importBatch then restores it.
            if (imageDao.existsByHash(hash)) {
                return new ProbeOutcome(ImportStatus.ALREADY_IN_LIBRARY, null, hash,
                        dims[0], dims[1], size);
            }
            return new ProbeOutcome(ImportStatus.NEW, null, hash, dims[0], dims[1], size);
        } catch (IOException e) {
            return new ProbeOutcome(ImportStatus.UNREADABLE,
                    "Could not read file: " + e.getMessage(), null, 0, 0, 0);
        }
    }

    /** Flags duplicate hashes within the batch (run after all candidates are probed). */
    public void markBatchDuplicates(List<ImportCandidate> candidates) {
        // Only NEW candidates with a hash take part, in list order. The first keeps NEW and later
        // copies become DUPLICATE_IN_BATCH: [a(h1), b(h1), c(h2)] leaves a and c NEW and flags b.
        // Hashes come from probe, so calling this before every probe finished misses duplicates.
        Set<String> seen = new HashSet<>();
        for (ImportCandidate c : candidates) {
            if (c.getStatus() == ImportStatus.NEW && c.getHash() != null && !seen.add(c.getHash())) {
                c.setStatus(ImportStatus.DUPLICATE_IN_BATCH, null);
            }
        }
    }

    /**
     * failed() counts failure entries. A candidate whose source delete failed after commit is in
     * failures and also counted in imported.
     */
    public record ImportResult(int imported, int updated, int overwritten, int skipped,
                               Map<ImportCandidate, String> failures, boolean cancelled) {
        public int failed() {
            return failures.size();
        }
    }

    /**
     * Imports all included candidates atomically: everything commits, or a
     * fatal error rolls back the DB transaction and removes files copied so
     * far. Candidates already in the library are not failures: by default the
     * staged tags are merged onto the existing image, counted as
     * <em>updated</em>; {@link DuplicateAction#OVERWRITE} replaces its tags
     * and source reference; {@link DuplicateAction#SKIP} leaves it untouched.
     * Unless skipped, a staged credit fills in an empty one and a staged note
     * is appended. Per-file I/O errors are isolated (never roll back other
     * files) and reported in {@link ImportResult#failures()};
     * {@link ImportResult#skipped()} counts UNREADABLE, DUPLICATE_IN_BATCH and
     * excluded candidates, skipped duplicates, and duplicates whose existing
     * image is gone.
     *
     * @param cancelFlag  checked before each file: a set flag rolls back the
     *                    whole batch (nothing kept)
     * @param onProgress  called with the candidate index about to start
     */
    public ImportResult importBatch(List<ImportCandidate> candidates, Set<Integer> batchTagIds,
                                    boolean move, ImageDao imageDao, AtomicBoolean cancelFlag,
                                    IntConsumer onProgress) {
        List<Path> copiedFiles = new ArrayList<>();
        List<ImportCandidate> toMove = new ArrayList<>();
        List<ImageRecord> restoredFromRecycle = new ArrayList<>();
        int imported = 0;
        int updated = 0;
        int overwritten = 0;
        int skipped = 0;
        // Keyed by candidate instance rather than equals, so each staged candidate is reported on
        // its own and is looked up with the same object.
        Map<ImportCandidate, String> failures = new IdentityHashMap<>();
        try {
            // One transaction for the whole batch. Autocommit is restored in the finally block on
            // every path.
            connection.setAutoCommit(false);
            for (int i = 0; i < candidates.size(); i++) {
                // Checked before onProgress, so a cancelled candidate is never reported as
                // started. Nothing is committed and no source deleted yet, so rollback discards
                // all work and the counts and failures come back empty.
                if (cancelFlag != null && cancelFlag.get()) {
                    rollback(copiedFiles, restoredFromRecycle);
                    return new ImportResult(0, 0, 0, 0, Map.of(), true);
                }
                ImportCandidate candidate = candidates.get(i);
                // Called for every candidate, skipped ones included, so onProgress must not be
                // null, unlike cancelFlag.
                onProgress.accept(i);
                ImportStatus status = candidate.getStatus();
                // Exclusion wins over every status: an excluded ALREADY_IN_LIBRARY candidate is
                // counted skipped and the existing image is not touched.
                if (status == ImportStatus.UNREADABLE || status == ImportStatus.DUPLICATE_IN_BATCH
                        || !candidate.isIncluded()) {
                    skipped++;
                } else if (status == ImportStatus.ALREADY_IN_LIBRARY) {
                    DuplicateAction action = candidate.getDuplicateAction();
                    if (action == DuplicateAction.SKIP) {
                        // Deliberately untouched: the new image is not added,
                        // and nothing is changed on the existing one.
                        skipped++;
                    } else {
                        // Looked up again at import time because the row may have changed or
                        // vanished since probing.
                        ImageRecord existing = imageDao.findByHash(candidate.getHash()).orElse(null);
                        if (existing == null) {
                            // Deleted between staging and import: nothing to
                            // merge into, drop this candidate.
                            skipped++;
                        } else {
                            // Only IOException is isolated per candidate here. SQLException and
                            // runtime errors reach the outer catch and roll back the whole batch.
                            try {
                                // A dupe of a recycled image restores it to
                                // the main library.
                                if (existing.isDeleted()) {
                                    restoreFromRecycle(existing, imageDao);
                                    restoredFromRecycle.add(existing);
                                }
                                // A staged credit fills in one the image
                                // doesn't have; a staged note is appended
                                // unless already present.
                                String credit = existing.credit() == null ? candidate.credit() : existing.credit();
                                String notes = withNote(existing.notes(), candidate.notes());
                                // Writes only when credit or notes actually changed, so a
                                // duplicate with nothing new staged leaves the details alone.
                                if (!Objects.equals(credit, existing.credit())
                                        || !Objects.equals(notes, existing.notes())) {
                                    imageDao.setDetails(existing.id(), credit, notes);
                                }
                                if (action == DuplicateAction.OVERWRITE) {
                                    // Replace, not merge: earlier tags are dropped and only the
                                    // batch tags plus this candidate's overrides remain.
                                    imageDao.replaceTags(existing.id(), allTags(batchTagIds, candidate));
                                    // The file stays (same hash); only its
                                    // recorded source changes.
                                    imageDao.updateSource(existing.id(), candidate.fileName(),
                                            candidate.sourcePath().toAbsolutePath().toString());
                                    overwritten++;
                                } else {
                                    // Merge the staged tags onto the existing
                                    // image.
                                    imageDao.addTags(existing.id(), allTags(batchTagIds, candidate));
                                    updated++;
                                }
                            } catch (IOException e) {
                                failures.put(candidate, describe(e));
                            }
                        }
                    }
                } else {
                    try {
                        // The extension comes from the source name, lower-cased, and the target is
                        // keyed by hash, so identical content always lands on the same library
                        // path.
                        String ext = extensionOf(candidate.sourcePath());
                        Path target = library.imagePath(candidate.getHash(), ext);
                        Files.createDirectories(target.getParent());
                        // REPLACE_EXISTING overwrites any file already at the hash path.
                        Files.copy(candidate.sourcePath(), target, StandardCopyOption.REPLACE_EXISTING);
                        // Recorded right after the copy and before verification, so a batch
                        // rollback also deletes a copy whose hash check fails.
                        copiedFiles.add(target);
                        // Verify the copy by re-hashing it.
                        String verifyHash = hashService.hashFile(target);
                        // A mismatch is raised as IOException so it is handled like any other
                        // per-file error below.
                        if (!verifyHash.equals(candidate.getHash())) {
                            throw new IOException("Hash mismatch after copy for " + candidate.fileName());
                        }
                        thumbnailCache.ensureThumbnail(library, target, candidate.getHash());
                        // Width, height and size come from probe and are not re-read from the
                        // copy. The import time is wall-clock milliseconds.
                        int imageId = imageDao.insert(candidate.getHash(), ext,
                                candidate.fileName(), candidate.getWidth(), candidate.getHeight(),
                                candidate.getByteSize(), System.currentTimeMillis(),
                                candidate.sourcePath().toAbsolutePath().toString());
                        imageDao.addTags(imageId, allTags(batchTagIds, candidate));
                        // Skips the write when neither field was staged.
                        if (candidate.credit() != null || candidate.notes() != null) {
                            imageDao.setDetails(imageId, candidate.credit(), candidate.notes());
                        }
                        // Sources are only deleted after the commit: rolling
                        // back restores the DB, but never the source file itself.
                        if (move) {
                            toMove.add(candidate);
                        }
                        imported++;
                    } catch (IOException e) {
                        // Per-file I/O failures never roll back other files —
                        // collected per candidate so each one can be reported. A copy that failed
                        // its check or thumbnail has no row, so it is deleted now.
                        Path copy = library.imagePath(candidate.getHash(), extensionOf(candidate.sourcePath()));
                        if (copiedFiles.remove(copy)) {
                            deleteQuietly(copy);
                        }
                        failures.put(candidate, describe(e));
                    }
                }
            }
            // Commit happens before any source deletion, so a move never removes a source whose
            // row could still be rolled back.
            connection.commit();
            for (ImportCandidate moved : toMove) {
                try {
                    // A failure here is reported in failures while the candidate stays counted as
                    // imported, because its library copy is already committed.
                    Files.deleteIfExists(moved.sourcePath());
                } catch (IOException e) {
                    failures.put(moved, describe(e));
                }
            }
        } catch (SQLException | RuntimeException e) {
            rollback(copiedFiles, restoredFromRecycle);
            throw new RuntimeException("Import batch failed", e);
        } finally {
            try {
                // Errors while restoring autocommit are ignored so they cannot replace the result
                // or the original exception.
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
        return new ImportResult(imported, updated, overwritten, skipped,
                failures, false);
    }

    /**
     * Moves a soft-deleted record's file back from the recycle bin to the
     * main library. A recycle file gone missing externally has nothing left
     * to restore — only the row is restored.
     */
    void restoreFromRecycle(ImageRecord existing, ImageDao imageDao) throws IOException {
        Path recycled = library.recyclePath(existing.hash(), existing.ext());
        Path target = library.imagePath(existing.hash(), existing.ext());
        if (Files.isRegularFile(recycled)) {
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING lets the recycled file overwrite anything already at the main path.
            Files.move(recycled, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // The row is restored after the move, so if the move throws, the row stays deleted.
        imageDao.restore(existing.id());
    }

    private void rollback(List<Path> copiedFiles, List<ImageRecord> restoredFromRecycle) {
        try {
            // The DB is rolled back first, then the files. Every failure is swallowed so each
            // copied file still gets a delete attempt.
            connection.rollback();
        } catch (SQLException ignored) {
        }
        for (Path p : copiedFiles) {
            deleteQuietly(p);
        }
        // Their rows are deleted again, so their files go back to the recycle bin.
        for (ImageRecord r : restoredFromRecycle) {
            try {
                Files.move(library.imagePath(r.hash(), r.ext()), library.recyclePath(r.hash(), r.ext()));
            } catch (IOException ignored) {
            }
        }
    }

    private static void deleteQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    /** A short, human reason for a failed file — no raw NIO exception class names. */
    private static String describe(IOException e) {
        // NoSuchFileException and AccessDeniedException are subclasses of FileSystemException.
        // They must be tested before the generic branch below, or their short text would never be
        // used.
        if (e instanceof NoSuchFileException) {
            return "the file was moved or deleted";
        }
        if (e instanceof AccessDeniedException) {
            return "permission denied";
        }
        if (e instanceof FileSystemException fse && fse.getReason() != null) {
            return fse.getReason();
        }
        // Falls back to the simple class name when there is no message, so the reason is never
        // null.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static Set<Integer> allTags(Set<Integer> batchTagIds, ImportCandidate candidate) {
        // A fresh set, so batchTagIds is never modified. Insertion order keeps batch tags first
        // and drops repeats: batch {3, 5} with overrides {5, 7} gives 3, 5, 7.
        Set<Integer> all = new LinkedHashSet<>(batchTagIds);
        all.addAll(candidate.tagOverrides());
        return all;
    }

    private static String extensionOf(Path file) {
        String name = file.getFileName().toString();
        // Takes the text after the last dot: "a.tar.png" gives "png", ".png" gives "png" and
        // "name." gives "". Locale.ROOT keeps lower-casing independent of the default locale.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static int[] readDimensions(Path file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            // Only the first matching reader is used, and only image index 0 is measured.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("No reader for " + file);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                // dispose releases the reader. The stream is closed afterwards by the
                // try-with-resources.
                reader.dispose();
            }
        }
    }

    /**
     * Appends {@code line} to {@code notes} unless it is blank or already
     * contained in them, so re-importing doesn't duplicate it.
     */
    static String withNote(String notes, String line) {
        if (line == null || line.isBlank()) {
            return notes;
        }
        if (notes == null || notes.isBlank()) {
            return line;
        }
        // This is a substring match, not a whole-line match: with notes "see link2", the line
        // "link" counts as present and the notes come back unchanged.
        if (notes.contains(line)) {
            return notes;
        }
        return notes + "\n" + line;
    }
}
