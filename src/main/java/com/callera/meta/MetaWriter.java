/*
 * Turns one library entity, picked by kind and portable reference, into pretty-printed JSON text
 * read over a single JDBC connection. write dispatches on the kind to a per-entity builder that
 * runs a parameterised query, returns null when no row matches, and copies columns into a
 * JsonObject. Nested lists such as tags, playlist members and preset segments come from follow-up
 * queries through strings and segments. Internal row ids are swapped for uids or hashes, either by
 * joins in the query or by uidOf, so the written text carries no database ids.
 */
package com.callera.meta;

import com.callera.filter.FilterCodec;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Serialises one identified entity to its JSON metadata text. Every ref here resolves a
 * live primary key to its portable identifier (an image hash or a uid) before anything
 * is written.
 */
final class MetaWriter {

    /**
     * Disabling HTML escaping writes characters such as < and & in names or notes literally
     * instead of as unicode escapes; one static instance serves every writer.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Shared by every query below and never closed here; the caller owns its lifetime.
     */
    private final Connection connection;

    MetaWriter(Connection connection) {
        this.connection = connection;
    }

    /** The JSON text for one entity, or {@code null} if it doesn't exist or the kind is unknown. */
    String write(String kind, String ref) throws SQLException {
        // The settings kind ignores ref, since there is only one settings object.
        JsonObject json = switch (kind) {
            case "image" -> image(ref);
            case "tag" -> tag(ref);
            case "playlist" -> playlist(ref);
            case "view" -> view(ref);
            case "preset" -> preset(ref);
            case "settings" -> settings();
            default -> null;
        };
        // A missing row and an unknown kind both end as null; otherwise the text always ends with
        // a newline.
        return json == null ? null : GSON.toJson(json) + "\n";
    }

    // ── Writing ─────────────────────────────────────────────────────────────

