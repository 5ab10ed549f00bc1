/*
 * Serializes filter trees to a versioned JSON string and back, using Gson's tree model. encode
 * wraps toJson's output in a root object beside a version number, and decode parses the string and
 * hands the root's filter member to fromJson. toJson and fromJson recurse through Not, And and Or
 * children, writing or reading one type string per node. They pass a caller-supplied tag writer or
 * reader down to every tag node, so the tag reference format is the only part a caller can swap.
 */
package com.callera.filter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class FilterCodec {
    
    /**
     * Written into every encoded root, but decode never reads it back, so it does not affect
     * decoding.
     */
    private static final int VERSION = 1;
    private static final Gson GSON = new Gson();
    
    /**
     * Default tag reference, stored as a numeric tagId property and paired with TAG_ID_READER
     * below. encode and decode always use this pair, while direct callers of toJson and fromJson
     * may pass their own.
     */
    private static final BiConsumer<Filter.TagPredicate, JsonObject> TAG_ID_WRITER =
            (p, o) -> o.addProperty("tagId", p.tagId());

    private static final Function<JsonObject, Integer> TAG_ID_READER =
            o -> o.get("tagId").getAsInt();

    public static String encode(Filter filter) {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("filter", toJson(filter, TAG_ID_WRITER));
        return GSON.toJson(root);
    }

    /**
     * Malformed text makes JsonParser throw, and a root that is not an object makes
     * getAsJsonObject throw. Only the filter member is read.
     */
    public static Filter decode(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        return fromJson(root.getAsJsonObject("filter"), TAG_ID_READER);
    }

    /**
     * Each node becomes an object with a type string plus its own fields. Enums are stored by
     * constant name, so renaming a constant breaks decoding of JSON written before the rename. The
     * switch has no default, so a new Filter subtype needs a case here before this compiles.
     */
    public static JsonObject toJson(Filter filter,
                                     BiConsumer<Filter.TagPredicate, JsonObject> tagWriter) {
        JsonObject o = new JsonObject();
        switch (filter) {
            case Filter.All ignored -> o.addProperty("type", "all");
            case Filter.FavoritePredicate ignored -> o.addProperty("type", "favorite");
            case Filter.UntaggedPredicate ignored -> o.addProperty("type", "untagged");
            case Filter.NamePredicate p -> {
                o.addProperty("type", "name");
                o.addProperty("match", p.match().name());
                o.addProperty("text", p.text());
            }
            case Filter.DetailPredicate p -> {
                o.addProperty("type", "detail");
                o.addProperty("field", p.field().name());
                o.addProperty("text", p.text());
            }
            case Filter.ImportedBetweenPredicate p -> {
                o.addProperty("type", "importedBetween");
                o.addProperty("from", p.fromMillis());
                o.addProperty("to", p.toMillis());
            }
            case Filter.ImportedWithinPredicate p -> {
                o.addProperty("type", "importedWithin");
                o.addProperty("durationMillis", p.durationMillis());
            }
            case Filter.NotSeenSincePredicate p -> {
                o.addProperty("type", "notSeenSince");
                o.addProperty("durationMillis", p.durationMillis());
            }
            case Filter.SeenCountPredicate p -> {
                o.addProperty("type", "seenCount");
                o.addProperty("comparison", p.comparison().name());
                o.addProperty("count", p.count());
            }
            case Filter.FormatPredicate p -> {
                o.addProperty("type", "format");
                o.addProperty("format", p.format());
            }
            case Filter.OrientationPredicate p -> {
                o.addProperty("type", "orientation");
                o.addProperty("orientation", p.orientation().name());
            }
            case Filter.TagPredicate p -> {
                o.addProperty("type", "tag");
                // The supplied writer decides the tag property names, so the tag reader given to
                // fromJson must read what this writer wrote.
                tagWriter.accept(p, o);
                o.addProperty("includeDescendants", p.includeDescendants());
            }
            case Filter.Not n -> {
                o.addProperty("type", "not");
                o.add("child", toJson(n.child(), tagWriter));
            }
            case Filter.And a -> {
                o.addProperty("type", "and");
                o.add("children", toJsonArray(a.children(), tagWriter));
            }
            case Filter.Or or -> {
                o.addProperty("type", "or");
                o.add("children", toJsonArray(or.children(), tagWriter));
            }
        }
        return o;
    }

    private static JsonArray toJsonArray(List<Filter> filters,
                                          BiConsumer<Filter.TagPredicate, JsonObject> tagWriter) {
        JsonArray array = new JsonArray();
        for (Filter f : filters) array.add(toJson(f, tagWriter));
        return array;
    }

    /**
     * Dispatches on the type string. If a member is missing, o.get returns null and the following
     * getAs call throws a NullPointerException, and an unknown enum name makes valueOf throw
     * IllegalArgumentException. Numbers are taken as given, so negative durations or a from after
     * to decode unchanged.
     */
    public static Filter fromJson(JsonObject o, Function<JsonObject, Integer> tagReader) {
        String type = o.get("type").getAsString();
        return switch (type) {
            case "all" -> new Filter.All();
            case "favorite" -> new Filter.FavoritePredicate();
            case "untagged" -> new Filter.UntaggedPredicate();
            case "name" -> new Filter.NamePredicate(
                    Filter.TextMatch.valueOf(o.get("match").getAsString()),
                    o.get("text").getAsString());
            // Accepted only on read, as a NamePredicate with CONTAINS. toJson writes that back
            // under type name, so re-encoding changes the stored type string.
            case "nameContains" -> new Filter.NamePredicate(
                    Filter.TextMatch.CONTAINS, o.get("text").getAsString());
            case "detail" -> new Filter.DetailPredicate(
                    Filter.DetailField.valueOf(o.get("field").getAsString()),
                    o.get("text").getAsString());
            case "importedBetween" -> new Filter.ImportedBetweenPredicate(
                    o.get("from").getAsLong(), o.get("to").getAsLong());
            case "importedWithin" -> new Filter.ImportedWithinPredicate(
                    o.get("durationMillis").getAsLong());
            case "notSeenSince" -> new Filter.NotSeenSincePredicate(
                    o.get("durationMillis").getAsLong());
            case "seenCount" -> new Filter.SeenCountPredicate(
                    Filter.Comparison.valueOf(o.get("comparison").getAsString()),
                    o.get("count").getAsLong());
            // These types decode to match everything instead of failing.
            case "rating", "difficulty", "reviewLater" -> new Filter.All();
            case "format" -> new Filter.FormatPredicate(o.get("format").getAsString());
            case "orientation" -> new Filter.OrientationPredicate(
                    Filter.Orientation.valueOf(o.get("orientation").getAsString()));
            // The reader must return a non-null Integer, because unboxing null into the record's
            // int tagId throws.
            case "tag" -> new Filter.TagPredicate(
                    tagReader.apply(o),
                    o.get("includeDescendants").getAsBoolean());
            case "not" -> new Filter.Not(fromJson(o.getAsJsonObject("child"), tagReader));
            case "and" -> new Filter.And(fromJsonArray(o.getAsJsonArray("children"), tagReader));
            case "or" -> new Filter.Or(fromJsonArray(o.getAsJsonArray("children"), tagReader));
            default -> throw new IllegalArgumentException("Unknown filter type: " + type);
        };
    }

    private static List<Filter> fromJsonArray(JsonArray array,
                                                Function<JsonObject, Integer> tagReader) {
        List<Filter> result = new ArrayList<>();
        for (JsonElement el : array) result.add(fromJson(el.getAsJsonObject(), tagReader));
        return result;
    }
}
