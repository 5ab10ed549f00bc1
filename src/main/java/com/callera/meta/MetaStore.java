/*
 * Mirrors library records between the database and the meta/ folder in both directions. SQL
 * triggers installed by the constructor log each changed record's kind and key in meta_dirty, and
 * flush turns each logged entry into a file through MetaWriter, deleting the file when the writer
 * returns null. The meta_file table holds the size and modification time of each file written or
 * loaded. sync compares those stamps with the folder to find outside edits, additions and
 * deletions, hands them to MetaReader, then flushes whatever the reader asks to have rewritten.
 * open ties the two together and seeds the folder on first use.
 */
package com.callera.meta;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the <code>meta/</code> folder and the database in step.
 * <p>
 * Normally the folder is the output: every change recorded in
 * <code>meta_dirty</code> gets written out on flush. A changed folder is an
 * input instead: anything that changed since the last sync is loaded into
 * the database and then rewritten.
 */
public class MetaStore {
    /**
     * Setting row whose presence means the folder was seeded once. It is not one of the two keys
     * the settings trigger watches, so writing it never marks settings.json dirty.
     */
    private static final String EXPORTED_KEY = "meta_exported";

    private final Connection connection;
    private final Path metaDir;
    private final MetaWriter writer;

    public MetaStore(Connection connection, Path metaDir) {
        this.connection = connection;
        this.metaDir = metaDir;
        this.writer = new MetaWriter(connection);
        try {
            // Change tracking has to exist before any caller edits rows, or those edits would
            // never reach meta_dirty and never be written out.
            installTriggers();
        } catch (SQLException e) {
            throw new RuntimeException("Could not set up change tracking for meta/", e);
        }
    }

    /**
     * The first time a library is opened, everything in the database is
     * marked dirty and flushed out, seeding the folder. After that, pending
     * changes are flushed and the folder is synced.
     */
    public SyncResult open() {
        // On first open, sync loads whatever files the folder already holds. Every database record
        // is then marked dirty and flushed, so the folder gets a file for each. The result
        // returned is the sync's.
        if (setting(EXPORTED_KEY) == null) {
            var result = sync();
            markAllDirty();
            flush();
            // This line is reached only after flush returns without throwing, so a failed first
            // export is repeated on the next open.
            setSetting(EXPORTED_KEY, "1");
            return result;
        }
        // Pending changes are written before syncing, because sync clears meta_dirty once it
        // applies anything and would otherwise drop them.
        flush();
        return sync();
    }

    /**
     * Whether anything in <code>meta/</code> differs from what the library
     * last loaded. Cheap: only file sizes and timestamps are read.
     */
    public boolean changedOnDisk() {
        try {
            var known = knownFiles();
            var onDisk = filesOnDisk();
            // Equal counts, plus every disk path matching a known stamp, imply identical path
            // sets. A deleted file is therefore caught either here or as a missing key below.
            if (known.size() != onDisk.size()) {
                return true;
            }
            for (var e : onDisk.entrySet()) {
                // known.get returns null for a path never recorded, and Arrays.equals of an array
                // with null is false, so a new file counts as changed.
                if (!Arrays.equals(e.getValue(), known.get(e.getKey()))) {
                    return true;      // new or changed file
                }
            }
            return false;
        } catch (IOException | SQLException e) {
            // An I/O or database error reports no change rather than throwing.
            return false;
        }
    }

