/*
 * Writes the library to a zip: manifest.json comes first, then each image's original file under
 * images/ and, if requested, its thumbnail under thumbs/, both named by image hash. buildManifest
 * collects JSON from the tag, image, playlist, saved-view and preset stores. It swaps local ids
 * for tag paths, image hashes, and playlist or view names. The image list is queried once in
 * buildManifest and again in export, both with Filter.All in SEQUENTIAL order. Options control
 * whether raw view events or only summary counts are written, and whether thumbnails are copied.
 */
package com.callera.library;

import com.callera.db.dao.TagDao;
import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.Playlist;
import com.callera.model.Preset;
import com.callera.model.SavedView;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.Tag;
import com.callera.model.ViewEvent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports the whole library into a single zip archive: image files, thumbnails, the tag tree,
 * playlists, sessions/presets, and saved views. Archive-internal references use tag paths and image
 * hashes, not local autoincrement IDs.
 */
public class ArchiveExporter {

    /** JSON manifest schema version. */
    private static final int SCHEMA_VERSION = 1;

    /**
     * One shared instance, used only to turn the finished manifest tree into a string.
     */
    private static final Gson GSON = new Gson();

    /**
     * includeHistory writes each image's raw view events in place of lastSeenAt and seenCount;
     * includeThumbnails adds thumbs/ entries.
     */
    public record Options(boolean includeHistory, boolean includeThumbnails) {}

    public static void export(LibraryService library, Path zipPath, Options options) throws IOException {
        JsonObject manifest = buildManifest(library, options);
        List<ImageRecord> images = library.images().query(new Filter.All(), OrderMode.SEQUENTIAL, null);

        // The parent directory is created first because newOutputStream cannot create it;
        // toAbsolutePath ensures a bare file name still has a parent to create.
        Files.createDirectories(zipPath.toAbsolutePath().getParent());
        // try-with-resources closes the stream, which finishes the archive; an exception partway
        // through leaves whatever bytes were already written at zipPath.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            // The manifest is always the first entry, encoded as UTF-8.
            writeBytesEntry(zip, "manifest.json", GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            for (ImageRecord image : images) {
                // Files missing from disk are skipped; the manifest still lists every image.
                Path original = library.ref().imagePath(image.hash(), image.ext());
                if (Files.isRegularFile(original)) {
                    writeFileEntry(zip, "images/" + image.hash() + "." + image.ext(), original);
                }
                if (options.includeThumbnails()) {
                    Path thumb = library.ref().thumbPath(image.hash());
                    if (Files.isRegularFile(thumb)) {
                        // Thumbnails are always stored under a .jpg name, whatever the image's own
                        // extension.
                        writeFileEntry(zip, "thumbs/" + image.hash() + ".jpg", thumb);
                    }
                }
            }
        }
    }

    private static JsonObject buildManifest(LibraryService library, Options options) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        // Export time in epoch milliseconds from the system clock.
        root.addProperty("exportedAt", System.currentTimeMillis());

        TagDao tagDao = library.tags();
        // Full tag tree as paths.
        JsonArray tagPaths = new JsonArray();
        // One full path per tag returned by listAll, so the tree's shape is carried by the paths
        // themselves.
        for (Tag tag : tagDao.listAll()) {
            tagPaths.add(tagDao.fullPath(tag.id()));
        }
        root.add("tags", tagPaths);

