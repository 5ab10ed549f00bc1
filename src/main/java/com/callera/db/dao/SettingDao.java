package com.callera.db.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/** Library-wide key/value settings, kept in the database so they go with the library. */
public class SettingDao {

    private final Connection connection;

    public SettingDao(Connection connection) {
        this.connection = connection;
    }

    /** The stored value, or empty when the key is absent or its value is NULL. */
    public Optional<String> get(String key) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT value FROM setting WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.ofNullable(rs.getString(1)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores {@code value} under {@code key}, replacing any earlier value. An upsert rather than
     * INSERT OR REPLACE, so the meta/ triggers see an insert or an update, never a delete.
     */
    public void set(String key, String value) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO setting(key, value) VALUES (?, ?)"
                        + " ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
