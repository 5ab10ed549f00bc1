/*
 * Imports a zip archive, which holds a manifest.json and image files under images/, into a
 * library: dryRun only counts, and apply writes. apply runs in a fixed order (tags, tag options,
 * images, playlists, saved views, presets) because each later stage looks up ids that earlier
 * stages put in maps keyed by tag path, image hash, or original playlist or view name. Tag lookups
 * share one path-to-id cache and a one-element counter array, passed through every helper, so that
 * filters and segments can create missing tags and still be counted. The manifest is parsed in its
 * own zip open; the image stage opens the zip again to copy entries.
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
import com.callera.model.TickBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a portable-library archive (see {@link ArchiveExporter} for the matching exporter) with
 * collision-safe semantics: images merge into the destination by content hash (never duplicated),
 * tags resolve or merge by full path, and playlist/preset/saved-view names are suffixed on
 * collision rather than overwriting anything. {@link #dryRun} counts what would change without
 * writing anything; {@link #apply} performs the import.
 */
public class ArchiveImporter {

    /**
     * Counts returned by dryRun: alreadyPresentImages is the manifest image count minus newImages,
     * and the playlist and preset totals are raw manifest sizes, since collisions there never
     * block an import.
     */
    public record Summary(int newImages, int alreadyPresentImages, int newTags, int totalPlaylists,
                          int totalPresets) {
    }

    /**
     * Counts returned by apply: taggedExisting counts every manifest image whose hash already had
     * a row, tombstoned or not, even when the merge changed nothing; newTagsCreated counts tag
     * nodes created in every stage, including tags first referenced from filters.
     */
    public record Result(int newImages, int taggedExisting, int newTagsCreated, int playlistsImported,
                         int presetsImported) {
    }

    /** Inspects an archive and reports what {@link #apply} would add, without writing anything.
     *  Playlist/preset/view name collisions are not reported; {@link #apply} resolves them by
     *  suffixing. */
    public static Summary dryRun(LibraryService library, Path zipPath) throws IOException {
        // The hash check runs per manifest entry, so a hash listed twice and absent locally counts
        // as two new images.
        JsonObject manifest = readManifest(zipPath);
        JsonArray manifestImages = manifest.getAsJsonArray("images");
        int newImages = 0;
        for (JsonElement el : manifestImages) {
            String hash = el.getAsJsonObject().get("hash").getAsString();
            if (!library.images().existsByHash(hash)) newImages++;
        }
        int newTags = 0;
        for (JsonElement el : manifest.getAsJsonArray("tags")) {
            // The count is by declared path, not by node: the path is counted once if any level of
            // it is missing, while apply would create each missing level.
            if (resolveExistingTagPath(library.tags(), el.getAsString()) == null) newTags++;
        }
        return new Summary(newImages, manifestImages.size() - newImages, newTags,
                manifest.getAsJsonArray("playlists").size(), manifest.getAsJsonArray("presets").size());
    }

