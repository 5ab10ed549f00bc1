/*
 * Stores session presets as a preset row plus ordered segment rows, mapping those rows to and from
 * Segment and SessionSpec; filter segments are serialized through FilterCodec. create and update
 * write segments inside a manual transaction on the shared connection, roll back on any failure
 * and switch auto-commit back on in finally. Name uniqueness is checked in Java by nameExists
 * before create and rename. listAll ranks presets by pinned state, recency, frequency and name,
 * and loadSpec rebuilds the segments by position.
 */
package com.callera.db.dao;

import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.model.OrderMode;
import com.callera.model.Preset;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;
import com.callera.model.TickBehavior;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Persistence for session presets. A preset row plus its ordered segments make
 * exactly one {@link SessionSpec}: {@link #create} and {@link #update} store the
 * whole spec atomically, and {@link #loadSpec} turns a preset into something a
 * session can run.
 */
public class PresetDao {
    /**
     * create and update turn auto-commit off on this shared connection and always set it to true
     * afterwards, even if it was false before the call.
     */
    private final Connection connection;

    public PresetDao(Connection connection) { this.connection = connection; }

    /** Saves {@code spec} under a new name and returns the preset id. */
    public int create(String name, SessionSpec spec) {
        // The duplicate check is a separate query that runs before the transaction starts; a clash
        // surfaces as IllegalStateException, not the wrapped RuntimeException below.
        if (nameExists(name, null)) {
            throw new IllegalStateException("A preset named \"" + name + "\" already exists");
        }
        // RuntimeException is caught along with SQLException so that a failure such as one thrown
        // while encoding a filter also rolls back the preset row that was already inserted.
        try {
            connection.setAutoCommit(false);
            int presetId = insertPresetRow(name);
            insertSegments(presetId, spec.segments());
            connection.commit();
            return presetId;
        } catch (SQLException | RuntimeException e) {
            rollbackQuietly();
            throw new RuntimeException("Failed to save preset " + name, e);
        } finally {
            // Runs after both the commit and the rollback paths, so later single statements on the
            // connection auto-commit again.
            setAutoCommitQuietly(true);
        }
    }

    /** Replaces a preset's spec in place, keeping its usage history and pinned state. */
    public void update(int presetId, SessionSpec spec) {
        // The preset row is neither read nor checked. Deleting and reinserting in one transaction
        // means a failed insert rolls back to the old segments rather than leaving none.
        try {
            connection.setAutoCommit(false);
            deleteSegments(presetId);
            insertSegments(presetId, spec.segments());
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            rollbackQuietly();
            throw new RuntimeException("Failed to update preset " + presetId, e);
        } finally {
            setAutoCommitQuietly(true);
        }
    }

    /**
     * Runs inside update's transaction; the SQLException propagates so update can roll back.
     */
    private void deleteSegments(int presetId) throws SQLException {
        // Only the segments are replaced; the preset row keeps pinned and use_count.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM segment WHERE preset_id = ?")) {
            ps.setInt(1, presetId);
            ps.executeUpdate();
        }
    }

    public void rename(int presetId, String newName) {
        // The preset's own id is excluded, so renaming a preset to its current name is not a
        // clash.
        if (nameExists(newName, presetId)) {
            throw new IllegalStateException("A preset named \"" + newName + "\" already exists");
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE preset SET name = ? WHERE id = ?")) {
            ps.setString(1, newName);
            ps.setInt(2, presetId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public void setPinned(int presetId, boolean pinned) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE preset SET pinned = ? WHERE id = ?")) {
            // Stored as 0 or 1; mapRow treats only exactly 1 as pinned.
            ps.setInt(1, pinned ? 1 : 0);
            ps.setInt(2, presetId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Registers one use of the preset. */
    public void recordUsed(int presetId) {
        // The increment happens inside the UPDATE, so no prior read of use_count is needed;
        // last_used_at is epoch milliseconds.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE preset SET use_count = use_count + 1, last_used_at = ? WHERE id = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, presetId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Only the preset row is deleted; this method issues no delete on segment.
     */
    public void delete(int presetId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM preset WHERE id = ?")) {
            ps.setInt(1, presetId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public Optional<Preset> get(int presetId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM preset WHERE id = ?")) {
            ps.setInt(1, presetId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id gives Optional.empty().
                return rs.next() ? Optional.of(mapRow(rs)) : Optional.empty();
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Pinned first, then recently-used, frequent, then alphabetical by name. */
    public List<Preset> listAll() {
        // pinned DESC puts 1 before 0; (last_used_at IS NULL) ASC puts used presets before
        // never-used ones; used ones go newest first, then by higher use_count, then by name.
        // Example: a pinned, never-used preset precedes an unpinned one used a moment ago.
        String sql = "SELECT * FROM preset\n"
                + "ORDER BY pinned DESC, (last_used_at IS NULL) ASC, last_used_at DESC,"
                + " use_count DESC, name ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<Preset> presets = new ArrayList<>();
            while (rs.next()) {
                presets.add(mapRow(rs));
            }
            return presets;
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** The preset's segments as a ready-to-run spec. */
    public SessionSpec loadSpec(int presetId) {
        // insertSegments sets positions from the list index, so this ordering restores the saved
        // list order. An unknown or empty preset yields an empty segment list rather than an
        // error.
        String sql = "SELECT * FROM segment WHERE preset_id = ? ORDER BY position ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, presetId);
            try (ResultSet rs = ps.executeQuery()) {
                List<Segment> segments = new ArrayList<>();
                while (rs.next()) {
                    segments.add(mapSegment(rs));
                }
                return new SessionSpec(segments, presetId);
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    private int insertPresetRow(String name) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO preset(name, created_at, use_count, pinned) VALUES (?, ?, 0, 0)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private void insertSegments(int presetId, List<Segment> segments) throws SQLException {
        String sql = "INSERT INTO segment(preset_id, position, source_kind, filter_json, playlist_id, item_count,\n"
                + "                     order_mode, seconds_per_image, tick_behavior, break_seconds,\n"
                + "                     memory_show_seconds, memory_hide_seconds, ramp_to_seconds, view_id)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Positions restart at 0 on each call; because update deletes all segments first, a
            // preset's positions run 0 to n-1 with no gaps.
            int position = 0;
            for (Segment seg : segments) {
                ps.setInt(1, presetId);
                ps.setInt(2, position++);
                // Enums are stored by name(); mapSegment reads them back with valueOf, which
                // throws IllegalArgumentException for a name that matches no constant.
                ps.setString(3, seg.sourceKind().name());
                // filter_json is written only for FILTER segments; other kinds store NULL even
                // when seg.filter() is set, and mapSegment decodes only for FILTER.
                if (seg.sourceKind() == SourceKind.FILTER) {
                    ps.setString(4, FilterCodec.encode(seg.filter()));
                } else {
                    ps.setNull(4, Types.VARCHAR);
                }
                setNullableInt(ps, 5, seg.playlistId());
                setNullableInt(ps, 6, seg.itemCount());
                ps.setString(7, seg.orderMode().name());
                ps.setInt(8, seg.secondsPerImage());
                ps.setString(9, seg.tickBehavior().name());
                ps.setInt(10, seg.breakSeconds());
                setNullableInt(ps, 11, seg.memoryShowSeconds());
                setNullableInt(ps, 12, seg.memoryHideSeconds());
                setNullableInt(ps, 13, seg.rampToSeconds());
                setNullableInt(ps, 14, seg.viewId());
                ps.addBatch();
            }
            // All segment rows are sent together as one batch after the loop.
            ps.executeBatch();
        }
    }

    /**
     * Columns are read by name, so the constructor's argument order (view_id before item_count)
     * need not match the insert's column order. A valueOf failure is an IllegalArgumentException,
     * which loadSpec's SQLException catch does not wrap.
     */
    private Segment mapSegment(ResultSet rs) throws SQLException {
        SourceKind sourceKind = SourceKind.valueOf(rs.getString("source_kind"));
        Filter filter = (sourceKind == SourceKind.FILTER)
                ? FilterCodec.decode(rs.getString("filter_json")) : null;
        return new Segment(
                sourceKind,
                filter,
                getNullableInt(rs, "playlist_id"),
                getNullableInt(rs, "view_id"),
                getNullableInt(rs, "item_count"),
                OrderMode.valueOf(rs.getString("order_mode")),
                rs.getInt("seconds_per_image"),
                TickBehavior.valueOf(rs.getString("tick_behavior")),
                rs.getInt("break_seconds"),
                getNullableInt(rs, "memory_show_seconds"),
                getNullableInt(rs, "memory_hide_seconds"),
                getNullableInt(rs, "ramp_to_seconds"));
    }

    /**
     * last_used_at stays null for a preset that was never used.
     */
    private Preset mapRow(ResultSet rs) throws SQLException {
        return new Preset(
                rs.getInt("id"),
                rs.getString("name"),
                rs.getLong("created_at"),
                getNullableLong(rs, "last_used_at"),
                rs.getInt("use_count"),
                rs.getInt("pinned") == 1);
    }

    /**
     * Every row with the name is scanned, so one row matching excludingId does not hide another.
     * Example: rename(5, "Morning") where only id 5 has that name returns false.
     */
    private boolean nameExists(String name, Integer excludingId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id FROM preset WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    // A null excludingId short-circuits before the comparison unboxes it.
                    if (excludingId == null || id != excludingId) {
                        return true;
                    }
                }
                return false;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    private static void setNullableInt(PreparedStatement ps, int index, Integer value)
            throws SQLException {
        if (value != null) {
            ps.setInt(index, value);
        } else {
            ps.setNull(index, Types.INTEGER);
        }
    }

    /**
     * getObject is used so SQL NULL becomes null rather than getInt's 0; the Number cast accepts
     * Integer or Long from the driver.
     */
    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        return value == null ? null : ((Number) value).intValue();
    }

    private static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * Called only from the catch blocks of create and update, before their wrapped exception is
     * thrown.
     */
    private void rollbackQuietly() {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // The original error is the interesting one.
        }
    }

    /**
     * Called from finally with true, which puts the connection back into auto-commit.
     */
    private void setAutoCommitQuietly(boolean autoCommit) {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException ignored) {
            // Best effort; nothing more to do on failure.
        }
    }
}
