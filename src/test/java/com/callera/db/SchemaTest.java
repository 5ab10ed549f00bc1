/*
 * Deletes a playlist that a saved preset draws from, and checks how the preset is left. Of the
 * preset's two segments, only the filter segment remains. The session builder still resolves the
 * preset without error.
 */
package com.callera.db;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;
import com.callera.practice.SessionBuilder;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Rules the schema itself keeps for the code that reads it. */
class SchemaTest {

    @Test
    void deletingAPlaylistDropsOnlyThePresetSegmentsDrawingFromIt(@TempDir Path root) {
        try (LibraryService library = new LibraryService(root.toString())) {
            int playlist = library.playlists().create("Study");
            // The preset has a playlist segment first and a filter segment over all images second.
            // The deletion should remove only the first.
            int preset = library.presets().create("Mixed", new SessionSpec(List.of(
                    Segment.playlistSegment(playlist, null, OrderMode.SEQUENTIAL, 30,
                            TickBehavior.ADVANCE_IMMEDIATELY, 0),
                    Segment.filterSegment(new Filter.All(), 5, OrderMode.RANDOM, 60,
                            TickBehavior.ADVANCE_IMMEDIATELY, 0)), null));

            // No images were imported, so the playlist is empty; what matters is only that it is
            // referenced.
            library.playlists().delete(playlist);

            SessionSpec spec = library.presets().loadSpec(preset);
            // The list has only FILTER in it, so the playlist segment is gone and the other
            // segment stays.
            assertEquals(List.of(SourceKind.FILTER), spec.segments().stream().map(Segment::sourceKind).toList());
            // The preset still runs: no segment is left without its playlist.
            assertEquals(1, new SessionBuilder().resolve(spec, library).size());
        }
    }
}