    public static Result apply(LibraryService library, Path zipPath) throws IOException {
        JsonObject manifest = readManifest(zipPath);
        TagDao tagDao = library.tags();
        // Holds every prefix path resolved during this call, so repeated paths in tags, images and
        // filters reach the database only once; the counter is an array so the static helpers can
        // increment it.
        Map<String, Integer> tagPathToId = new HashMap<>();
        int[] tagsCreated = {0};

        // 1. Declared tags, resolved by path, created on demand.
        for (JsonElement el : manifest.getAsJsonArray("tags")) {
            // Declared tags are created first so the option pass below and the image tag lists
            // find them in the cache.
            resolveOrCreateTagPath(tagDao, el.getAsString(), tagPathToId, tagsCreated);
        }
        // 1b. Tag flags are added; color and description only fill in values the local tag lacks.
        if (manifest.has("tagOptions")) {
            for (JsonElement el : manifest.getAsJsonArray("tagOptions")) {
                JsonObject o = el.getAsJsonObject();
                int id = resolveOrCreateTagPath(tagDao, o.get("path").getAsString(), tagPathToId, tagsCreated);
                // Flags are only ever switched on; a false value in the archive never clears a
                // flag that is set locally.
                if (o.get("groupOnly").getAsBoolean()) tagDao.setGroupOnly(id, true);
                if (o.get("exclusiveChildren").getAsBoolean()) tagDao.setExclusiveChildren(id, true);
                // The id has just been resolved or created, so the tag is expected to exist here.
                Tag local = tagDao.get(id).orElseThrow();
                if (o.has("color") && local.color() == null) tagDao.setColor(id, o.get("color").getAsString());
                if (o.has("description") && local.description() == null)
                    tagDao.setDescription(id, o.get("description").getAsString());
            }
        }

        // 2. Images — merge by hash, never duplicate.
        Map<String, Integer> hashToImageId = new HashMap<>();
        int newImages = 0, taggedExisting = 0;
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            for (JsonElement el : manifest.getAsJsonArray("images")) {
                JsonObject img = el.getAsJsonObject();
                String hash = img.get("hash").getAsString();
                String ext = img.get("ext").getAsString();
                List<Integer> tagIds = new ArrayList<>();
                for (JsonElement tp : img.getAsJsonArray("tagPaths"))
                    tagIds.add(resolveOrCreateTagPath(tagDao, tp.getAsString(), tagPathToId, tagsCreated));
                // Favorite, credit and notes are optional in the manifest; when absent they
                // default to false or null.
                boolean favorite = img.has("favorite") && img.get("favorite").getAsBoolean();
                String credit = img.has("credit") ? img.get("credit").getAsString() : null;
                String notes = img.has("notes") ? img.get("notes").getAsString() : null;

                // The existing branch can receive a tombstoned row, since isDeleted is checked on
                // it below, so an image in the recycle bin is revived rather than inserted again.
                ImageRecord existing = library.images().findByHash(hash).orElse(null);
                int imageId;
                if (existing != null) {
                    imageId = existing.id();
                    // Re-import over the same content: untombstone, with its file moved back from
                    // the recycle bin, and merge tags/flags rather than creating a duplicate row.
                    if (existing.isDeleted()) library.importService().restoreFromRecycle(existing, library.images());
                    library.images().addTags(imageId, tagIds);
                    if (favorite && !existing.favorite()) library.images().setFavorite(imageId, true);
                    // Local values win, and the archive only fills gaps; setDetails runs only when
                    // one field would change. Example: local credit "X" with null notes, archive
                    // credit "Y" with notes "N", gives setDetails(id, "X", "N").
                    if ((credit != null && existing.credit() == null) || (notes != null && existing.notes() == null)) {
                        library.images().setDetails(imageId, existing.credit() != null ? existing.credit() : credit,
                                existing.notes() != null ? existing.notes() : notes);
                    }
                    taggedExisting++;
                } else {
                    imageId = importNewImage(library, zip, img, hash, ext, tagIds, favorite);
                    if (credit != null || notes != null) library.images().setDetails(imageId, credit, notes);
                    newImages++;
                }
                // The playlist stage uses this map to turn archive hashes into destination ids
                // without querying again.
                hashToImageId.put(hash, imageId);
            }
        }

