package com.callera.db.dao;

import com.callera.model.SessionSummary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * View events and practice sessions. View events are keyed to the image id and feed the
 * time-spent analysis; practice sessions group the views shown in one practice run.
 */
public class ViewDao {

    /** One logged view with its session, preset and image context. */
    public record ViewRow(Integer sessionId, Long sessionStartedAt, String presetName,
                          long seenAt, long shownMs,
                          int imageId, String imageName) {}

    private final Connection connection;

    public ViewDao(Connection connection) {
        this.connection = connection;
    }

    // ----- sessions -----

    /** Records a new practice session and returns its id. */
    public int startSession(Integer presetId, long startedAt) {
        // images_shown starts at 0, and ended_at stays NULL until endSession fills both.
        String sql = "INSERT INTO practice_session(preset_id, started_at, images_shown) VALUES (?, ?, 0)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // A session may have no preset. listSessions left-joins preset, so such sessions still
            // appear with a null preset_name.
            if (presetId != null) {
                ps.setInt(1, presetId);
            } else {
                ps.setNull(1, Types.INTEGER);
            }
            ps.setLong(2, startedAt);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Closes a session with its end time and the number of images shown. */
    public void endSession(int sessionId, long endedAt, int imagesShown) {
        String sql = "UPDATE practice_session SET ended_at = ?, images_shown = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, endedAt);
            ps.setInt(2, imagesShown);
            ps.setInt(3, sessionId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Past sessions, newest first. Only sessions that recorded at least one view are returned. The
     * end time prefers the explicit {@code ended_at}, falls back to the last view's time, then to
     * the start time; the image count is the number of distinct images viewed.
     */
    public List<SessionSummary> listSessions() {
        // The inner join on view_event drops sessions with no views. The stored images_shown is
        // ignored and recounted from distinct viewed images. A session started at 1000 with views
        // at 1500 and 4000 and no ended_at reports 4000. Each session has at most one preset row,
        // so the bare grouped columns hold one value.
        String sql = """
                SELECT s.id, p.name AS preset_name, s.started_at,
                       COALESCE(s.ended_at, MAX(v.seen_at), s.started_at) AS ended_at,
                       COUNT(DISTINCT v.image_id) AS images_shown
                FROM practice_session s
                JOIN view_event v ON v.session_id = s.id
                LEFT JOIN preset p ON p.id = s.preset_id
                GROUP BY s.id
                ORDER BY s.started_at DESC""";
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            List<SessionSummary> sessions = new ArrayList<>();
            while (rs.next()) {
                sessions.add(new SessionSummary(
                        rs.getInt("id"),
                        rs.getString("preset_name"),
                        rs.getLong("started_at"),
                        rs.getLong("ended_at"),
                        rs.getInt("images_shown")));
            }
            return sessions;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // ----- time-spent per tag -----

    /** Milliseconds spent and view count for one tag, over some period. */
    public record TagTime(int tagId, long millis, int views) {}

    /**
     * Time spent per tag since {@code sinceMillis}. An image contributes to the tags it carries, so
     * its {@code shown_ms} is counted under each tag (a per-tag breakdown, not a partition). Tags
     * with no views are omitted; sorted by time descending.
     */
    public List<TagTime> timeByTag(long sinceMillis) {
        // A view counts once per tag of its image: a 60000 ms view of an image tagged Color and
        // Red adds 60000 ms and one view to each. Summing all rows therefore overstates total
        // time. Views of untagged images drop out of the inner join, and the since bound is
        // inclusive.
        String sql = """
                SELECT it.tag_id, SUM(v.shown_ms) AS millis, COUNT(*) AS views
                FROM view_event v
                JOIN image_tag it ON it.image_id = v.image_id
                WHERE v.seen_at >= ?
                GROUP BY it.tag_id
                ORDER BY millis DESC""";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, sinceMillis);
            try (ResultSet rs = ps.executeQuery()) {
                List<TagTime> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new TagTime(rs.getInt("tag_id"), rs.getLong("millis"), rs.getInt("views")));
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // ----- view log -----

    /** Full view log, oldest first, with session/preset and image context. */
    public List<ViewRow> listViewHistory() {
        // The inner join on image drops views whose image row is gone. The left joins keep views
        // without a session or preset. No deleted_at filter applies, so trashed images still
        // appear.
        String sql = """
                SELECT v.session_id, s.started_at, p.name AS preset_name, v.seen_at, v.shown_ms,
                       v.image_id, i.original_name
                FROM view_event v
                JOIN image i ON i.id = v.image_id
                LEFT JOIN practice_session s ON s.id = v.session_id
                LEFT JOIN preset p ON p.id = s.preset_id
                ORDER BY v.seen_at ASC""";
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            List<ViewRow> rows = new ArrayList<>();
            while (rs.next()) {
                // Read as objects so a view with no session keeps null for session_id and
                // started_at instead of 0.
                Object session = rs.getObject("session_id");
                Object started = rs.getObject("started_at");
                rows.add(new ViewRow(
                        session == null ? null : ((Number) session).intValue(),
                        started == null ? null : ((Number) started).longValue(),
                        rs.getString("preset_name"),
                        rs.getLong("seen_at"),
                        rs.getLong("shown_ms"),
                        rs.getInt("image_id"),
                        rs.getString("original_name")));
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
