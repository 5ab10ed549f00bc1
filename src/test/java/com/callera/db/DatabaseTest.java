/*
 * Checks how Database opens a SQLite file. The journal mode must read "delete" both for a new file
 * and for one that was left in WAL mode, and a write must leave no "-wal" side file beside the
 * database. Replacing the file on disk under an open Database must make replacedOnDisk() report
 * true. Each test gets its own JUnit temporary directory, so no file carries over between tests.
 */
package com.callera.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseTest {

    @Test
    void writesLandInTheDatabaseFileItselfWithNoWalSideFile(@TempDir Path tempDir) throws Exception {
        Path dbFile = tempDir.resolve("gecko.db");
        try (Database database = new Database(dbFile);
             Statement st = database.connection().createStatement()) {
            // Rollback journal, not WAL: every write lands in the single database file, with no sidecar.
            try (ResultSet rs = st.executeQuery("PRAGMA journal_mode")) {
                rs.next();
                assertEquals("delete", rs.getString(1));
            }
            st.execute("INSERT INTO setting(key, value) VALUES ('k', 'v')");
            // SQLite names a write-ahead log after the database path plus "-wal", so this path is
            // where one would appear; it is checked after the INSERT, when a log would have
            // received data.
            assertFalse(Files.exists(tempDir.resolve("gecko.db-wal")));
        }
    }

    @Test
    void aLibraryCreatedInWalModeIsConvertedOnOpen(@TempDir Path tempDir) throws Exception {
        Path dbFile = tempDir.resolve("gecko.db");
        // Simulate a database left in WAL mode; it must be converted when opened.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             Statement st = conn.createStatement()) {
            // WAL mode is stored in the database file itself, and this raw connection is closed
            // before Database opens the file, so the conversion has to happen in Database's own
            // open.
            st.execute("PRAGMA journal_mode = WAL");
        }
        try (Database database = new Database(dbFile);
             Statement st = database.connection().createStatement();
             ResultSet rs = st.executeQuery("PRAGMA journal_mode")) {
            rs.next();
            assertEquals("delete", rs.getString(1));
        }
    }

    /**
     * Depends on replacing a file that is still held open, which a POSIX rename allows.
     */
    @DisabledOnOs(OS.WINDOWS)
    @Test
    void replacingTheFileUnderAnOpenDatabaseIsDetected(@TempDir Path tempDir) throws Exception {
        Path dbFile = tempDir.resolve("gecko.db");
        try (Database database = new Database(dbFile)) {
            // Baseline: right after opening, the file is unchanged, so a true result below can
            // only come from the swap.
            assertFalse(database.replacedOnDisk());
            // Swap a copy in over the file: the open handle now points at an unlinked file.
            Path pulled = tempDir.resolve("pulled.db");
            Files.copy(dbFile, pulled);
            // The move puts a new file at the same path while the open connection still holds the
            // old one, which is now unlinked.
            Files.move(pulled, dbFile, StandardCopyOption.REPLACE_EXISTING);
            assertTrue(database.replacedOnDisk());
        }
    }
}