        // 3. Playlists — always a new playlist, name suffixed on collision.
        Map<String, Integer> playlistIdByOriginalName = new HashMap<>();
        int playlistsImported = 0;
        // A mutable copy that grows with each imported name, so two archive playlists with the
        // same name get distinct suffixes instead of both colliding only with local names.
        List<String> existingPlaylistNames = new ArrayList<>(
                library.playlists().listAll().stream().map(Playlist::name).toList());
        for (JsonElement el : manifest.getAsJsonArray("playlists")) {
            JsonObject pl = el.getAsJsonObject();
            String originalName = pl.get("name").getAsString();
            String name = uniqueName(originalName, existingPlaylistNames);
            existingPlaylistNames.add(name);
            int playlistId = library.playlists().create(name);
            // Keyed by the archive name; if two archive playlists share a name, the later one
            // wins, and segments that name it point to that one.
            playlistIdByOriginalName.put(originalName, playlistId);
            playlistsImported++;
            for (JsonElement h : pl.getAsJsonArray("imageHashes")) {
                // Hashes that are not in the images array fall back to a lookup by hash; when that
                // finds nothing, computeIfAbsent stores no entry and the item is skipped.
                Integer imageId = hashToImageId.computeIfAbsent(h.getAsString(),
                        hash -> library.images().findByHash(hash).map(ImageRecord::id).orElse(null));
                if (imageId != null) library.playlists().addItem(playlistId, imageId);
            }
            if (pl.has("coverHash")) {
                // The cover is looked up only in the map, with no fallback lookup, so a cover hash
                // that is absent from it leaves the playlist without an explicit cover.
                Integer coverId = hashToImageId.get(pl.get("coverHash").getAsString());
                if (coverId != null) library.playlists().setCover(playlistId, coverId);
            }
        }

        // 4. Saved views — name suffixed on collision.
        Map<String, Integer> viewIdByOriginalName = new HashMap<>();
        if (manifest.has("views")) {
            List<String> existingViewNames = new ArrayList<>(library.savedViews().listAll().stream()
                    .map(SavedView::name).toList());
            for (JsonElement el : manifest.getAsJsonArray("views")) {
                JsonObject viewJson = el.getAsJsonObject();
                String originalName = viewJson.get("name").getAsString();
                String name = uniqueName(originalName, existingViewNames);
                existingViewNames.add(name);
                // Tag references in the filter are rewritten to destination ids and are created if
                // missing.
                Filter filter = decodePortableFilter(viewJson.getAsJsonObject("filter"), tagDao, tagPathToId, tagsCreated);
                viewIdByOriginalName.put(originalName, library.savedViews().create(name, filter));
            }
        }

        // 5. Presets — always a new preset, name suffixed on collision.
        List<String> existingPresetNames = new ArrayList<>(
                library.presets().listAll().stream().map(Preset::name).toList());
        int presetsImported = 0;
        for (JsonElement el : manifest.getAsJsonArray("presets")) {
            JsonObject presetJson = el.getAsJsonObject();
            // Preset original names are not recorded, because no other stage refers to presets by
            // name.
            String name = uniqueName(presetJson.get("name").getAsString(), existingPresetNames);
            existingPresetNames.add(name);
            List<Segment> segments = new ArrayList<>();
            for (JsonElement segEl : presetJson.getAsJsonArray("segments"))
                segments.add(decodeSegment(segEl.getAsJsonObject(), tagDao, tagPathToId, tagsCreated,
                        playlistIdByOriginalName, viewIdByOriginalName));
            int presetId = library.presets().create(name, new SessionSpec(segments, null));
            if (presetJson.has("pinned") && presetJson.get("pinned").getAsBoolean())
                library.presets().setPinned(presetId, true);
            presetsImported++;
        }

