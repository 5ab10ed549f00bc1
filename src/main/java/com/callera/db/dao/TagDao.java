/*
 * Stores and queries tags, which form a single-parent tree kept in the tag table, over one shared
 * JDBC connection. Every write goes through a sibling-name check so that names stay unique among
 * tags with the same parent. Moving a tag also goes through a cycle check built on a recursive
 * query. Delete and merge rebuild the tree by calling reparent on each child before removing the
 * tag row. Lookups map rows through mapRow, and the two count methods join image_tag against image
 * to count only images whose deleted_at is null.
 */
package com.callera.db.dao;

import com.callera.model.Tag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Tag CRUD + query. Tags form a single-parent hierarchy. */
public class TagDao {

    /**
     * Used by every method and never closed here, so the caller owns its lifetime and transaction
     * settings.
     */
    private final Connection connection;

    public TagDao(Connection connection) {
        this.connection = connection;
    }

    /** Creates a tag under {@code parentId} (null = root). */
    public int create(String name, Integer parentId) {
        // Rejects a name already used by a tag under the same parent; passing null as the excluded
        // id means any match counts.
        if (siblingExists(name, parentId, null)) {
            throw new IllegalStateException("A tag named \"" + name + "\" already exists at this level");
        }
        String sql = "INSERT INTO tag(name, parent_id, created_at) VALUES (?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            if (parentId != null) {
                ps.setInt(2, parentId);
            } else {
                // Root tags store SQL NULL rather than a number, which is what listChildren(null)
                // and siblingExists match with IS NULL.
                ps.setNull(2, Types.INTEGER);
            }
            // created_at is epoch milliseconds, which mapRow reads back as a long.
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The generated key is the new tag's id, which the method returns.
                keys.next();
                return keys.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create tag " + name, e);
        }
    }

    public void rename(int tagId, String newName) {
        // orElseThrow raises NoSuchElementException for an unknown id before any query changes
        // data.
        Tag tag = get(tagId).orElseThrow();
        // Excludes the tag itself, so renaming a tag to its current name passes the check.
        if (siblingExists(newName, tag.parentId(), tagId)) {
            throw new IllegalStateException("A tag named \"" + newName + "\" already exists at this level");
        }
        try (PreparedStatement ps = connection.prepareStatement("UPDATE tag SET name = ? WHERE id = ?")) {
            ps.setString(1, newName);
            ps.setInt(2, tagId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reparents a tag (null = root). Prevents cycles. */
    public void reparent(int tagId, Integer newParentId) {
        // The recursive query includes the tag itself, so both checks reject self-parenting. For a
        // tree 1→2→3, reparent(1, 3) finds 3 in the subtree of 1 and throws.
        if (newParentId != null && (newParentId == tagId || isDescendant(tagId, newParentId))) {
            throw new IllegalStateException("Cannot move a tag under its own descendant");
        }
        Tag tag = get(tagId).orElseThrow();
        // Checks the name against the destination level, not the current one, and excludes the tag
        // itself so a move within the same parent passes.
        if (siblingExists(tag.name(), newParentId, tagId)) {
            throw new IllegalStateException("A tag named \"" + tag.name() + "\" already exists at this level");
        }
        try (PreparedStatement ps = connection.prepareStatement("UPDATE tag SET parent_id = ? WHERE id = ?")) {
            if (newParentId != null) {
                ps.setInt(1, newParentId);
            } else {
                ps.setNull(1, Types.INTEGER);
            }
            ps.setInt(2, tagId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setGroupOnly(int tagId, boolean groupOnly) {
        setFlag("group_only", tagId, groupOnly);
    }

    public void setExclusiveChildren(int tagId, boolean exclusive) {
        setFlag("exclusive_children", tagId, exclusive);
    }

    /** Sets (or clears, when null) a tag's display color. */
    public void setColor(int tagId, String color) {
        setText("color", tagId, color);
    }

    /** Sets (or clears, when null/blank) a tag's free-text description. */
    public void setDescription(int tagId, String description) {
        // Blank input clears the column. For example, "   " is stored as null, and " Sky " is
        // stored as "Sky".
        setText("description", tagId,
                (description == null || description.isBlank()) ? null : description.strip());
    }

    /**
     * Shared by setColor and setDescription, each passing a fixed column name.
     */
    private void setText(String column, int tagId, String value) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE tag SET " + column + " = ? WHERE id = ?")) {
            ps.setString(1, value);
            ps.setInt(2, tagId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void setFlag(String column, int tagId, boolean on) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE tag SET " + column + " = ? WHERE id = ?")) {
            // Flags are stored as 1 or 0, and mapRow treats any nonzero value as true.
            ps.setInt(1, on ? 1 : 0);
            ps.setInt(2, tagId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------- delete / merge ----------------

    /** Deletes a tag, promoting its immediate children to the deleted tag's parent. */
    public void deleteReassignChildren(int tagId) {
        Tag tag = get(tagId).orElseThrow();
        // Each child goes through reparent, so the sibling-name check applies at the grandparent
        // level, and a clash throws before the tag row is deleted.
        for (Tag child : listChildren(tagId)) {
            reparent(child.id(), tag.parentId());
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM tag WHERE id = ?")) {
            ps.setInt(1, tagId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges {@code sourceId} into {@code targetId}: target inherits the source's image memberships,
     * the source's children re-parent to the target, and the source is deleted.
     */
    public void merge(int sourceId, int targetId) {
        // Merging a tag into itself would copy its rows onto itself and then delete it, so the
        // method returns without doing anything.
        if (sourceId == targetId) {
            return;
        }
        // Copies every image link of the source onto the target. INSERT OR IGNORE skips any copied
        // row that violates a constraint instead of failing the whole statement.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO image_tag(image_id, tag_id) "
                        + "SELECT image_id, ? FROM image_tag WHERE tag_id = ?")) {
            ps.setInt(1, targetId);
            ps.setInt(2, sourceId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Children are moved before the source is deleted, so none of them ends up pointing at a
        // missing parent.
        for (Tag child : listChildren(sourceId)) {
            reparent(child.id(), targetId);
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM tag WHERE id = ?")) {
            ps.setInt(1, sourceId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------- lookups ----------------

    public Optional<Tag> get(int tagId) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM tag WHERE id = ?")) {
            ps.setInt(1, tagId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns an empty result when no row matches, leaving callers to choose between
                // orElseThrow and a fallback.
                return rs.next() ? Optional.of(mapRow(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Tag> listAll() {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM tag ORDER BY name");
                ResultSet rs = ps.executeQuery()) {
            List<Tag> tags = new ArrayList<>();
            while (rs.next()) {
                tags.add(mapRow(rs));
            }
            return tags;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Tag> listChildren(Integer parentId) {
        // A null parent needs IS NULL, because "= NULL" matches no row in SQL. Passing null
        // therefore lists the root tags.
        String sql = parentId == null
                ? "SELECT * FROM tag WHERE parent_id IS NULL ORDER BY name"
                : "SELECT * FROM tag WHERE parent_id = ? ORDER BY name";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (parentId != null) {
                ps.setInt(1, parentId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<Tag> tags = new ArrayList<>();
                while (rs.next()) {
                    tags.add(mapRow(rs));
                }
                return tags;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Joined full path, e.g. {@code Color / Red}. */
    public String fullPath(int tagId) {
        // Walks from the tag up through parent ids, inserting each name at the front. For Red
        // under the root Color this builds ["Color", "Red"], which joins to "Color / Red". An
        // unknown id gives an empty string.
        List<String> parts = new ArrayList<>();
        Optional<Tag> current = get(tagId);
        while (current.isPresent()) {
            parts.add(0, current.get().name());
            Integer parent = current.get().parentId();
            current = parent == null ? Optional.empty() : get(parent);
        }
        return String.join(" / ", parts);
    }

    /** True when {@code candidateId} is {@code ancestorId} itself or a (transitive) descendant of it. */
    public boolean isDescendant(int ancestorId, int candidateId) {
        // Seeds the recursion with ancestorId and keeps adding tags whose parent is already in the
        // set. For a tree 1→2→3, the set for 1 is {1, 2, 3}, so isDescendant(1, 3) is true.
        String sql = """
                WITH RECURSIVE sub(id) AS (
                    SELECT ?
                    UNION ALL
                    SELECT t.id FROM tag t JOIN sub ON t.parent_id = sub.id
                )
                SELECT 1 FROM sub WHERE id = ?""";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, ancestorId);
            ps.setInt(2, candidateId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Active images directly tagged with this tag (no trash). */
    public int countDirect(int tagId) {
        // The join with image filters out trashed images, whose deleted_at is set.
        String sql = "SELECT COUNT(*) FROM image_tag it JOIN image i ON i.id = it.image_id\n"
                + "WHERE it.tag_id = ? AND i.deleted_at IS NULL";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, tagId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Distinct active images carrying this tag OR any descendant (no trash). */
    public int countIncludingDescendants(int tagId) {
        // Collects the tag and its whole subtree, then counts distinct images. An image tagged
        // with both Color and its child Red is counted once.
        String sql = """
                WITH RECURSIVE sub(id) AS (
                    SELECT ?
                    UNION ALL
                    SELECT t.id FROM tag t JOIN sub ON t.parent_id = sub.id
                )
                SELECT COUNT(DISTINCT it.image_id) FROM image_tag it
                JOIN image i ON i.id = it.image_id
                WHERE it.tag_id IN (SELECT id FROM sub) AND i.deleted_at IS NULL""";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, tagId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * excludingId lets a tag being renamed or moved ignore its own row. Any other matching id at
     * that level makes the method return true.
     */
    private boolean siblingExists(String name, Integer parentId, Integer excludingId) {
        String sql = parentId == null
                ? "SELECT id FROM tag WHERE parent_id IS NULL AND name = ?"
                : "SELECT id FROM tag WHERE parent_id = ? AND name = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (parentId == null) {
                ps.setString(1, name);
            } else {
                ps.setInt(1, parentId);
                ps.setString(2, name);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    if (excludingId == null || id != excludingId) {
                        return true;
                    }
                }
                return false;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private Tag mapRow(ResultSet rs) throws SQLException {
        // Reads parent_id with getObject, because getInt turns SQL NULL into 0. Casting to Number
        // accepts whichever integer type the driver returns.
        Object parent = rs.getObject("parent_id");
        return new Tag(
                rs.getInt("id"),
                rs.getString("name"),
                parent == null ? null : ((Number) parent).intValue(),
                rs.getLong("created_at"),
                rs.getInt("group_only") != 0,
                rs.getInt("exclusive_children") != 0,
                rs.getString("color"),
                rs.getString("description"));
    }
}
