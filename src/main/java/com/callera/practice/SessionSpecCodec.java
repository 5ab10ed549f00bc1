/*
 * Converts a SessionSpec to and from one JSON string holding a "segments" array with one object
 * per segment, in spec order. Enum fields are stored by constant name and read back with valueOf,
 * so renaming a constant makes older strings fail to decode. Nullable segment fields are written
 * only when non-null and come back as null when their key is absent. The preset id is never
 * written, so decode always yields a spec with a null preset id; SessionSnapshot stores that id
 * beside this string.
 */
package com.callera.practice;

import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.model.OrderMode;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Serialises a SessionSpec to a single JSON string. */
public class SessionSpecCodec {

    /**
     * Used only to serialise the JSON tree built by encode; decoding goes through JsonParser
     * instead.
     */
    private static final Gson GSON = new Gson();

    public static String encode(SessionSpec spec) {
        JsonObject root = new JsonObject();
        JsonArray segments = new JsonArray();
        for (Segment seg : spec.segments()) {
            segments.add(encodeSegment(seg));
        }
        root.add("segments", segments);
        return GSON.toJson(root);
    }

    /**
     * A missing required key, a non-object root or an unknown enum name makes this throw a runtime
     * exception rather than return a partial spec.
     */
    public static SessionSpec decode(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<Segment> segments = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray("segments")) {
            segments.add(decodeSegment(el.getAsJsonObject()));
        }
        // The preset id is not part of the encoded form, so it is always null here.
        return new SessionSpec(segments, null);
    }

    private static JsonObject encodeSegment(Segment seg) {
        JsonObject o = new JsonObject();
        o.addProperty("sourceKind", seg.sourceKind().name());
        // Only FILTER segments carry a filter; decodeSegment reads the key whenever it is present,
        // so other kinds decode with a null filter.
        if (seg.sourceKind() == SourceKind.FILTER) {
            o.addProperty("filter", FilterCodec.encode(seg.filter()));
        }
        if (seg.playlistId() != null) o.addProperty("playlistId", seg.playlistId());
        if (seg.viewId() != null) o.addProperty("viewId", seg.viewId());
        if (seg.itemCount() != null) o.addProperty("itemCount", seg.itemCount());
        o.addProperty("orderMode", seg.orderMode().name());
        o.addProperty("secondsPerImage", seg.secondsPerImage());
        o.addProperty("tickBehavior", seg.tickBehavior().name());
        o.addProperty("breakSeconds", seg.breakSeconds());
        if (seg.memoryShowSeconds() != null) o.addProperty("memoryShowSeconds", seg.memoryShowSeconds());
        if (seg.memoryHideSeconds() != null) o.addProperty("memoryHideSeconds", seg.memoryHideSeconds());
        if (seg.rampToSeconds() != null) o.addProperty("rampToSeconds", seg.rampToSeconds());
        return o;
    }

    private static Segment decodeSegment(JsonObject o) {
        SourceKind sourceKind = SourceKind.valueOf(o.get("sourceKind").getAsString());
        Filter filter = o.has("filter") ? FilterCodec.decode(o.get("filter").getAsString()) : null;
        // Arguments must follow the Segment constructor's order, matching the fields encodeSegment
        // writes.
        return new Segment(
                sourceKind, filter,
                o.has("playlistId") ? o.get("playlistId").getAsInt() : null,
                o.has("viewId") ? o.get("viewId").getAsInt() : null,
                o.has("itemCount") ? o.get("itemCount").getAsInt() : null,
                OrderMode.valueOf(o.get("orderMode").getAsString()),
                o.get("secondsPerImage").getAsInt(),
                TickBehavior.valueOf(o.get("tickBehavior").getAsString()),
                o.get("breakSeconds").getAsInt(),
                o.has("memoryShowSeconds") ? o.get("memoryShowSeconds").getAsInt() : null,
                o.has("memoryHideSeconds") ? o.get("memoryHideSeconds").getAsInt() : null,
                o.has("rampToSeconds") ? o.get("rampToSeconds").getAsInt() : null);
    }
}
