/*
 * Reads and writes image rows over one JDBC connection passed in at construction, along with each
 * image's tag links in image_tag and its view history in view_event. Each public method that runs
 * SQL wraps SQLException in an unchecked RuntimeException, so callers deal with no checked errors.
 * Reads that return ImageRecord attach tag ids with a separate image_tag query. A single row is
 * mapped in place, while a multi-row result is first buffered so that every id's tags load in one
 * IN query. Filtered listing and counting compile a Filter into a WHERE fragment plus positional
 * parameters. Removal is two-step: softDelete stamps deleted_at, restore clears it, and
 * permanentlyDelete drops the row.
 */
package com.callera.db.dao;

import com.callera.config.LibraryRef;
import com.callera.filter.Filter;
import com.callera.filter.FilterCompiler;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.SortOrder;
import com.callera.model.ViewEvent;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ImageDao {

    /**
     * Owned by the caller and never closed here; each method opens and closes its own statements
     * on it.
     */
    private final Connection connection;

    public ImageDao(Connection connection) {
        this.connection = connection;
    }

    /**
     * Creates the row with favorite and seen_count at 0 and leaves last_seen_at, deleted_at,
     * credit and notes unset. It returns the new id read from the statement's generated keys. Any
     * SQLException comes back as a RuntimeException whose message names the hash.
     */
    public int insert(String hash, String ext, String originalName, int width, int height,
                      long byteSize, long importedAt, String sourcePath) {
        String sql = """
                INSERT INTO image(hash, ext, original_name, width, height, byte_size, imported_at, source_path, favorite, seen_count)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0)""";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, hash);
            ps.setString(2, ext);
            ps.setString(3, originalName);
            ps.setInt(4, width);
            ps.setInt(5, height);
            ps.setLong(6, byteSize);
            ps.setLong(7, importedAt);
            ps.setString(8, sourcePath);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Exactly one row is inserted, so the first generated-key row holds the new id.
                keys.next();
                return keys.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to insert image " + hash, e);
        }
    }

    /**
     * Selects the constant 1 so that no columns are read; the answer is simply whether any row
     * came back.
     */
    public boolean existsByHash(String hash) {
        String sql = "SELECT 1 FROM image WHERE hash = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty when nothing matches; otherwise only the first row is mapped, and its tags cost one
     * extra query. deleted_at is not filtered, so soft-deleted images are found too.
     */
    public Optional<ImageRecord> findByHash(String hash) {
        String sql = "SELECT * FROM image WHERE hash = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapRowWithTags(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as findByHash but keyed by id; soft-deleted rows come back as well, with deleted_at
     * set.
     */
    public Optional<ImageRecord> findById(int id) {
        String sql = "SELECT * FROM image WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapRowWithTags(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tags the image, applying the exclusive-children rule: when a tag's parent
     * has it switched on, adding the tag drops any of its siblings from the image.
     */
    public void addTags(int imageId, Collection<Integer> tagIds) {
        // Both statements are prepared once and reused for every tag. For each tag the sibling
        // delete runs before the insert, so within one call a later tag overrides an earlier
        // sibling. For example, with front then back under an exclusive parent, front is inserted
        // and then removed when back is processed. INSERT OR IGNORE turns re-adding an existing
        // link into a no-op instead of an error. An empty collection does nothing.
        try (
                PreparedStatement dropSiblings = connection.prepareStatement("""
                        DELETE FROM image_tag WHERE image_id = ? AND tag_id IN (
                            SELECT s.id FROM tag t
                            JOIN tag p ON p.id = t.parent_id AND p.exclusive_children = 1
                            JOIN tag s ON s.parent_id = p.id AND s.id <> t.id
                            WHERE t.id = ?)"""
                );
                PreparedStatement insert = connection.prepareStatement(
                        "INSERT OR IGNORE INTO image_tag(image_id, tag_id) VALUES (?, ?)")) {
            // The subquery matches t's parent only when its exclusive_children is 1, and returns
            // every other child of that parent. A root tag or a non-exclusive parent yields no
            // rows, so nothing is deleted.
            for (int tagId : tagIds) {
                dropSiblings.setInt(1, imageId);
                dropSiblings.setInt(2, tagId);
                dropSiblings.executeUpdate();

                insert.setInt(1, imageId);
                insert.setInt(2, tagId);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears every link first and then reuses addTags, so the exclusive-sibling rule still applies
     * among the new ids. An empty collection leaves the image with no tags.
     */
    public void replaceTags(int imageId, Collection<Integer> tagIds) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM image_tag WHERE image_id = ?")) {
            ps.setInt(1, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        addTags(imageId, tagIds);
    }

    /** Updates the recorded original_name and source_path; the stored file is untouched. */
    public void updateSource(int imageId, String originalName, String sourcePath) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE image SET original_name = ?, source_path = ? WHERE id = ?")) {
            ps.setString(1, originalName);
            ps.setString(2, sourcePath);
            ps.setInt(3, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both fields go through blankToNull, so blank input stores NULL and other text is stored
     * stripped.
     */
    public void setDetails(int imageId, String credit, String notes) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE image SET credit = ?, notes = ? WHERE id = ?")) {
            ps.setString(1, blankToNull(credit));
            ps.setString(2, blankToNull(notes));
            ps.setInt(3, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * null, empty or whitespace-only input gives null. Anything else loses its leading and
     * trailing whitespace, e.g. "  by X " becomes "by X".
     */
    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.strip();
    }

    /**
     * Removes one link only and applies no sibling logic; removing a link that is not there
     * changes nothing.
     */
    public void removeTag(int imageId, int tagId) {
        String sql = "DELETE FROM image_tag WHERE image_id = ? AND tag_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, imageId);
            ps.setInt(2, tagId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stored as the integer 1 or 0, which the mappers turn back into a boolean by comparing with
     * 1.
     */
    public void setFavorite(int imageId, boolean favorite) {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE image SET favorite = ? WHERE id = ?")) {
            ps.setInt(1, favorite ? 1 : 0);
            ps.setInt(2, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the given filter and returns matching images, ordered via RANDOM()
     * for RANDOM mode and by imported_at otherwise, optionally LIMITed.
     */
    public List<ImageRecord> query(Filter filter, OrderMode orderMode, Integer limit) {
        // RANDOM() yields a fresh order on each call; every other OrderMode value falls back to
        // oldest import first.
        return query(filter, orderMode == OrderMode.RANDOM ? "RANDOM()" : "i.imported_at ASC", limit);
    }

    /** Query ordered by a named SortOrder. */
    public List<ImageRecord> query(Filter filter, SortOrder sort, Integer limit) {
        // sort.sql is placed into ORDER BY as raw text, so it must be an expression that is valid
        // against the alias i.
        return query(filter, sort.sql, limit);
    }

    /**
     * Builds SELECT * FROM image i WHERE <compiled> ORDER BY <orderBy>, plus LIMIT n when a limit
     * is given. It binds the compiled parameters in order and maps the rows with one batched tag
     * load. Both the WHERE fragment and orderBy refer to the alias i. A null limit omits LIMIT,
     * while a limit of 20 appends " LIMIT 20". On failure the exception message carries the full
     * generated SQL.
     */
    private List<ImageRecord> query(Filter filter, String orderBy, Integer limit) {
        FilterCompiler.Compiled compiled = FilterCompiler.compile(filter);
        StringBuilder sql = new StringBuilder("SELECT * FROM image i WHERE ")
                .append(compiled.whereSql());
        sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            bindParams(ps, compiled.params());
            try (ResultSet rs = ps.executeQuery()) {
                return mapRowsWithTags(rs);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Filter query failed: " + sql, e);
        }
    }

    /**
     * Uses the same compiled WHERE as query, so the result equals the number of rows query would
     * return with no limit.
     */
    public int count(Filter filter) {
        FilterCompiler.Compiled compiled = FilterCompiler.compile(filter);
        String sql = "SELECT COUNT(*) FROM image i WHERE " + compiled.whereSql();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParams(ps, compiled.params());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Non-deleted images last seen at or after cutoffMillis. */
    public int countSeenSince(long cutoffMillis) {
        // A NULL last_seen_at never satisfies >=, so images that were never viewed are not
        // counted.
        String sql = "SELECT COUNT(*) FROM image WHERE last_seen_at >= ? AND deleted_at IS NULL";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, cutoffMillis);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only stamps deleted_at; tag links and view events stay, so restore brings the image back
     * with them. Calling it again overwrites the timestamp.
     */
    public void softDelete(int imageId, long deletedAt) {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE image SET deleted_at = ? WHERE id = ?")) {
            ps.setLong(1, deletedAt);
            ps.setInt(2, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On a row that was never deleted this leaves deleted_at NULL, so nothing observable changes.
     */
    public void restore(int imageId) {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE image SET deleted_at = NULL WHERE id = ?")) {
            ps.setInt(1, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This statement deletes only the image row; no file is removed here.
     */
    public void permanentlyDelete(int imageId) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM image WHERE id = ?")) {
            ps.setInt(1, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Newest deletion first; tags for all returned rows load in one batch.
     */
    public List<ImageRecord> listDeleted() {
        String sql = "SELECT * FROM image WHERE deleted_at IS NOT NULL ORDER BY deleted_at DESC";
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return mapRowsWithTags(rs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites both values instead of incrementing the way recordView does. A null lastSeenAt
     * writes SQL NULL, so countSeenSince then treats the image as never seen.
     */
    public void setSeenStats(int imageId, Long lastSeenAt, int seenCount) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE image SET last_seen_at = ?, seen_count = ? WHERE id = ?")) {
            if (lastSeenAt != null) {
                ps.setLong(1, lastSeenAt);
            } else {
                ps.setNull(1, Types.INTEGER);
            }
            ps.setInt(2, seenCount);
            ps.setInt(3, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Oldest event first; an image with no events gives an empty list.
     */
    public List<ViewEvent> listViewEvents(int imageId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT seen_at, shown_ms FROM view_event WHERE image_id = ? ORDER BY seen_at ASC")) {
            ps.setInt(1, imageId);
            try (ResultSet rs = ps.executeQuery()) {
                List<ViewEvent> events = new ArrayList<>();
                while (rs.next()) {
                    events.add(new ViewEvent(rs.getLong("seen_at"), rs.getLong("shown_ms")));
                }
                return events;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the event with a NULL session and, unlike recordView, leaves last_seen_at and
     * seen_count untouched. Keeping those fields in step, for instance through setSeenStats, is
     * left to the caller.
     */
    public void insertRawViewEvent(int imageId, long seenAt, long shownMs) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO view_event(image_id, session_id, seen_at, shown_ms) VALUES (?, NULL, ?, ?)")) {
            ps.setInt(1, imageId);
            ps.setLong(2, seenAt);
            ps.setLong(3, shownMs);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Records a view event, then bumps last_seen_at/seen_count. */
    public void recordView(int imageId, Integer sessionId, long seenAt, long shownMs) {
        // The event insert and the stats update are two separate statements, each wrapped on its
        // own.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO view_event(image_id, session_id, seen_at, shown_ms) VALUES (?, ?, ?, ?)")) {
            ps.setInt(1, imageId);
            // A null sessionId is stored as SQL NULL, the same as raw events.
            if (sessionId != null) {
                ps.setInt(2, sessionId);
            } else {
                ps.setNull(2, Types.INTEGER);
            }
            ps.setLong(3, seenAt);
            ps.setLong(4, shownMs);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE image SET last_seen_at = ?, seen_count = seen_count + 1 WHERE id = ?")) {
            ps.setLong(1, seenAt);
            ps.setInt(2, imageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Rows whose file is absent from the store. */
    public List<ImageRecord> listMissingFiles(LibraryRef ref) {
        List<ImageRecord> missing = new ArrayList<>();
        // Loads every row matched by Filter.All, oldest import first and with tags, then checks
        // each file on disk one at a time.
        for (ImageRecord record : query(new Filter.All(), OrderMode.SEQUENTIAL, null)) {
            // A path that is a directory or a broken link also counts as missing, because
            // isRegularFile follows links and requires a regular file.
            if (!Files.isRegularFile(ref.imagePath(record.hash(), record.ext()))) {
                missing.add(record);
            }
        }
        return missing;
    }

    /**
     * JDBC indexes start at 1, so compiled parameter i goes to index i + 1. setObject leaves the
     * SQL type to the driver, based on each value's Java type.
     */
    private void bindParams(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /**
     * Runs one image_tag query for this id alone; an image with no links gets an empty list.
     */
    private ImageRecord mapRowWithTags(ResultSet rs) throws SQLException {
        int id = rs.getInt("id");
        List<Integer> tagIds = loadTagIds(List.of(id)).getOrDefault(id, List.of());
        return mapRow(rs, tagIds);
    }

    /**
     * Copies each row's columns into an Object[] first, because tag ids for all rows are fetched
     * in one IN query only after the result set has been fully read. Array positions 0 to 14 must
     * match the casts below, and tag ids are inserted between deleted_at and credit when building
     * the record.
     */
    private List<ImageRecord> mapRowsWithTags(ResultSet rs) throws SQLException {
        List<ImageRecord> rows = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        List<Object[]> buffered = new ArrayList<>();
        while (rs.next()) {
            int id = rs.getInt("id");
            ids.add(id);
            // Nullable timestamps are checked through getObject first, because getLong returns 0
            // for SQL NULL.
            buffered.add(new Object[]{
                    id, rs.getString("hash"), rs.getString("ext"), rs.getString("original_name"),
                    rs.getInt("width"), rs.getInt("height"), rs.getLong("byte_size"),
                    rs.getLong("imported_at"), rs.getString("source_path"), rs.getInt("favorite") == 1,
                    rs.getObject("last_seen_at") == null ? null : rs.getLong("last_seen_at"),
                    rs.getInt("seen_count"),
                    rs.getObject("deleted_at") == null ? null : rs.getLong("deleted_at"),
                    rs.getString("credit"),
                    rs.getString("notes")
            });
        }
        Map<Integer, List<Integer>> tagsByImage = loadTagIds(ids);
        for (Object[] b : buffered) {
            int id = (int) b[0];
            // The casts unbox the boxed values, while b[10] and b[12] stay Long so that nulls
            // survive.
            rows.add(new ImageRecord(id, (String) b[1], (String) b[2], (String) b[3],
                    (int) b[4], (int) b[5], (long) b[6], (long) b[7], (String) b[8], (boolean) b[9],
                    (Long) b[10], (int) b[11], (Long) b[12], tagsByImage.getOrDefault(id, List.of()),
                    (String) b[13], (String) b[14]));
        }
        return rows;
    }

    /**
     * Same column-to-field mapping as the buffered path in mapRowsWithTags, so a schema or record
     * change must be made in both places.
     */
    private ImageRecord mapRow(ResultSet rs, List<Integer> tagIds) throws SQLException {
        return new ImageRecord(
                rs.getInt("id"),
                rs.getString("hash"),
                rs.getString("ext"),
                rs.getString("original_name"),
                rs.getInt("width"),
                rs.getInt("height"),
                rs.getLong("byte_size"),
                rs.getLong("imported_at"),
                rs.getString("source_path"),
                rs.getInt("favorite") == 1,
                rs.getObject("last_seen_at") == null ? null : rs.getLong("last_seen_at"),
                rs.getInt("seen_count"),
                rs.getObject("deleted_at") == null ? null : rs.getLong("deleted_at"),
                tagIds,
                rs.getString("credit"),
                rs.getString("notes")
        );
    }

    /**
     * Maps each image id to its tag ids. Images with no links are absent from the map rather than
     * mapped to an empty list, which is why callers use getOrDefault. An empty input returns at
     * once without querying.
     */
    private Map<Integer, List<Integer>> loadTagIds(List<Integer> imageIds) {
        Map<Integer, List<Integer>> result = new HashMap<>();
        if (imageIds.isEmpty()) {
            return result;
        }
        // One placeholder per id, so three ids give IN (?,?,?), bound in list order below. Tag
        // order within each image's list follows row order, which the query does not fix.
        String placeholders = String.join(",", imageIds.stream().map(x -> "?").toList());
        String sql = "SELECT image_id, tag_id FROM image_tag WHERE image_id IN (" + placeholders + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < imageIds.size(); i++) {
                ps.setInt(i + 1, imageIds.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.computeIfAbsent(rs.getInt("image_id"), k -> new ArrayList<>())
                            .add(rs.getInt("tag_id"));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
