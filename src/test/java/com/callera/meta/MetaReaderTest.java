/*
 * Checks how the library reads hand-edited meta files back into the database. The test writes the
 * meta files, edits two JSON records on disk and calls syncMeta. The first edit makes a tag the
 * child of its own child. The second points a preset's playlist segment at a playlist uid that no
 * record has. The uid helper finds a record's file by the "name" field inside it.
 */
package com.callera.meta;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Hand edits of meta/ files that would leave the database unusable are read in safely. */
class MetaReaderTest {

    @Test
    void aParentLoopAndADanglingPlaylistAreNotReadIn(@TempDir Path root) throws Exception {
        try (LibraryService library = new LibraryService(root.toString())) {
            int figure = library.tags().create("figure", null);
            // hands is created as the child of figure, so the edit below closes a two-tag cycle:
            // figure → hands → figure.
            int hands = library.tags().create("hands", figure);
            int playlist = library.playlists().create("Study");
            int preset = library.presets().create("Mixed", new SessionSpec(List.of(
                    Segment.playlistSegment(playlist, null, OrderMode.SEQUENTIAL, 30,
                            TickBehavior.ADVANCE_IMMEDIATELY, 0),
                    Segment.filterSegment(new Filter.All(), 5, OrderMode.RANDOM, 60,
                            TickBehavior.ADVANCE_IMMEDIATELY, 0)), null));
            // The meta files must be written before they can be found and edited on disk.
            library.flushMeta();
            Path meta = root.resolve("meta");

            // figure under its own child hands would make every walk up the tree loop forever.
            Path figureFile = meta.resolve(MetaFiles.path("tag", uid(root, "tags", "figure")));
            JsonObject json = JsonParser.parseString(Files.readString(figureFile)).getAsJsonObject();
            json.addProperty("parent", uid(root, "tags", "hands"));
            Files.writeString(figureFile, json.toString());

            // A playlist segment naming a playlist this machine doesn't have.
            Path presetFile = meta.resolve(MetaFiles.path("preset", uid(root, "presets", "Mixed")));
            json = JsonParser.parseString(Files.readString(presetFile)).getAsJsonObject();
            // Segment 0 is the playlist segment, because it was listed first when the preset was
            // created.
            json.getAsJsonArray("segments").get(0).getAsJsonObject()
                    .addProperty("playlist", "ff".repeat(16));
            Files.writeString(presetFile, json.toString());

            // This reads the edited files back into the database. Both bad records have to be
            // handled here without throwing.
            library.syncMeta();

            // figure loses its new parent while hands keeps figure as its parent, so the cycle is
            // broken at the edited tag only.
            assertNull(library.tags().get(figure).orElseThrow().parentId(), "the loop is cut");
            assertEquals(figure, library.tags().get(hands).orElseThrow().parentId());
            List<Segment> segments = library.presets().loadSpec(preset).segments();
            // The segment with the unknown playlist is dropped and the filter segment is kept, the
            // same result as deleting a playlist.
            assertEquals(List.of(SourceKind.FILTER),
                    segments.stream().map(Segment::sourceKind).toList());
        }
    }

    /** The uid of the record in {@code meta/<folder>} whose file carries that name. */
    private static String uid(Path root, String folder, String name) throws Exception {
        // The directory stream holds an open handle, so it is closed by try-with-resources.
        try (var files = Files.list(root.resolve("meta").resolve(folder))) {
            for (Path p : files.toList()) {
                if (JsonParser.parseString(Files.readString(p)).getAsJsonObject()
                        .get("name").getAsString().equals(name)) {
                    // replace removes every ".json" in the name, not just the ending.
                    return p.getFileName().toString().replace(".json", "");
                }
            }
        }
        // The error is thrown only when no file in the folder has that name, which makes a wrong
        // name fail the test plainly.
        throw new AssertionError("no file named " + name);
    }
}