        // Only tags carrying non-default options — keeps the common manifest small.
        JsonArray tagOptions = new JsonArray();
        for (Tag tag : tagDao.listAll()) {
            // A tag is skipped only when all four options are at their defaults: not groupOnly,
            // not exclusiveChildren, and null color and description.
            if (!tag.groupOnly() && !tag.exclusiveChildren() && tag.color() == null && tag.description() == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("path", tagDao.fullPath(tag.id()));
            // Once a tag is written, both boolean flags are always present, while color and
            // description appear only when non-null.
            o.addProperty("groupOnly", tag.groupOnly());
            o.addProperty("exclusiveChildren", tag.exclusiveChildren());
            if (tag.color() != null) {
                o.addProperty("color", tag.color());
            }
            if (tag.description() != null) {
                o.addProperty("description", tag.description());
            }
            tagOptions.add(o);
        }
        root.add("tagOptions", tagOptions);

        JsonArray imagesJson = new JsonArray();
        // Each image becomes one object through encodeImage, which also reads view events when
        // history is included.
        for (ImageRecord image : library.images().query(new Filter.All(), OrderMode.SEQUENTIAL, null)) {
            imagesJson.add(encodeImage(image, tagDao, library, options));
        }
        root.add("images", imagesJson);

        JsonArray playlistsJson = new JsonArray();
        for (Playlist playlist : library.playlists().listAll()) {
            playlistsJson.add(encodePlaylist(playlist, library));
        }
        root.add("playlists", playlistsJson);

        JsonArray viewsJson = new JsonArray();
        for (SavedView view : library.savedViews().listAll()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", view.name());
            // Saved-view filters go through encodePortableFilter, so tag predicates carry a path
            // that is not tied to this library's ids.
            o.add("filter", encodePortableFilter(view.filter(), tagDao));
            viewsJson.add(o);
        }
        root.add("views", viewsJson);

        JsonArray presetsJson = new JsonArray();
        for (Preset preset : library.presets().listAll()) {
            presetsJson.add(encodePreset(preset, library, tagDao));
        }
        root.add("presets", presetsJson);
        return root;
    }

