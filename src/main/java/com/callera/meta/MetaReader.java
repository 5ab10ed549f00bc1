package com.callera.meta;

import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.model.OrderMode;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Loads changed <code>meta/</code> files back into the database: the mirror of {@link MetaWriter}.
 * Every hash and uid a file names is resolved to this machine's row id. A tag made on two machines
 * under the same name and parent becomes one. Runs inside MetaStore's transaction and never
 * commits; a reference that does not resolve is skipped rather than failing the whole sync.
 */
final class MetaReader {

    private final Connection connection;
    /** Tag uid to local id, for this run: merged-away uids point at the tag they merged into. */
    private final Map<String, Integer> tagIds = new HashMap<>();
    /** Incoming tag files not yet applied, so a child can apply its parent first. */
    private final Map<String, JsonObject> pendingTags = new TreeMap<>();
    private final List<MetaFiles.Entry> rewrite = new ArrayList<>();

    MetaReader(Connection connection) {
        this.connection = connection;
    }

    /**
     * Applies removed keys, then changed files, each kind in dependency order.
     *
     * @param changed kind to key to parsed file
     * @param removed kind to keys whose files are gone
     */
    void apply(Map<String, Map<String, JsonObject>> changed, Map<String, Set<String>> removed)
            throws SQLException {
        // Removals first, children before parents, so a tag merged into a row deleted in the same
        // pull is not lost with it.
        remove(removed, MetaFiles.PRESET, "DELETE FROM preset WHERE uid = ?");
        remove(removed, MetaFiles.VIEW, "DELETE FROM saved_view WHERE uid = ?");
        remove(removed, MetaFiles.PLAYLIST, "DELETE FROM playlist WHERE uid = ?");
        remove(removed, MetaFiles.IMAGE, "DELETE FROM image WHERE hash = ?");
        remove(removed, MetaFiles.TAG, "DELETE FROM tag WHERE uid = ?");
        if (removed.containsKey(MetaFiles.SETTINGS)) {
            settings(new JsonObject());
        }

        pendingTags.putAll(changed.getOrDefault(MetaFiles.TAG, Map.of()));
        while (!pendingTags.isEmpty()) {
            tag(pendingTags.keySet().iterator().next(), new HashSet<>());
        }
        for (var e : changed.getOrDefault(MetaFiles.IMAGE, Map.of()).entrySet()) {
            image(e.getKey(), e.getValue());
        }
        for (var e : changed.getOrDefault(MetaFiles.PLAYLIST, Map.of()).entrySet()) {
            playlist(e.getKey(), e.getValue());
        }
        for (var e : changed.getOrDefault(MetaFiles.VIEW, Map.of()).entrySet()) {
            view(e.getKey(), e.getValue());
        }
        for (var e : changed.getOrDefault(MetaFiles.PRESET, Map.of()).entrySet()) {
            preset(e.getKey(), e.getValue());
        }
        if (changed.containsKey(MetaFiles.SETTINGS)) {
            settings(changed.get(MetaFiles.SETTINGS).get(""));
        }
        for (var e : changed.entrySet()) {
            for (var key : e.getValue().keySet()) {
                rewrite.add(new MetaFiles.Entry(e.getKey(), key));
            }
        }
    }

    /**
     * The records to write back from the database: everything read, so files that named a
     * merged-away tag name the survivor, and merged-away tags, whose files then get deleted.
     */
    Collection<MetaFiles.Entry> rewrite() {
        return rewrite;
    }

    private void remove(Map<String, Set<String>> removed, String kind, String sql)
            throws SQLException {
        for (var key : removed.getOrDefault(kind, Set.of())) {
            update(sql, key);
            rewrite.add(new MetaFiles.Entry(kind, key));
        }
    }

    // ── Tags ────────────────────────────────────────────────────────────────