    /**
     * Load every <code>meta/</code> file that changed since it was last
     * seen into the database, then rewrite the folder as output.
     */
    public SyncResult sync() {
        try {
            var known = knownFiles();
            var onDisk = filesOnDisk();

            var changed = new HashMap<String, Map<String, JsonObject>>();
            var removed = new HashMap<String, Set<String>>();
            // Only files that parsed get a stamp recorded. An unreadable file keeps its old stamp
            // or none, so it is retried and reported again on every sync.
            var stamps = new LinkedHashMap<String, long[]>();
            var ignored = new ArrayList<String>();

            for (var e : onDisk.entrySet()) {
                if (Arrays.equals(e.getValue(), known.get(e.getKey()))) {
                    continue;     // unchanged since we last looked
                }
                // filesOnDisk keeps only paths that parse, so entry is not null here.
                var entry = MetaFiles.parse(e.getKey());
                try {
                    // getAsJsonObject throws a RuntimeException when the file holds valid JSON
                    // that is not an object, and that file is ignored the same way.
                    var json = JsonParser.parseString(
                            Files.readString(metaDir.resolve(e.getKey()), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    changed.computeIfAbsent(entry.kind(), k -> new LinkedHashMap<>())
                            .put(entry.key(), json);
                    stamps.put(e.getKey(), e.getValue());
                } catch (RuntimeException | IOException ex) {
                    ignored.add(e.getKey());    // broken JSON is skipped and left on disk
                }
            }

            // A path recorded in meta_file but absent from disk was deleted outside the library,
            // so its key is passed to the reader for removal.
            for (var path : known.keySet()) {
                if (onDisk.containsKey(path)) {
                    continue;
                }
                var entry = MetaFiles.parse(path);
                if (entry != null) {
                    removed.computeIfAbsent(entry.kind(), k -> new HashSet<>()).add(entry.key());
                }
            }

            // With nothing to apply there is no transaction and no flush. Unreadable files are
            // still reported.
            if (changed.isEmpty() && removed.isEmpty()) {
                return new SyncResult(0, ignored);
            }

            var reader = new MetaReader(connection);
            // All of these steps commit together. If any fails, the stamps roll back too, and the
            // next sync sees the same files as changed again.
            inTransaction(() -> {
                reader.apply(changed, removed);
                try (var st = connection.createStatement()) {
                    // Applying the files fires the triggers, which log every touched record. The
                    // database now matches those files, so the log is cleared instead of writing
                    // the files back unchanged.
                    st.execute("DELETE FROM meta_dirty");
                }
                // Records the reader asks for are marked dirty so the flush
                // below writes them back from the database.
                for (var entry : reader.rewrite()) {
                    markDirty(entry.kind(), entry.key());
                }
                for (var e : stamps.entrySet()) {
                    // Stamping the loaded files marks them as seen, so later syncs and
                    // changedOnDisk skip them until they change again.
                    recordFile(e.getKey(), e.getValue());
                }
                for (var path : known.keySet()) {
                    if (!onDisk.containsKey(path)) {
                        forgetFile(path);
                    }
                }
            });
            // Runs after the commit, writing the records the reader marked and recording their new
            // stamps.
            flush();
            // Example: two edited files loaded and one tag file deleted give applied = 2 + 1 = 3.
            // Ignored files are not counted.
            int applied = stamps.size() + removed.values().stream().mapToInt(Set::size).sum();
            return new SyncResult(applied, ignored);
        } catch (IOException | SQLException e) {
            throw new RuntimeException("Could not read the library's meta/ folder", e);
        }
    }

    /** Write every record changed since the last write, then forget the log. */
    public void flush() {
        // The same kind and key can be logged many times, once per trigger firing, so DISTINCT
        // writes each record only once.
        List<MetaFiles.Entry> dirty = new ArrayList<>();
        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT DISTINCT kind, key FROM meta_dirty")) {
            while (rs.next()) {
                dirty.add(new MetaFiles.Entry(rs.getString(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Every entry is attempted even after an I/O failure. Only the last failure is thrown, and
        // only after the rest have been written.
        IOException failure = null;
        for (var entry : dirty) {
            try {
                write(entry);
                try (var ps = connection.prepareStatement(
                        "DELETE FROM meta_dirty WHERE kind = ? AND key = ?")) {
                    ps.setString(1, entry.kind());
                    ps.setString(2, entry.key());
                    ps.executeUpdate();
                }
            } catch (IOException e) {
                failure = e;   // leave it dirty so a later flush retries
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        if (failure != null) {
            throw new UncheckedIOException("Could not save to the library's meta/ folder", failure);
        }
    }

    private void write(MetaFiles.Entry entry) throws IOException, SQLException {
        var path = MetaFiles.path(entry.kind(), entry.key());
        var file = metaDir.resolve(path);
        var json = writer.write(entry.kind(), entry.key());
        // A null from the writer means there is nothing to write, so the file and its stamp are
        // both removed.
        if (json == null) {
            Files.deleteIfExists(file);
            forgetFile(path);
            return;
        }
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        // Skip rewriting a file whose content is already identical.
        if (!Files.isRegularFile(file) || !Arrays.equals(Files.readAllBytes(file), bytes)) {
            Files.createDirectories(file.getParent());
            // The .part name does not end in .json, so filesOnDisk never lists a leftover temp
            // file.
            var temp = file.resolveSibling(file.getFileName() + ".part");
            Files.write(temp, bytes);   // replace in one step, so a reader never sees half a file
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace on file systems that cannot move atomically.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The file is stamped even when its content was already identical. This keeps the
        // library's own writes from looking like outside edits to sync and changedOnDisk.
        recordFile(path, stamp(file));
    }

    private void markAllDirty() {
        inTransaction(() -> {
            try (var st = connection.createStatement()) {
                // Logs one entry per image hash and per uid-bearing row in the four uid tables,
                // plus the single settings entry, whose empty key MetaFiles.path ignores.
                st.execute("INSERT INTO meta_dirty SELECT 'image', hash FROM image");
                st.execute("INSERT INTO meta_dirty SELECT 'tag', uid FROM tag WHERE uid IS NOT NULL");
                st.execute("INSERT INTO meta_dirty SELECT 'playlist', uid FROM playlist WHERE uid IS NOT NULL");
                st.execute("INSERT INTO meta_dirty SELECT 'view', uid FROM saved_view WHERE uid IS NOT NULL");
                st.execute("INSERT INTO meta_dirty SELECT 'preset', uid FROM preset WHERE uid IS NOT NULL");
                st.execute("INSERT INTO meta_dirty VALUES ('settings', '')");
            }
        });
    }

    // ===== change triggers ===========================================================================================

    /**
     * SQL triggers watch the meaningful columns of every library table and
     * note each change in meta_dirty.
     */
    private void installTriggers() throws SQLException {
        var triggers = new ArrayList<String>();

        // Rows inserted without a uid get a random one.
        for (var table : List.of("tag", "playlist", "saved_view", "preset")) {
            // Generated uids are 32 lowercase hex characters, which MetaFiles.parse accepts as
            // keys. The insert trigger below skips rows with a null uid. This UPDATE then fires
            // the table's update trigger, which marks the new uid, so the record is still written.
            triggers.add("CREATE TRIGGER IF NOT EXISTS meta_" + table + "_uid AFTER INSERT ON " + table
                    + " WHEN NEW.uid IS NULL BEGIN UPDATE " + table
                    + " SET uid = lower(hex(randomblob(16))) WHERE id = NEW.id; END");
        }

        // Images
        var imageColumns = "ext, original_name, width, height, byte_size, imported_at, source_path, favorite,"
                + " deleted_at, credit, notes";
        triggers.add(onInsert("image", "", mark("image", "NEW.hash")));
        // Only the listed columns trigger a rewrite. Updates to any other image column are not
        // logged.
        triggers.add("CREATE TRIGGER IF NOT EXISTS meta_image_update AFTER UPDATE OF " + imageColumns
                + " ON image BEGIN " + mark("image", "NEW.hash") + " END");
        triggers.add(onDelete("image", mark("image", "OLD.hash")));
        // Tag links mark the owning image, found by its id. markVia inserts nothing when the key
        // column is null.
        triggers.add(onInsert("image_tag", "", markVia("image", "hash", "image", "NEW.image_id")));
        triggers.add(onDelete("image_tag", markVia("image", "hash", "image", "OLD.image_id")));

        // Tags, playlists, views, presets -- identified by uid. Changing a
        // record's uid also marks the old uid, so its file gets removed.
        var kinds = Map.of("tag", "tag", "playlist", "playlist", "saved_view", "view", "preset", "preset");
        for (var e : kinds.entrySet()) {
            var table = e.getKey();
            var kind = e.getValue();
            // Only preset limits its update trigger to certain columns. An update to any column of
            // the other three tables marks the record.
            var columns = table.equals("preset") ? " OF uid, name, created_at, pinned" : "";
            triggers.add(onInsert(table, " WHEN NEW.uid IS NOT NULL", mark(kind, "NEW.uid")));
            // IS NOT compares nulls as values, so the old uid is marked only when it existed and
            // differs from the new one.
            triggers.add("CREATE TRIGGER IF NOT EXISTS meta_" + table + "_update AFTER UPDATE" + columns
                    + " ON " + table + " WHEN NEW.uid IS NOT NULL BEGIN " + mark(kind, "NEW.uid")
                    + " INSERT INTO meta_dirty SELECT '" + kind + "', OLD.uid"
                    + " WHERE OLD.uid IS NOT NULL AND OLD.uid IS NOT NEW.uid; END");
            triggers.add(onDelete(table, "INSERT INTO meta_dirty SELECT '" + kind
                    + "', OLD.uid WHERE OLD.uid IS NOT NULL;"));
        }

        // A new uid on a tag marks its child tags dirty too.
        triggers.add("CREATE TRIGGER IF NOT EXISTS meta_tag_children AFTER UPDATE OF uid ON tag BEGIN"
                + " INSERT INTO meta_dirty SELECT 'tag', uid FROM tag WHERE parent_id = NEW.id"
                + " AND uid IS NOT NULL; END");

        // Content nested in playlists and presets, and the settings file
        for (var op : List.of("INSERT", "UPDATE", "DELETE")) {
            // Delete triggers can read only OLD and insert triggers only NEW, so the row alias
            // follows the operation.
            var row = op.equals("DELETE") ? "OLD" : "NEW";
            triggers.add("CREATE TRIGGER IF NOT EXISTS meta_playlist_item_" + op.toLowerCase()
                    + " AFTER " + op + " ON playlist_item BEGIN "
                    + markVia("playlist", "uid", "playlist", row + ".playlist_id") + " END");
            triggers.add("CREATE TRIGGER IF NOT EXISTS meta_segment_" + op.toLowerCase()
                    + " AFTER " + op + " ON segment BEGIN "
                    + markVia("preset", "uid", "preset", row + ".preset_id") + " END");
            // These key literals must match BUILT_INS_KEY and DEFAULT_VIEW_KEY.
            triggers.add("CREATE TRIGGER IF NOT EXISTS meta_setting_" + op.toLowerCase()
                    + " AFTER " + op + " ON setting WHEN " + row + ".key IN ('builtin_views', 'gallery_default_view')"
                    + " BEGIN INSERT INTO meta_dirty VALUES ('settings', ''); END");
        }

        // IF NOT EXISTS keeps any trigger already present under the same name. An existing
        // database therefore keeps its old definition when the SQL above is edited.
        try (var st = connection.createStatement()) {
            for (var sql : triggers) {
                st.execute(sql);
            }
        }
    }

    /**
     * when is pasted verbatim after the table name, so it must be empty or start with a space.
     * Trigger names come from the table alone, which allows one insert trigger per table.
     */
    private static String onInsert(String table, String when, String body) {
        return "CREATE TRIGGER IF NOT EXISTS meta_" + table + "_insert AFTER INSERT ON " + table
                + when + " BEGIN " + body + " END";
    }

    private static String onDelete(String table, String body) {
        return "CREATE TRIGGER IF NOT EXISTS meta_" + table + "_delete AFTER DELETE ON " + table
                + " BEGIN " + body + " END";
    }

    /**
     * keyExpression is SQL, such as NEW.hash, not a bound value. The kind is pasted in as a quoted
     * literal.
     */
    private static String mark(String kind, String keyExpression) {
        return "INSERT INTO meta_dirty VALUES ('" + kind + "', " + keyExpression + ");";
    }

    /**
     * Looks up the parent row's key by id, so a child table change marks its parent record.
     */
    private static String markVia(String kind, String keyColumn, String table, String idExpression) {
        return "INSERT INTO meta_dirty SELECT '" + kind + "', " + keyColumn + " FROM " + table
                + " WHERE id = " + idExpression + " AND " + keyColumn + " IS NOT NULL;";
    }

    /**
     * Parameterized counterpart of mark, for keys known only at run time, such as those from the
     * reader.
     */
    private void markDirty(String kind, String key) throws SQLException {
        try (var ps = connection.prepareStatement("INSERT INTO meta_dirty VALUES (?, ?)")) {
            ps.setString(1, kind);
            ps.setString(2, key);
            ps.executeUpdate();
        }
    }

    // ===== file inventory ============================================================

    private Map<String, long[]> filesOnDisk() throws IOException {
        // A missing folder yields an empty map, so sync treats every known file as deleted.
        var files = new HashMap<String, long[]>();
        if (!Files.isDirectory(metaDir)) {
            return files;
        }
        try (var walk = Files.walk(metaDir)) {
            // Only paths MetaFiles.parse accepts are kept. For example, images/cd/ab12.json is
            // skipped because its shard is not "ab".
            for (var p : walk.filter(Files::isRegularFile).toList()) {
                var path = MetaFiles.relative(metaDir, p);
                if (MetaFiles.parse(path) != null) {
                    files.put(path, stamp(p));
                }
            }
        }
        return files;
    }

    private Map<String, long[]> knownFiles() throws SQLException {
        var files = new HashMap<String, long[]>();
        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT path, size, modified FROM meta_file")) {
            while (rs.next()) {
                // Same {size, modified} shape that stamp produces, so the two compare directly
                // with Arrays.equals.
                files.put(rs.getString(1), new long[]{rs.getLong(2), rs.getLong(3)});
            }
        }
        return files;
    }

    private static long[] stamp(Path file) throws IOException {
        var attrs = Files.readAttributes(file, BasicFileAttributes.class);
        // Index 0 is the size and index 1 the modification time in milliseconds; recordFile and
        // knownFiles rely on this order.
        return new long[]{attrs.size(), attrs.lastModifiedTime().toMillis()};
    }

    private void recordFile(String path, long[] stamp) throws SQLException {
        // Upsert keyed on path, so re-recording a file replaces its stamp.
        try (var ps = connection.prepareStatement(
                "INSERT INTO meta_file(path, size, modified) VALUES (?, ?, ?)"
                + " ON CONFLICT(path) DO UPDATE SET size = excluded.size, modified = excluded.modified")) {
            ps.setString(1, path);
            ps.setLong(2, stamp[0]);
            ps.setLong(3, stamp[1]);
            ps.executeUpdate();
        }
    }

    private void forgetFile(String path) throws SQLException {
        try (var ps = connection.prepareStatement("DELETE FROM meta_file WHERE path = ?")) {
            ps.setString(1, path);
            ps.executeUpdate();
        }
    }

    // ===== plumbing ==================================================================

    private interface SqlWork {
        void run() throws SQLException;
    }

    private void inTransaction(SqlWork work) {
        try {
            // The work runs with auto-commit off, so its statements commit or roll back together.
            // The original exception is rethrown after rollback.
            connection.setAutoCommit(false);
            try {
                work.run();
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored even on failure, so statements outside a transaction
                // commit one by one again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private String setting(String key) {
        try (var ps = connection.prepareStatement("SELECT value FROM setting WHERE key = ?")) {
            ps.setString(1, key);
            try (var rs = ps.executeQuery()) {
                // Returns null when no row exists for the key.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void setSetting(String key, String value) {
        try (var ps = connection.prepareStatement(
                "INSERT INTO setting(key, value) VALUES (?, ?)"
                + " ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The number of files loaded plus the number of keys removed, and the meta/ paths that could
     * not be read as JSON objects.
     */
    public record SyncResult(int applied, List<String> unreadable) {
        public boolean changed() {
            return applied > 0;
        }
    }

    /** Setting keys whose changes mark settings.json dirty. */
    static final String BUILT_INS_KEY = "builtin_views";
    /**
     * Setting keys that the settings trigger watches; they must stay equal to the literals in
     * installTriggers.
     */
    static final String DEFAULT_VIEW_KEY = "gallery_default_view";
}