    private JsonObject image(String hash) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM image WHERE hash = ?")) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                // No matching hash gives null, which write passes on as null text.
                if (!rs.next()) return null;
                JsonObject o = new JsonObject();
                o.addProperty("ext", rs.getString("ext"));
                o.addProperty("name", rs.getString("original_name"));
                o.addProperty("width", rs.getInt("width"));
                o.addProperty("height", rs.getInt("height"));
                o.addProperty("bytes", rs.getLong("byte_size"));
                o.addProperty("imported", rs.getLong("imported_at"));
                o.addProperty("source", rs.getString("source_path"));
                // The favorite key is present only when the column is 1, so an unfavourited image
                // simply lacks it.
                if (rs.getInt("favorite") == 1) o.addProperty("favorite", true);
                o.addProperty("credit", rs.getString("credit"));
                o.addProperty("notes", rs.getString("notes"));
                // Only trashed images carry a deletion time.
                if (rs.getObject("deleted_at") != null) {
                    o.addProperty("deleted", rs.getLong("deleted_at"));
                }
                // Tag uids are sorted so the same tag set always serialises to the same text;
                // strings drops any null uid.
                o.add("tags", strings(
                        """
                        SELECT t.uid FROM image_tag it JOIN tag t ON t.id = it.tag_id
                        WHERE it.image_id = ? ORDER BY t.uid""", rs.getInt("id")));
                return o;
            }
        }
    }

    private JsonObject tag(String uid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT t.*, p.uid AS parent_uid FROM tag t LEFT JOIN tag p ON p.id = t.parent_id WHERE t.uid = ?")) {
            ps.setString(1, uid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                JsonObject o = new JsonObject();
                o.addProperty("name", rs.getString("name"));
                o.addProperty("parent", rs.getString("parent_uid"));
                o.addProperty("created", rs.getLong("created_at"));
                // Both flags are written only when set, so a plain tag carries neither key.
                if (rs.getInt("group_only") != 0) o.addProperty("groupOnly", true);
                if (rs.getInt("exclusive_children") != 0) o.addProperty("exclusiveChildren", true);
                o.addProperty("color", rs.getString("color"));
                o.addProperty("description", rs.getString("description"));
                return o;
            }
        }
    }

    private JsonObject playlist(String uid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT p.*, c.hash AS cover_hash FROM playlist p LEFT JOIN image c ON c.id = p.cover_image_id WHERE p.uid = ?")) {
            ps.setString(1, uid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                JsonObject o = new JsonObject();
                o.addProperty("name", rs.getString("name"));
                o.addProperty("created", rs.getLong("created_at"));
                o.addProperty("cover", rs.getString("cover_hash"));
                // Members are written by hash, in playlist order.
                o.add("images", strings(
                        """
                        SELECT i.hash FROM playlist_item pi JOIN image i ON i.id = pi.image_id
                        WHERE pi.playlist_id = ? ORDER BY pi.position, i.hash""",
                        rs.getInt("id")));
                return o;
            }
        }
    }

    private JsonObject view(String uid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM saved_view WHERE uid = ?")) {
            ps.setString(1, uid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                JsonObject o = new JsonObject();
                o.addProperty("name", rs.getString("name"));
                o.addProperty("created", rs.getLong("created_at"));
                // The stored rule text is rewritten so its tag references become uids.
                o.add("filter", filter(rs.getString("filter_json")));
                return o;
            }
        }
    }

    private JsonObject preset(String uid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM preset WHERE uid = ?")) {
            ps.setString(1, uid);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                JsonObject o = new JsonObject();
                o.addProperty("name", rs.getString("name"));
                o.addProperty("created", rs.getLong("created_at"));
                if (rs.getInt("pinned") == 1) o.addProperty("pinned", true);
                // The preset's row id, not its uid, keys the segment query.
                o.add("segments", segments(rs.getInt("id")));
                return o;
            }
        }
    }

    private JsonArray segments(int presetId) throws SQLException {
        JsonArray a = new JsonArray();
        // Left joins leave playlist_uid or view_uid null for segments that draw from another
        // source kind; rows come back in position order.
        try (PreparedStatement ps = connection.prepareStatement(
                """
                SELECT s.*, p.uid AS playlist_uid, v.uid AS view_uid FROM segment s
                LEFT JOIN playlist p ON p.id = s.playlist_id
                LEFT JOIN saved_view v ON v.id = s.view_id
                WHERE s.preset_id = ? ORDER BY s.position""")) {
            ps.setInt(1, presetId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject s = new JsonObject();
                    s.addProperty("source", rs.getString("source_kind"));
                    // A segment with no stored rule gets no filter key at all rather than a
                    // decoded empty rule.
                    if (rs.getString("filter_json") != null) {
                        s.add("filter", filter(rs.getString("filter_json")));
                    }
                    s.addProperty("playlist", rs.getString("playlist_uid"));
                    s.addProperty("view", rs.getString("view_uid"));
                    // getObject keeps a SQL NULL apart from zero, so an uncapped segment writes a
                    // null count instead of 0; the same holds for rampTo and the memory durations.
                    s.addProperty("count", (Number) rs.getObject("item_count"));
                    s.addProperty("order", rs.getString("order_mode"));
                    // seconds and break are read with getInt, so a NULL in those columns is
                    // written as 0.
                    s.addProperty("seconds", rs.getInt("seconds_per_image"));
                    s.addProperty("rampTo", (Number) rs.getObject("ramp_to_seconds"));
                    s.addProperty("tick", rs.getString("tick_behavior"));
                    s.addProperty("break", rs.getInt("break_seconds"));
                    s.addProperty("memoryShow", (Number) rs.getObject("memory_show_seconds"));
                    s.addProperty("memoryHide", (Number) rs.getObject("memory_hide_seconds"));
                    a.add(s);
                }
            }
        }
        return a;
    }

    private JsonObject settings() throws SQLException {
        JsonObject o = new JsonObject();
        // The built-in views setting is copied as raw text when present.
        String builtIns = setting(MetaStore.BUILT_INS_KEY);
        if (builtIns != null) o.addProperty("builtInViews", builtIns);
        String defaultView = setting(MetaStore.DEFAULT_VIEW_KEY);
        // A blank or missing default view is left out. Negative ids name built-in views and are
        // written as the number itself, so "-3" stays "-3"; a positive id such as "12" becomes the
        // uid of saved_view row 12, or null if that row is gone. Non-numeric text makes parseInt
        // throw NumberFormatException.
        if (defaultView != null && !defaultView.isBlank()) {
            int id = Integer.parseInt(defaultView);
            o.addProperty("defaultView", id < 0 ? String.valueOf(id) : uidOf("saved_view", id));
        }
        return o;
    }

    /** A rule serialises like the app's own JSON except WHO it names: a tag id resolves to
     *  that tag's stable uid. */
    private JsonObject filter(String filterJson) {
        // The callback cannot throw the checked SQLException, so a failed uid lookup is wrapped in
        // a RuntimeException and escapes write unchecked.
        return FilterCodec.toJson(FilterCodec.decode(filterJson), (p, o) -> {
            try {
                o.addProperty("tag", uidOf("tag", p.tagId()));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    // ── Identity ────────────────────────────────────────────────────────────

    private String uidOf(String table, int id) throws SQLException {
        // The table name is spliced into the SQL text; the callers here pass only the literals tag
        // and saved_view. An id with no row yields null.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT uid FROM " + table + " WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private String setting(String key) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT value FROM setting WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Runs any query taking one integer parameter and collects its first column, skipping nulls;
     * no rows give an empty array, not null.
     */
    private JsonArray strings(String sql, int id) throws SQLException {
        JsonArray a = new JsonArray();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) if (rs.getString(1) != null) a.add(rs.getString(1));
            }
        }
        return a;
    }

}