    /**
     * Applies one pending tag file, its parent first when that is pending too. {@code visiting}
     * holds the children waiting on it, so a parent loop between incoming files ends with the
     * tag that closes it at the root.
     */
    private void tag(String uid, Set<String> visiting) throws SQLException {
        JsonObject o = pendingTags.remove(uid);
        String parentUid = text(o, "parent");
        boolean loop = visiting.contains(parentUid);
        if (!loop && parentUid != null && pendingTags.containsKey(parentUid)) {
            visiting.add(uid);
            tag(parentUid, visiting);
            visiting.remove(uid);
        }
        Integer parentId = loop ? null : tagId(parentUid);
        Integer ownId = idOf("SELECT id FROM tag WHERE uid = ?", uid);
        if (ownId != null && parentId != null && isInSubtree(ownId, parentId)) {
            parentId = null;    // the parent lies below this tag: a cycle, so it moves to the root
        }
        String name = text(o, "name", "");

        Integer twin = sameTag(name, parentId, uid);
        if (twin != null) {
            // The same tag made on another machine: keep the row here and fold the other into it.
            if (ownId != null) {
                update("INSERT OR IGNORE INTO image_tag(image_id, tag_id) "
                        + "SELECT image_id, ? FROM image_tag WHERE tag_id = ?", twin, ownId);
                update("UPDATE tag SET parent_id = ? WHERE parent_id = ?", twin, ownId);
                update("DELETE FROM tag WHERE id = ?", ownId);
            }
            tagIds.put(uid, twin);
            return;
        }
        Object[] values = {name, parentId, number(o, "created", 0), flag(o, "groupOnly"),
                flag(o, "exclusiveChildren"), text(o, "color"), text(o, "description"), uid};
        if (ownId != null) {
            update("UPDATE tag SET name = ?, parent_id = ?, created_at = ?, group_only = ?,"
                    + " exclusive_children = ?, color = ?, description = ? WHERE uid = ?", values);
            tagIds.put(uid, ownId);
        } else {
            tagIds.put(uid, insert("INSERT INTO tag(name, parent_id, created_at, group_only,"
                    + " exclusive_children, color, description, uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    values));
        }
    }

    /**
     * Another tag with this name and parent, the lowest id when there are several, or null.
     */
    private Integer sameTag(String name, Integer parentId, String uid) throws SQLException {
        return parentId == null
                ? idOf("SELECT MIN(id) FROM tag WHERE parent_id IS NULL AND name = ? AND uid IS NOT ?",
                        name, uid)
                : idOf("SELECT MIN(id) FROM tag WHERE parent_id = ? AND name = ? AND uid IS NOT ?",
                        parentId, name, uid);
    }

    private boolean isInSubtree(int rootId, int candidateId) throws SQLException {
        return idOf("""
                WITH RECURSIVE sub(id) AS (
                    SELECT ? UNION SELECT t.id FROM tag t JOIN sub ON t.parent_id = sub.id)
                SELECT id FROM sub WHERE id = ?""", rootId, candidateId) != null;
    }

    /** This machine's id for a tag uid, through this run's merges; null if unknown. */
    private Integer tagId(String uid) throws SQLException {
        if (uid == null) {
            return null;
        }
        Integer merged = tagIds.get(uid);
        return merged != null ? merged : idOf("SELECT id FROM tag WHERE uid = ?", uid);
    }

    // ── Images, playlists, views, presets, settings ─────────────────────────

    private void image(String hash, JsonObject o) throws SQLException {
        // Views and seen counts stay local, so they are never written here.
        Object[] values = {text(o, "ext", ""), text(o, "name"), number(o, "width", 0),
                number(o, "height", 0), number(o, "bytes", 0), number(o, "imported", 0),
                text(o, "source"), flag(o, "favorite"), text(o, "credit"), text(o, "notes"),
                number(o, "deleted", null), hash};
        Integer id = idOf("SELECT id FROM image WHERE hash = ?", hash);
        if (id != null) {
            update("UPDATE image SET ext = ?, original_name = ?, width = ?, height = ?,"
                    + " byte_size = ?, imported_at = ?, source_path = ?, favorite = ?, credit = ?,"
                    + " notes = ?, deleted_at = ? WHERE hash = ?", values);
            update("DELETE FROM image_tag WHERE image_id = ?", id);
        } else {
            id = insert("INSERT INTO image(ext, original_name, width, height, byte_size,"
                    + " imported_at, source_path, favorite, credit, notes, deleted_at, hash)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
        }
        // Plain inserts: the file holds the tag set exactly, exclusive siblings included.
        for (String tagUid : strings(o, "tags")) {
            Integer tagId = tagId(tagUid);
            if (tagId != null) {
                update("INSERT OR IGNORE INTO image_tag(image_id, tag_id) VALUES (?, ?)", id, tagId);
            }
        }
    }

    private void playlist(String uid, JsonObject o) throws SQLException {
        String cover = text(o, "cover");
        Object[] values = {text(o, "name", ""), number(o, "created", 0),
                cover == null ? null : idOf("SELECT id FROM image WHERE hash = ?", cover), uid};
        int id = upsert("playlist", "name = ?, created_at = ?, cover_image_id = ?",
                "name, created_at, cover_image_id", values);
        update("DELETE FROM playlist_item WHERE playlist_id = ?", id);
        int position = 0;
        for (String hash : strings(o, "images")) {
            Integer imageId = idOf("SELECT id FROM image WHERE hash = ?", hash);
            if (imageId != null) {
                update("INSERT OR IGNORE INTO playlist_item(playlist_id, image_id, position)"
                        + " VALUES (?, ?, ?)", id, imageId, position++);
            }
        }
    }

    private void view(String uid, JsonObject o) throws SQLException {
        upsert("saved_view", "name = ?, created_at = ?, filter_json = ?",
                "name, created_at, filter_json",
                new Object[]{text(o, "name", ""), number(o, "created", 0),
                        FilterCodec.encode(filter(o.getAsJsonObject("filter"))), uid});
    }

    private void preset(String uid, JsonObject o) throws SQLException {
        // Use counts stay local: an existing row keeps them, a new one starts unused.
        int id = upsert("preset", "name = ?, created_at = ?, pinned = ?", "name, created_at, pinned",
                new Object[]{text(o, "name", ""), number(o, "created", 0), flag(o, "pinned"), uid});
        update("DELETE FROM segment WHERE preset_id = ?", id);
        int position = 0;
        for (JsonElement element : array(o, "segments")) {
            JsonObject s = element.getAsJsonObject();
            String source = text(s, "source");
            String order = text(s, "order");
            String tick = text(s, "tick");
            if (!isConstant(SourceKind.class, source) || !isConstant(OrderMode.class, order)
                    || !isConstant(TickBehavior.class, tick)) {
                continue;
            }
            Integer playlistId = idOf("SELECT id FROM playlist WHERE uid = ?", text(s, "playlist"));
            // A playlist segment whose playlist is unknown here is dropped, as deleting the
            // playlist would drop it.
            if (source.equals(SourceKind.PLAYLIST.name()) && playlistId == null) {
                continue;
            }
            String filterJson = s.has("filter") && s.get("filter").isJsonObject()
                    ? FilterCodec.encode(filter(s.getAsJsonObject("filter"))) : null;
            update("INSERT INTO segment(preset_id, position, source_kind, filter_json, playlist_id,"
                            + " view_id, item_count, order_mode, seconds_per_image, ramp_to_seconds,"
                            + " tick_behavior, break_seconds, memory_show_seconds, memory_hide_seconds)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, position++, source, filterJson, playlistId,
                    idOf("SELECT id FROM saved_view WHERE uid = ?", text(s, "view")),
                    number(s, "count", null), order, number(s, "seconds", 0),
                    number(s, "rampTo", null), tick, number(s, "break", 0),
                    number(s, "memoryShow", null), number(s, "memoryHide", null));
        }
    }

    /** The two settings that travel; the file is authoritative for them and only them. */
    private void settings(JsonObject o) throws SQLException {
        String builtIns = text(o, "builtInViews");
        setting(MetaStore.BUILT_INS_KEY, builtIns);
        String view = text(o, "defaultView");
        if (view != null && !view.startsWith("-")) {
            Integer viewId = idOf("SELECT id FROM saved_view WHERE uid = ?", view);
            view = viewId == null ? null : String.valueOf(viewId);
        }
        setting(MetaStore.DEFAULT_VIEW_KEY, view);
    }

    private void setting(String key, String value) throws SQLException {
        if (value == null) {
            update("DELETE FROM setting WHERE key = ?", key);
        } else {
            update("INSERT INTO setting(key, value) VALUES (?, ?)"
                    + " ON CONFLICT(key) DO UPDATE SET value = excluded.value", key, value);
        }
    }

    /**
     * A filter from its meta/ form, where tags are named by uid. An unknown tag becomes id 0,
     * which no tag has, so the condition matches nothing rather than another tag.
     */
    private Filter filter(JsonObject o) {
        if (o == null) {
            return new Filter.All();
        }
        return FilterCodec.fromJson(o, t -> {
            try {
                Integer id = tagId(text(t, "tag"));
                return id == null ? 0 : id;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    // ── Plumbing ────────────────────────────────────────────────────────────

    /**
     * Updates the row with the uid that ends {@code values}, or inserts it, and returns its id.
     * The table and column names come only from the literals in this class.
     */
    private int upsert(String table, String assignments, String columns, Object[] values)
            throws SQLException {
        String uid = (String) values[values.length - 1];
        Integer id = idOf("SELECT id FROM " + table + " WHERE uid = ?", uid);
        if (id != null) {
            update("UPDATE " + table + " SET " + assignments + " WHERE uid = ?", values);
            return id;
        }
        return insert("INSERT INTO " + table + "(" + columns + ", uid) VALUES ("
                + "?, ".repeat(values.length - 1) + "?)", values);
    }

    private void update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, args);
            ps.executeUpdate();
        }
    }

    private int insert(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, args);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /** The first column of the first row as an id, or null for no row, a NULL or a null key. */
    private Integer idOf(String sql, Object... args) throws SQLException {
        for (Object arg : args) {
            if (arg == null) {
                return null;
            }
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getObject(1) != null ? rs.getInt(1) : null;
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    // Files may be edited by hand, so a missing key or a JSON null reads as the default.

    private static String text(JsonObject o, String key) {
        return text(o, key, null);
    }

    private static String text(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? fallback : e.getAsString();
    }

    private static Long number(JsonObject o, String key, Integer fallback) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return fallback == null ? null : fallback.longValue();
        }
        return e.getAsLong();
    }

    private static int flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                && e.getAsBoolean() ? 1 : 0;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(o, key)) {
            if (e.isJsonPrimitive()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private static <E extends Enum<E>> boolean isConstant(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
