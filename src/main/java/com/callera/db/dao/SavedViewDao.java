/*
 * Stores named filters as rows whose filter is serialized to text by FilterCodec when written and
 * decoded again on every read. create and rename reject duplicate names through a Java-side query
 * first; every other write is a single statement on the shared connection. All SQLExceptions are
 * rethrown unchecked, and listAll sorts names ignoring ASCII letter case.
 */
package com.callera.db.dao;

import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.model.SavedView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Persistence for named filters ("views"). */
public class SavedViewDao {
    private final Connection connection;

    public SavedViewDao(Connection connection) { this.connection = connection; }

    /**
     * The duplicate check runs as a separate query before the insert and throws
     * IllegalStateException on a clash; the new row's generated id is returned.
     */
    public int create(String name, Filter filter) {
        if (nameExists(name, null)) {
            throw new IllegalStateException("A view named \"" + name + "\" already exists");
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO saved_view(name, filter_json, created_at) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, FilterCodec.encode(filter));
            // created_at is epoch milliseconds.
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        } catch (SQLException e) { throw new RuntimeException("Failed to save view " + name, e); }
    }

    /**
     * The name is untouched and not checked; an unknown id updates zero rows.
     */
    public void updateFilter(int viewId, Filter filter) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE saved_view SET filter_json = ? WHERE id = ?")) {
            ps.setString(1, FilterCodec.encode(filter));
            ps.setInt(2, viewId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * The view's own id is excluded from the check, so keeping the current name is allowed.
     */
    public void rename(int viewId, String name) {
        if (nameExists(name, viewId)) {
            throw new IllegalStateException("A view named \"" + name + "\" already exists");
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE saved_view SET name = ? WHERE id = ?")) {
            ps.setString(1, name);
            ps.setInt(2, viewId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Only the saved_view row is deleted; segment rows whose view_id names it are not changed
     * here.
     */
    public void delete(int viewId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM saved_view WHERE id = ?")) {
            ps.setInt(1, viewId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public Optional<SavedView> get(int viewId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM saved_view WHERE id = ?")) {
            ps.setInt(1, viewId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapRow(rs)) : Optional.empty();
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    public List<SavedView> listAll() {
        // NOCASE applies to this sort only, so "apple" sorts next to "Apple" instead of after all
        // names starting with an uppercase letter.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM saved_view ORDER BY name COLLATE NOCASE");
             ResultSet rs = ps.executeQuery()) {
            List<SavedView> views = new ArrayList<>();
            while (rs.next()) {
                views.add(mapRow(rs));
            }
            return views;
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * The filter is decoded for every row, so get and listAll also depend on each stored
     * filter_json decoding.
     */
    private SavedView mapRow(ResultSet rs) throws SQLException {
        return new SavedView(
                rs.getInt("id"),
                rs.getString("name"),
                FilterCodec.decode(rs.getString("filter_json")),
                rs.getLong("created_at"));
    }

    /**
     * excludingId lets rename skip the view's own row; every row with the name is scanned.
     */
    private boolean nameExists(String name, Integer excludingId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id FROM saved_view WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null excludingId short-circuits before the comparison unboxes it.
                    if (excludingId == null || rs.getInt("id") != excludingId) {
                        return true;
                    }
                }
                return false;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }
}