        return new Result(newImages, taggedExisting, tagsCreated[0], playlistsImported, presetsImported);
    }

    /**
     * Adds one image missing from the destination: it checks the name parts, copies the file out
     * of the zip, inserts the row, then applies tags, favorite, view history and a thumbnail.
     */
    private static int importNewImage(LibraryService library, ZipFile zip, JsonObject img, String hash, String ext,
                                      List<Integer> tagIds, boolean favorite) throws IOException {
        // hash and ext form both the destination path and the zip entry name, so separators, "..",
        // colons and NUL are rejected before any file is touched.
        if (!isPlainFileNamePart(hash) || !isPlainFileNamePart(ext))
            throw new IOException("Archive lists an invalid file name for image " + hash + "." + ext);
        Path target = library.ref().imagePath(hash, ext);
        Files.createDirectories(target.getParent());
        ZipEntry entry = zip.getEntry("images/" + hash + "." + ext);
        if (entry == null) throw new IOException("Archive is missing the file for image " + hash + "." + ext);
        try (InputStream in = zip.getInputStream(entry)) {
            // REPLACE_EXISTING lets a file already at the target path, without a matching row, be
            // overwritten instead of failing the import.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // originalName is optional; width, height, byteSize and importedAt must be present. By
        // this point the file has already been copied.
        int imageId = library.images().insert(hash, ext,
                img.has("originalName") ? img.get("originalName").getAsString() : null,
                img.get("width").getAsInt(), img.get("height").getAsInt(), img.get("byteSize").getAsLong(),
                img.get("importedAt").getAsLong(), null);
        library.images().addTags(imageId, tagIds);
        if (favorite) library.images().setFavorite(imageId, true);

        // Raw view events take precedence over summary stats, and the stats are derived from them.
        // Example: events seen at 100 and 250 give lastSeen 250 and count 2. An empty array sets
        // nothing and ignores the summary fields.
        if (img.has("viewEvents")) {
            long maxSeenAt = 0;
            int count = 0;
            for (JsonElement ve : img.getAsJsonArray("viewEvents")) {
                JsonObject veo = ve.getAsJsonObject();
                long seenAt = veo.get("seenAt").getAsLong();
                library.images().insertRawViewEvent(imageId, seenAt, veo.get("shownMs").getAsLong());
                maxSeenAt = Math.max(maxSeenAt, seenAt);
                count++;
            }
            if (count > 0) library.images().setSeenStats(imageId, maxSeenAt, count);
        } else {
            // Summary fields are written only when they carry something: a last-seen time, or a
            // positive count.
            Long lastSeenAt = img.has("lastSeenAt") ? img.get("lastSeenAt").getAsLong() : null;
            int seenCount = img.has("seenCount") ? img.get("seenCount").getAsInt() : 0;
            if (lastSeenAt != null || seenCount > 0) library.images().setSeenStats(imageId, lastSeenAt, seenCount);
        }

        // A thumbnail failure is swallowed, so the image row and file stay imported.
        try {
            library.thumbnails().ensureThumbnail(library.ref(), target, hash);
        } catch (IOException ignored) {
        }
        return imageId;
    }

    /**
     * Rebuilds one preset segment. The enums are parsed with valueOf, which throws on any name it
     * does not know. Playlist and view references go through the name-to-id maps built by the
     * earlier stages.
     */
    private static Segment decodeSegment(JsonObject o, TagDao tagDao, Map<String, Integer> tagPathToId,
                                         int[] tagsCreated, Map<String, Integer> playlistIdByOriginalName,
                                         Map<String, Integer> viewIdByOriginalName) {
        SourceKind sourceKind = SourceKind.valueOf(o.get("sourceKind").getAsString());
        Integer itemCount = o.has("itemCount") ? o.get("itemCount").getAsInt() : null;
        OrderMode orderMode = OrderMode.valueOf(o.get("orderMode").getAsString());
        int secondsPerImage = o.get("secondsPerImage").getAsInt();
        TickBehavior tickBehavior = TickBehavior.valueOf(o.get("tickBehavior").getAsString());
        int breakSeconds = o.get("breakSeconds").getAsInt();

        Segment segment;
        if (sourceKind == SourceKind.FILTER) {
            Filter filter = decodePortableFilter(o.getAsJsonObject("filter"), tagDao, tagPathToId, tagsCreated);
            segment = Segment.filterSegment(filter, itemCount, orderMode, secondsPerImage, tickBehavior, breakSeconds);
        } else if (sourceKind == SourceKind.VIEW) {
            // An unknown or absent view name gives a view segment with a null view id.
            Integer viewId = o.has("viewName") ? viewIdByOriginalName.get(o.get("viewName").getAsString()) : null;
            segment = Segment.viewSegment(viewId, itemCount, orderMode, secondsPerImage, tickBehavior, breakSeconds);
        } else {
            String playlistName = o.has("playlistName") ? o.get("playlistName").getAsString() : null;
            Integer playlistId = playlistName != null ? playlistIdByOriginalName.get(playlistName) : null;
            // Any other kind whose playlist name is missing or unmatched becomes a filter segment
            // over every image instead.
            segment = playlistId != null
                    ? Segment.playlistSegment(playlistId, itemCount, orderMode, secondsPerImage, tickBehavior, breakSeconds)
                    : Segment.filterSegment(new Filter.All(), itemCount, orderMode, secondsPerImage, tickBehavior, breakSeconds);
        }
        if (o.has("rampToSeconds")) segment = segment.withRampToSeconds(o.get("rampToSeconds").getAsInt());
        // Memory mode is applied only when both show and hide durations are present.
        if (o.has("memoryShowSeconds") && o.has("memoryHideSeconds"))
            segment = segment.withMemoryMode(o.get("memoryShowSeconds").getAsInt(), o.get("memoryHideSeconds").getAsInt());
        return segment;
    }

    private static Filter decodePortableFilter(JsonObject o, TagDao tagDao, Map<String, Integer> tagPathToId,
                                               int[] tagsCreated) {
        // The codec callback receives each tag reference object and maps its "tagPath" field to a
        // destination id.
        return FilterCodec.fromJson(o, tag -> resolveOrCreateTagPath(tagDao, tag.get("tagPath").getAsString(),
                tagPathToId, tagsCreated));
    }

    /** Walks the tree without creating anything; returns the tag id for an exact full path, or null. */
    private static Integer resolveExistingTagPath(TagDao tagDao, String path) {
        // Starts at the root (parent null) and matches one " / "-separated name per level among
        // that parent's children, taking the first match.
        Integer parentId = null;
        for (String part : path.split(" / ")) {
            Tag match = tagDao.listChildren(parentId).stream().filter(t -> t.name().equals(part)).findFirst().orElse(null);
            if (match == null) return null;
            parentId = match.id();
        }
        return parentId;
    }

    /**
     * Like the lookup-only walk, but it caches every prefix and creates missing levels. Example:
     * with an empty library, "animal / dog" creates "animal", caches it, then creates "dog" under
     * it and caches "animal / dog", which adds 2 to created; a second call returns straight from
     * the cache.
     */
    private static int resolveOrCreateTagPath(TagDao tagDao, String path, Map<String, Integer> cache, int[] created) {
        Integer cached = cache.get(path);
        if (cached != null) return cached;
        Integer parentId = null;
        StringBuilder builtPath = new StringBuilder();
        for (String part : path.split(" / ")) {
            // Rebuilds each prefix with the same separator, so the cache keys match the full paths
            // that are looked up at the top.
            if (builtPath.length() > 0) builtPath.append(" / ");
            builtPath.append(part);
            String key = builtPath.toString();
            Integer id = cache.get(key);
            if (id == null) {
                Tag match = tagDao.listChildren(parentId).stream()
                        .filter(t -> t.name().equals(part)).findFirst().orElse(null);
                if (match != null) id = match.id();
                else {
                    id = tagDao.create(part, parentId);
                    created[0]++;
                }
                cache.put(key, id);
            }
            parentId = id;
        }
        return parentId;
    }

    /**
     * True only for a non-empty part without "..", slash, backslash, colon or NUL.
     */
    private static boolean isPlainFileNamePart(String s) {
        return !s.isEmpty() && !s.contains("..") && s.indexOf('/') < 0 && s.indexOf('\\') < 0
                && s.indexOf(':') < 0 && s.indexOf('\0') < 0;
    }

    private static String uniqueName(String base, List<String> existing) {
        // Example: "Set" with "Set" and "Set (2)" taken returns "Set (3)". The caller must add the
        // result to the list itself.
        if (!existing.contains(base)) return base;
        int n = 2;
        while (existing.contains(base + " (" + n + ")")) n++;
        return base + " (" + n + ")";
    }

    private static JsonObject readManifest(Path zipPath) throws IOException {
        // The zip is closed before returning, so apply opens it again for the image files.
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) throw new IOException("Not a GeckoSketch archive: missing manifest.json");
            try (InputStream in = zip.getInputStream(entry)) {
                // The whole manifest is read into memory and decoded as UTF-8; a top level that is
                // not a JSON object throws.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
    }
}
