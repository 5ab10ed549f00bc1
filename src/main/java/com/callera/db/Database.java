package com.callera.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

/**
 * The library database: one shared SQLite connection in auto-commit mode, with foreign keys on and
 * a rollback journal, brought up to the latest schema on open.
 */
public class Database implements AutoCloseable {

    /**
     * Every migration in order; version N is the Nth entry. Kept in code because a classpath
     * folder cannot be listed inside a jar.
     */
    private static final List<String> MIGRATIONS = List.of(
            "V001__init.sql", "V002__ramp_timer.sql", "V003__saved_views.sql",
            "V004__image_credit_notes.sql", "V005__tag_options.sql",
            "V006__ratings_tag_style_covers.sql", "V007__drop_ratings.sql", "V008__meta.sql");

    private final Path dbFile;
    private final Connection connection;
    /** The identity of the file that was opened, compared by {@link #replacedOnDisk()}. */
    private final Object fileKey;

    /**
     * Opens or creates the database at {@code dbFile} and migrates it.
     *
     * @throws RuntimeException if the file cannot be opened or a migration fails
     */
    public Database(Path dbFile) {
        this.dbFile = dbFile;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA foreign_keys = ON");
                // Every write lands in the one file, so a library folder synced by git or a cloud
                // drive never holds half a database in a -wal side file. This also converts a file
                // left in WAL mode.
                st.execute("PRAGMA journal_mode = DELETE");
            }
            migrate();
            fileKey = Files.readAttributes(dbFile, BasicFileAttributes.class).fileKey();
        } catch (SQLException | IOException e) {
            throw new RuntimeException("Could not open the database " + dbFile, e);
        }
    }

    /** The shared connection, in auto-commit mode between transactions. */
    public Connection connection() {
        return connection;
    }

    /**
     * Whether the file at the database path is gone or is another file than the one opened, as
     * after a git checkout or a sync tool swapped it. Cheap: only the file's attributes are read.
     */
    public boolean replacedOnDisk() {
        // Systems without file keys (Windows) can't tell; the file is taken as unchanged there.
        if (fileKey == null) {
            return false;
        }
        try {
            return !Objects.equals(fileKey,
                    Files.readAttributes(dbFile, BasicFileAttributes.class).fileKey());
        } catch (IOException e) {
            return true;
        }
    }

    /** Closes the connection. Later calls do nothing. */
    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Applies each migration above the recorded version, each in its own transaction. */
    private void migrate() throws SQLException, IOException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS schema_version "
                    + "(version INTEGER PRIMARY KEY, applied_at INTEGER)");
        }
        int current;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
            current = rs.next() ? rs.getInt(1) : 0;
        }
        // A database newer than this build knows is left as it is.
        for (int version = current + 1; version <= MIGRATIONS.size(); version++) {
            String sql = read(MIGRATIONS.get(version - 1));
            connection.setAutoCommit(false);
            try (Statement st = connection.createStatement();
                 PreparedStatement record = connection.prepareStatement(
                         "INSERT INTO schema_version(version, applied_at) VALUES (?, ?)")) {
                // The files hold no ';' inside a statement, so splitting on it is safe.
                for (String statement : sql.split(";")) {
                    if (!statement.isBlank()) {
                        st.execute(statement);
                    }
                }
                record.setInt(1, version);
                record.setLong(2, System.currentTimeMillis());
                record.executeUpdate();
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    private static String read(String name) throws IOException {
        try (InputStream in = Database.class.getResourceAsStream("/db/migrations/" + name)) {
            if (in == null) {
                throw new IOException("Missing migration " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
