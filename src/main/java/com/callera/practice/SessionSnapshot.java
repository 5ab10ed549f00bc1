package com.callera.practice;

import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Everything needed to put an interrupted session back exactly as it was:
 * the spec it came from, the exact resolved playlist (order included) per
 * segment, and how far the user was through it.
 */
public record SessionSnapshot(SessionSpec spec, List<ResolvedSegment> resolved,
                               int cursor, long savedAt) {

    private static final Gson GSON = new Gson();

    /** Settings key holding the single unclaimed snapshot. */
    public static final String SETTING_KEY = "interrupted_session";

    /** Total number of images across all segments. */
    public int total() {
        // Sums image counts across every segment; the cursor indexes this same flattened sequence,
        // running from segment to segment.
        return resolved.stream().mapToInt(r -> r.imageIds().size()).sum();
    }

    public String encode() {
        JsonObject root = new JsonObject();
        root.addProperty("spec", SessionSpecCodec.encode(spec));
        if (spec.presetId() != null) root.addProperty("presetId", spec.presetId());
        JsonArray lists = new JsonArray();
        for (ResolvedSegment r : resolved) {
            JsonArray ids = new JsonArray();
            r.imageIds().forEach(ids::add);
            lists.add(ids);
        }
        root.add("imageIds", lists);
        root.addProperty("cursor", cursor);
        root.addProperty("savedAt", savedAt);
        return GSON.toJson(root);
    }

    public static SessionSnapshot decode(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        SessionSpec decoded = SessionSpecCodec.decode(root.get("spec").getAsString());
        // The spec string never carries the preset id, because SessionSpecCodec.decode always
        // returns null for it. The id is stored beside the spec and restored here.
        Integer presetId = root.has("presetId") ? root.get("presetId").getAsInt() : null;
        SessionSpec spec = new SessionSpec(decoded.segments(), presetId);
        JsonArray lists = root.getAsJsonArray("imageIds");
        // Image lists pair with segments by index, so a count mismatch would attach playlists to
        // the wrong segments. It is rejected rather than guessed at.
        if (lists.size() != spec.segments().size()) {
            throw new IllegalArgumentException("Segment count mismatch");
        }
        List<ResolvedSegment> resolved = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            List<Integer> ids = new ArrayList<>();
            lists.get(i).getAsJsonArray().forEach(el -> ids.add(el.getAsInt()));
            Segment segment = spec.segments().get(i);
            resolved.add(new ResolvedSegment(segment, ids));
        }
        return new SessionSnapshot(spec, resolved,
                root.get("cursor").getAsInt(), root.get("savedAt").getAsLong());
    }

    /**
     * Drops images that no longer resolve (deleted since the snapshot was
     * taken), adjusting the cursor so it keeps pointing at the same next
     * image whenever that image survived.
     */
    public SessionSnapshot withoutImages(IntPredicate stillThere) {
        List<ResolvedSegment> kept = new ArrayList<>();
        int newCursor = 0;
        int position = 0;
        for (ResolvedSegment r : resolved) {
            List<Integer> ids = new ArrayList<>();
            for (int id : r.imageIds()) {
                if (stillThere.test(id)) {
                    ids.add(id);
                    // Counts only survivors that came before the old cursor. Example: 10,11,12 |
                    // 20,21 at cursor 3, dropping 11, gives 2, which still points at 20.
                    if (position < cursor) newCursor++;
                }
                position++;
            }
            // A segment is kept even when all its images are gone, so resolved stays index-aligned
            // with the spec's segments.
            kept.add(new ResolvedSegment(r.segment(), ids));
        }
        return new SessionSnapshot(spec, kept, newCursor, savedAt);
    }
}
