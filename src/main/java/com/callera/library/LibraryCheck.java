package com.callera.library;

import com.callera.model.ImageRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Finds image records whose file is missing under the library folder and re-links them by
 * content hash: any file elsewhere that carries the same bytes is copied back to its
 * expected location. Only files whose size matches a missing record are hashed.
 */
public final class LibraryCheck {

    private LibraryCheck() {
    }

    /** The outcome of scanning a folder for missing files. */
    public record RelinkResult(int restored, int stillMissing, int filesScanned) {
    }

    /** Records whose image file is missing from the library. */
    public static List<ImageRecord> findMissing(LibraryService library) {
        return library.images().listMissingFiles(library.ref());
    }

    /**
     * Walks {@code folder} recursively for the missing files' content and restores each
     * match to its expected location, then tries to create its thumbnail (a failure there
     * is ignored). Files are hashed only when their size matches a missing record, so the
     * walk stays cheap. Blocking.
     */
    public static RelinkResult relinkFrom(LibraryService library, List<ImageRecord> missing,
                                          Path folder) throws IOException {
        // Keyed by hash. Records that share a hash collapse into one entry, with the last one
        // kept.
        Map<String, ImageRecord> byHash = new HashMap<>();
        // The size prefilter means that only files with a matching byte count are ever hashed.
        Set<Long> sizes = new HashSet<>();
        for (ImageRecord r : missing) {
            byHash.put(r.hash(), r);
            sizes.add(r.byteSize());
        }
        HashService hashService = new HashService();
        List<Path> candidates = new ArrayList<>();
        // All paths are collected first so the walk stream is closed before the slow hashing
        // starts. Every regular file counts toward filesScanned, including skipped ones.
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.filter(Files::isRegularFile).forEach(candidates::add);
        }
        int restored = 0;
        for (Path file : candidates) {
            // Stops early once every missing hash has been found.
            if (byHash.isEmpty()) {
                break;
            }
            try {
                if (!sizes.contains(Files.size(file))) {
                    continue;
                }
                // The hash is removed on the first match, so the first file copied wins and later
                // duplicates are skipped.
                ImageRecord match = byHash.remove(hashService.hashFile(file));
                if (match == null) {
                    continue;
                }
                Path target = library.ref().imagePath(match.hash(), match.ext());
                try {
                    Files.createDirectories(target.getParent());
                    // Whatever sits at the expected path is overwritten.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Still missing, so a later file with the same content is tried.
                    byHash.put(match.hash(), match);
                    continue;
                }
                try {
                    library.thumbnails().ensureThumbnail(library.ref(), target, match.hash());
                } catch (IOException ignored) {
                    // regenerated lazily when the thumbnail is loaded
                }
                // Counted as restored even when the thumbnail step failed.
                restored++;
            } catch (IOException ignored) {
                // unreadable or vanished candidate; keep scanning
            }
        }
        // stillMissing counts distinct hashes that are still unmatched, not records.
        return new RelinkResult(restored, byHash.size(), candidates.size());
    }
}