    private static JsonObject encodeImage(ImageRecord image, TagDao tagDao, LibraryService library, Options options) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", image.hash());
        o.addProperty("ext", image.ext());
        if (image.originalName() != null) {
            o.addProperty("originalName", image.originalName());
        }
        o.addProperty("width", image.width());
        o.addProperty("height", image.height());
        o.addProperty("byteSize", image.byteSize());
        o.addProperty("importedAt", image.importedAt());
        o.addProperty("favorite", image.favorite());
        if (image.credit() != null) {
            o.addProperty("credit", image.credit());
        }
        if (image.notes() != null) {
            o.addProperty("notes", image.notes());
        }
        JsonArray tagPaths = new JsonArray();
        // Each tag id is resolved to its full path with one DAO lookup per tag.
        for (int tagId : image.tagIds()) {
            tagPaths.add(tagDao.fullPath(tagId));
        }
        o.add("tagPaths", tagPaths);
        // With history, every event's seenAt and shownMs is written, and the summary fields
        // lastSeenAt and seenCount are left out.
        if (options.includeHistory()) {
            JsonArray events = new JsonArray();
            for (ViewEvent event : library.images().listViewEvents(image.id())) {
                JsonObject e = new JsonObject();
                e.addProperty("seenAt", event.seenAt());
                e.addProperty("shownMs", event.shownMs());
                events.add(e);
            }
            o.add("viewEvents", events);
        } else {
            // History excluded: keep only the last-seen time and seen count, not raw events.
            if (image.lastSeenAt() != null) {
                o.addProperty("lastSeenAt", image.lastSeenAt());
            }
            // seenCount is written unconditionally, while lastSeenAt is omitted when it is null.
            o.addProperty("seenCount", image.seenCount());
        }
        return o;
    }

    private static JsonObject encodePlaylist(Playlist playlist, LibraryService library) {
        JsonObject o = new JsonObject();
        o.addProperty("name", playlist.name());
        JsonArray hashes = new JsonArray();
        // The false flag is passed to listImageIds as given; ids that findById cannot resolve are
        // dropped, so imageHashes can be shorter than the playlist.
        for (int imageId : library.playlists().listImageIds(playlist.id(), false)) {
            library.images().findById(imageId).ifPresent(img -> hashes.add(img.hash()));
        }
        o.add("imageHashes", hashes);
        // coverHash is written only for an explicitly chosen cover that still resolves to an
        // image; otherwise the key is absent.
        if (playlist.explicitCover() && playlist.coverImageId() != null) {
            library.images().findById(playlist.coverImageId())
                    .ifPresent(img -> o.addProperty("coverHash", img.hash()));
        }
        return o;
    }

    private static JsonObject encodePreset(Preset preset, LibraryService library, TagDao tagDao) {
        JsonObject o = new JsonObject();
        o.addProperty("name", preset.name());
        o.addProperty("pinned", preset.pinned());
        JsonArray segments = new JsonArray();
        // Segments come from the spec loaded by preset id, and only those segments are exported
        // with the name and pinned flag.
        SessionSpec spec = library.presets().loadSpec(preset.id());
        for (Segment segment : spec.segments()) {
            segments.add(encodeSegment(segment, library, tagDao));
        }
        o.add("segments", segments);
        return o;
    }

    private static JsonObject encodeSegment(Segment segment, LibraryService library, TagDao tagDao) {
        JsonObject o = new JsonObject();
        o.addProperty("sourceKind", segment.sourceKind().name());
        // Each source kind writes its own reference: FILTER writes a portable filter, VIEW writes
        // the saved view's name, and any other kind writes the name of the playlist whose id
        // equals playlistId.
        if (segment.sourceKind() == SourceKind.FILTER) {
            o.add("filter", encodePortableFilter(segment.filter(), tagDao));
        } else if (segment.sourceKind() == SourceKind.VIEW) {
            if (segment.viewId() != null) {
                // A view id with no matching saved view leaves viewName out.
                library.savedViews().get(segment.viewId())
                        .ifPresent(v -> o.addProperty("viewName", v.name()));
            }
        } else {
            // Scans every playlist for the matching id; if none matches, playlistName is omitted.
            library.playlists().listAll().stream()
                    .filter(p -> p.id() == segment.playlistId())
                    .findFirst()
                    .ifPresent(p -> o.addProperty("playlistName", p.name()));
        }
        // Nullable segment settings are written only when set, so a missing key stands for null on
        // the segment.
        if (segment.itemCount() != null) {
            o.addProperty("itemCount", segment.itemCount());
        }
        // Enum fields are stored by name(), so renaming a constant changes the exported text.
        o.addProperty("orderMode", segment.orderMode().name());
        o.addProperty("secondsPerImage", segment.secondsPerImage());
        o.addProperty("tickBehavior", segment.tickBehavior().name());
        o.addProperty("breakSeconds", segment.breakSeconds());
        if (segment.memoryShowSeconds() != null) {
            o.addProperty("memoryShowSeconds", segment.memoryShowSeconds());
        }
        if (segment.memoryHideSeconds() != null) {
            o.addProperty("memoryHideSeconds", segment.memoryHideSeconds());
        }
        if (segment.rampToSeconds() != null) {
            o.addProperty("rampToSeconds", segment.rampToSeconds());
        }
        return o;
    }

    /**
     * Encode with TagPredicate carrying the tag's full path instead of a local autoincrement id.
     * Delegates to FilterCodec.toJson's extra-fields hook so the tree walk stays in one place.
     */
    private static JsonObject encodePortableFilter(Filter filter, TagDao tagDao) {
        // The hook adds a tagPath field, resolved from the predicate's tagId, to the object
        // FilterCodec writes for each TagPredicate.
        return FilterCodec.toJson(filter, (p, o) -> o.addProperty("tagPath", tagDao.fullPath(p.tagId())));
    }

    private static void writeBytesEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        // Each entry is opened with putNextEntry and closed before the next one starts, because a
        // ZipOutputStream writes one entry at a time.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static void writeFileEntry(ZipOutputStream zip, String name, Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Files.copy streams the file into the open entry without closing the zip stream, so more
        // entries can follow.
        Files.copy(file, zip);
        zip.closeEntry();
    }
}
