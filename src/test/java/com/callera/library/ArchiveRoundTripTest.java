/*
 * Tests the archive exporter and importer end to end on libraries in temporary directories. The
 * first test builds a source library, exports it, and imports into an empty one, checking the
 * dryRun counts, the apply counts, and that tags, image metadata, files, playlist order and cover,
 * and preset segments come back under new destination ids. The second test exports a library,
 * soft-deletes an image into the recycle bin, and imports the same archive back into that library.
 */
package com.callera.library;

import com.callera.filter.Filter;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.Playlist;
import com.callera.model.Preset;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.Tag;
import com.callera.model.TickBehavior;
import com.callera.ui.gallery.GalleryActions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveRoundTripTest {

    /**
     * The source library holds a two-level tag tree with flags, color and description, two images,
     * a playlist ordered B then A with A as its cover, and a preset with a filter segment and a
     * playlist segment.
     */
    @Test
    void exportingAndImportingReproducesImagesTagsPlaylistsAndPresets(@TempDir Path tempDir) throws IOException {
        try (LibraryService source = new LibraryService(tempDir.resolve("source").toString())) {
            // dogTag holds the root tag "animal", and huskyTag holds its child "dog"; the
            // assertions refer to them by those names.
            int dogTag = source.tags().create("animal", null);
            int huskyTag = source.tags().create("dog", dogTag);
            source.tags().setGroupOnly(dogTag, true);
            // "animal" gets both groupOnly and exclusiveChildren so the round-trip covers both flags.
            source.tags().setExclusiveChildren(dogTag, true);

            int imageA = source.images().insert("hashA", "png", "a.png", 100, 100, 1000L, System.currentTimeMillis(), null);
            source.images().addTags(imageA, List.of(huskyTag));
            source.images().setFavorite(imageA, true);
            source.images().setDetails(imageA, "Photo by Sam", "model: Ana");
            source.tags().setColor(huskyTag, "BLUE");
            source.tags().setDescription(huskyTag, "Any dog breed");
            Files.createDirectories(source.ref().imagePath("hashA", "png").getParent());
            // The image files have to exist under the source library's image path for the exporter
            // to pack them.
            Files.writeString(source.ref().imagePath("hashA", "png"), "fake-png-bytes-a");

            int imageB = source.images().insert("hashB", "png", "b.png", 100, 100, 1000L, System.currentTimeMillis(), null);
            Files.createDirectories(source.ref().imagePath("hashB", "png").getParent());
            Files.writeString(source.ref().imagePath("hashB", "png"), "fake-png-bytes-b");

            int playlistId = source.playlists().create("Warm-up set");
            source.playlists().addItem(playlistId, imageB); // positions: B first...
            source.playlists().addItem(playlistId, imageA); // ...then A
            source.playlists().setCover(playlistId, imageA);

            // The filter refers to a source tag id, so the import has to rewrite it to the
            // destination id of the same path for the later equality check to pass.
            Segment filterSegment = Segment.filterSegment(new Filter.Not(new Filter.TagPredicate(huskyTag, true)),
                    5, OrderMode.SEQUENTIAL, 30, TickBehavior.ADVANCE_IMMEDIATELY, 0).withRampToSeconds(10);
            Segment playlistSegment = Segment.playlistSegment(playlistId, null, OrderMode.SEQUENTIAL,
                    0, TickBehavior.ADVANCE_IMMEDIATELY, 0);
            source.presets().create("Queue A", new SessionSpec(List.of(filterSegment, playlistSegment), null));

            Path archive = tempDir.resolve("export.zip");
            ArchiveExporter.export(source, archive, new ArchiveExporter.Options(false, false));

            try (LibraryService dest = new LibraryService(tempDir.resolve("dest").toString())) {
                // Against an empty destination every image and tag is new, so dryRun must report
                // two new images and zero already present.
                ArchiveImporter.Summary summary = ArchiveImporter.dryRun(dest, archive);
                Assertions.assertEquals(2, summary.newImages());
                Assertions.assertEquals(0, summary.alreadyPresentImages());
                Assertions.assertEquals(2, summary.newTags()); // "animal" and "animal / dog"
                Assertions.assertEquals(1, summary.totalPlaylists());
                Assertions.assertEquals(1, summary.totalPresets());

                // apply has to agree with dryRun here; no images are merged because the
                // destination started empty.
                ArchiveImporter.Result result = ArchiveImporter.apply(dest, archive);
                Assertions.assertEquals(2, result.newImages());
                Assertions.assertEquals(0, result.taggedExisting());
                Assertions.assertEquals(2, result.newTagsCreated());
                Assertions.assertEquals(1, result.playlistsImported());
                Assertions.assertEquals(1, result.presetsImported());

                // Images, metadata, and the actual files landed in the destination library.
                Assertions.assertEquals(2, dest.images().count(new Filter.All()));
                ImageRecord restoredA = dest.images().findByHash("hashA").orElseThrow();
                Assertions.assertEquals("Photo by Sam", restoredA.credit());
                Assertions.assertEquals("model: Ana", restoredA.notes());
                Assertions.assertTrue(restoredA.favorite());
                // Checks that the file was copied out of the archive, not just that a row was
                // inserted.
                Assertions.assertTrue(Files.isRegularFile(dest.ref().imagePath("hashA", "png")));

                // Tags resolved by full path, preserving groupOnly and the parent-child relationship.
                List<Tag> destTags = dest.tags().listAll();
                // Looking the tag up by bare name works because the destination holds only the
                // imported tags.
                Optional<Tag> destHusky = destTags.stream().filter(t -> t.name().equals("dog")).findFirst();
                Assertions.assertTrue(destHusky.isPresent());
                Assertions.assertEquals("animal / dog", dest.tags().fullPath(destHusky.get().id()));
                Tag destAnimal = dest.tags().get(destHusky.get().parentId()).orElseThrow();
                Assertions.assertTrue(destAnimal.groupOnly());
                Assertions.assertTrue(destAnimal.exclusiveChildren()); // exclusivity survives the round-trip too
                Assertions.assertFalse(destHusky.get().groupOnly());
                Assertions.assertEquals("BLUE", destHusky.get().color());
                Assertions.assertEquals("Any dog breed", destHusky.get().description());
                // The imported image carries the imported tag.
                Assertions.assertTrue(restoredA.tagIds().contains(destHusky.get().id()));

                // Playlist with cover and preserved (rebuilt) order: B first, then A.
                Playlist destPlaylist = dest.playlists().listAll().get(0);
                Assertions.assertEquals("Warm-up set", destPlaylist.name());
                Assertions.assertTrue(destPlaylist.explicitCover());
                Assertions.assertEquals(restoredA.id(), destPlaylist.coverImageId());
                // Order is compared by hash, because positions must survive while ids are
                // reassigned.
                List<Integer> destPlaylistImageIds = dest.playlists().listImageIds(destPlaylist.id(), false);
                Assertions.assertEquals(2, destPlaylistImageIds.size());
                // B first, then A — checked by hash since destination image ids are freshly assigned.
                Assertions.assertEquals("hashB",
                        dest.images().findById(destPlaylistImageIds.get(0)).orElseThrow().hash());
                Assertions.assertEquals("hashA",
                        dest.images().findById(destPlaylistImageIds.get(1)).orElseThrow().hash());

                // Preset segments reference the tag and playlist by their new destination ids.
                Preset destPreset = dest.presets().listAll().get(0);
                Assertions.assertEquals("Queue A", destPreset.name());
                // The loaded spec must keep segment order: the filter segment first, then the
                // playlist segment.
                SessionSpec destSpec = dest.presets().loadSpec(destPreset.id());
                Assertions.assertEquals(2, destSpec.segments().size());
                Segment destFilterSegment = destSpec.segments().get(0);
                Assertions.assertEquals(SourceKind.FILTER, destFilterSegment.sourceKind());
                Assertions.assertEquals(10, destFilterSegment.rampToSeconds());
                // Referenced by the destination id of the "dog" tag imported above.
                Assertions.assertEquals(new Filter.Not(new Filter.TagPredicate(destHusky.get().id(), true)), destFilterSegment.filter());
                Segment destPlaylistSegment = destSpec.segments().get(1);
                Assertions.assertEquals(SourceKind.PLAYLIST, destPlaylistSegment.sourceKind());
                // The playlist segment has to point at the new playlist's id, found through the
                // archive's playlist name.
                Assertions.assertEquals(destPlaylist.id(), destPlaylistSegment.playlistId());
            }
        }
    }

    /**
     * Exports and re-imports into the same library, so the hash matches a tombstoned row and the
     * importer takes its existing-image branch.
     */
    @Test
    void importingAnArchiveMovesARecycledImagesFileBack(@TempDir Path tempDir) throws IOException {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            library.images().insert("hashC", "bmp", "circle.bmp", 90, 90, 16L, System.currentTimeMillis(), null);
            Path file = library.ref().imagePath("hashC", "bmp");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "fake-bmp-bytes");
            Path archive = tempDir.resolve("export.zip");
            ArchiveExporter.export(library, archive, new ArchiveExporter.Options(false, false));
            // After the export, the row is tombstoned and its file moved to the recycle path.
            GalleryActions.softDeleteToRecycle(library, library.images().findByHash("hashC").orElseThrow());

            // No new row is inserted and no file is copied from the archive; the restore is what
            // must bring the file back.
            ArchiveImporter.apply(library, archive);

            Assertions.assertFalse(library.images().findByHash("hashC").orElseThrow().isDeleted());
            // Matching content at the original path, with the recycle copy gone, shows the file
            // was moved back and not left in the recycle bin.
            Assertions.assertEquals("fake-bmp-bytes", Files.readString(file));
            Assertions.assertFalse(Files.exists(library.ref().recyclePath("hashC", "bmp")));
        }
    }
}
