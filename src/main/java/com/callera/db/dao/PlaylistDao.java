/*
 * Reads and writes playlists and their ordered image items over one shared JDBC connection,
 * rethrowing every SQLException as an unchecked RuntimeException. Each method prepares its own
 * statements and closes them before it returns, so the methods can be called in any order. Items
 * carry a zero-based position: addItem appends one past the highest position, and listImageIds
 * reads items back by position or shuffled. listAll resolves a cover for each playlist in its
 * query, preferring the id stored by setCover over the first live item.
 */
package com.callera.db.dao;

import com.callera.model.Playlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class PlaylistDao {
    /**
     * Owned by the caller and never closed here; this class leaves auto-commit as the caller set
     * it, so each update commits or not according to that mode.
     */
    private final Connection connection;

    public PlaylistDao(Connection connection) { this.connection = connection; }

    public int create(String name) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO playlist(name, created_at) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            // created_at is wall-clock epoch milliseconds.
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Moves onto the single generated-key row, whose first column is the new playlist
                // id.
                keys.next();
                return keys.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create playlist " + name, e);
        }
    }

    /**
     * No duplicate-name check is made here, and an unknown id simply updates zero rows without
     * error.
     */
    public void rename(int playlistId, String name) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE playlist SET name = ? WHERE id = ?")) {
            ps.setString(1, name);
            ps.setInt(2, playlistId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Only the playlist row is deleted; this method issues no statement against playlist_item.
     */
    public void delete(int playlistId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM playlist WHERE id = ?")) {
            ps.setInt(1, playlistId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Playlists with the chosen cover — or, failing that, the first image — resolved in one query. */
    public List<Playlist> listAll() {
        // chosen_cover is non-null only when cover_image_id names an item of this playlist whose
        // image has no deleted_at; first_image is the lowest-position such item. Example: cover 7
        // with image 7 soft-deleted, items 3 at position 0 and 7 at position 1, gives chosen_cover
        // NULL and first_image 3.
        String sql =
                "SELECT p.*," +
                "       (SELECT pi.image_id FROM playlist_item pi JOIN image i ON i.id = pi.image_id" +
                "        WHERE pi.playlist_id = p.id AND pi.image_id = p.cover_image_id AND i.deleted_at IS NULL) AS chosen_cover," +
                "       (SELECT pi.image_id FROM playlist_item pi JOIN image i ON i.id = pi.image_id" +
                "        WHERE pi.playlist_id = p.id AND i.deleted_at IS NULL ORDER BY pi.position LIMIT 1) AS first_image" +
                " FROM playlist p ORDER BY p.name";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<Playlist> playlists = new ArrayList<>();
            while (rs.next()) {
                // getObject keeps a NULL subquery result as null instead of getInt's 0; the Number
                // cast accepts whichever boxed integer type the driver returns.
                Object chosen = rs.getObject("chosen_cover");
                Object first = rs.getObject("first_image");
                // cover stays null when the playlist has no live items; the last constructor
                // argument is true only when the stored cover itself was used, not the fallback.
                Integer cover = null;
                if (chosen != null) {
                    cover = ((Number) chosen).intValue();
                } else if (first != null) {
                    cover = ((Number) first).intValue();
                }
                playlists.add(new Playlist(rs.getInt("id"), rs.getString("name"),
                        rs.getLong("created_at"), cover, chosen != null));
            }
            return playlists;
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Pass {@code null} to clear the cover back to "first image". */
    public void setCover(int playlistId, Integer imageId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE playlist SET cover_image_id = ? WHERE id = ?")) {
            // The id is not checked against the playlist's items; listAll falls back to the first
            // item when it is not a live member.
            if (imageId != null) {
                ps.setInt(1, imageId);
            } else {
                ps.setNull(1, Types.INTEGER);
            }
            ps.setInt(2, playlistId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Appends an image to the end of a playlist. */
    public void addItem(int playlistId, int imageId) {
        // COALESCE turns an empty playlist's NULL maximum into -1, so the first item gets position
        // 0; with items at 0, 1 and 4 the next is 5, because gaps left by removeItem are not
        // refilled.
        try (PreparedStatement count = connection.prepareStatement(
                "SELECT COALESCE(MAX(position), -1) FROM playlist_item WHERE playlist_id = ?")) {
            count.setInt(1, playlistId);
            int nextPosition;
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                nextPosition = rs.getInt(1) + 1;
            }
            // INSERT OR IGNORE turns any constraint conflict on this row into a silent no-op
            // instead of an error. The position read and this insert are two separate statements.
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT OR IGNORE INTO playlist_item(playlist_id, image_id, position) VALUES (?, ?, ?)")) {
                ps.setInt(1, playlistId);
                ps.setInt(2, imageId);
                ps.setInt(3, nextPosition);
                ps.executeUpdate();
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Remaining items keep their positions, so a gap is left; ordering by position still works
     * with gaps.
     */
    public void removeItem(int playlistId, int imageId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM playlist_item WHERE playlist_id = ? AND image_id = ?")) {
            ps.setInt(1, playlistId);
            ps.setInt(2, imageId);
            ps.executeUpdate();
        } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /** Image ids of a playlist, in stored or shuffled order. Deleted images are kept. */
    public List<Integer> listImageIds(int playlistId, boolean random) {
        // Only one of two fixed literals is concatenated, and the playlist id still goes through a
        // bind parameter. RANDOM() gives a fresh order on every call. There is no join to image
        // here, so soft-deleted images are included.
        String sql = "SELECT image_id FROM playlist_item WHERE playlist_id = ? ORDER BY "
                + (random ? "RANDOM()" : "position ASC");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, playlistId);
            try (ResultSet rs = ps.executeQuery()) {
                List<Integer> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getInt("image_id"));
                }
                return ids;
            }
        } catch (SQLException e) { throw new RuntimeException(e); }
    }
}
