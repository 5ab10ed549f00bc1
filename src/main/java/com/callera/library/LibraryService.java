package com.callera.library;

import com.callera.config.LibraryRef;
import com.callera.db.Database;
import com.callera.db.dao.ImageDao;
import com.callera.db.dao.PlaylistDao;
import com.callera.db.dao.PresetDao;
import com.callera.db.dao.SavedViewDao;
import com.callera.db.dao.SettingDao;
import com.callera.db.dao.TagDao;
import com.callera.db.dao.ViewDao;
import com.callera.meta.MetaStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Facade bundling everything open in one library: the database and the metadata store
 * ({@code meta/}) working through it, every DAO, the thumbnail cache, and the import
 * pipeline. Create one per open library and {@link #close()} it on unload.
 */
public class LibraryService implements AutoCloseable {

    private final LibraryRef ref;
    private final Database database;
    private final ImageDao imageDao;
    private final TagDao tagDao;
    private final PlaylistDao playlistDao;
    private final ViewDao viewDao;
    private final PresetDao presetDao;
    private final SettingDao settingDao;
    private final SavedViewDao savedViewDao;

    private final MetaStore metaStore;
    /** What opening the metadata store returned. */
    private final MetaStore.SyncResult openedWith;

    private final ThumbnailCache thumbnailCache;
    private final ImportService importService;
    /**
     * Volatile so that a reader on another thread sees a close made under the lock.
     */
    private volatile boolean closed;

    /**
     * Opens (creating if needed) the library rooted at {@code libraryRootPath}: ensures the
     * folder layout, backs up an old database, opens the database and the metadata store.
     *
     * @throws RuntimeException if the layout cannot be created or the backup fails
     */
    public LibraryService(String libraryRootPath) {
        this.ref = LibraryRef.of(libraryRootPath);
        try {
            ref.ensureLayout();
        } catch (IOException e) {
            throw new RuntimeException("Could not create library layout at " + libraryRootPath, e);
        }
        // Runs before Database is constructed, so the copy holds the file exactly as it was found
        // on disk.
        backUpBeforeMeta(ref);
        this.database = new Database(ref.dbFile());
        try {
            // The metadata store is opened before any DAO reads the database.
            this.metaStore = new MetaStore(database.connection(), ref.metaDir());
            // Stored so callers can inspect the opening sync result later through openedWith().
            this.openedWith = metaStore.open();
            this.imageDao = new ImageDao(database.connection());
            this.tagDao = new TagDao(database.connection());
            this.playlistDao = new PlaylistDao(database.connection());
            this.viewDao = new ViewDao(database.connection());
            this.presetDao = new PresetDao(database.connection());
            this.settingDao = new SettingDao(database.connection());
            this.savedViewDao = new SavedViewDao(database.connection());
            this.thumbnailCache = new ThumbnailCache();
            // Every DAO and the import pipeline share the single connection owned by database.
            this.importService = new ImportService(ref, database.connection(),
                    new HashService(), thumbnailCache);
        } catch (RuntimeException e) {
            // No caller gets this service to close, so the open database is closed here.
            database.close();
            throw e;
        }
    }

    /**
     * Copies an existing database whose schema version is below 8 to the pre-meta backup,
     * unless such a backup already exists. Fresh and already-migrated libraries are left
     * untouched, and if the version cannot be read no backup is made.
     */
    private static void backUpBeforeMeta(LibraryRef ref) {
        // A fresh library has no database file to copy. An existing backup is never overwritten,
        // so only the first qualifying open makes one.
        if (!Files.isRegularFile(ref.dbFile()) || Files.exists(ref.preMetaBackup())) {
            return;
        }
        // A separate short-lived connection, closed by try-with-resources before Database opens
        // the file.
        try (Connection c = DriverManager
                     .getConnection("jdbc:sqlite:" + ref.dbFile().toAbsolutePath());
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
            // An empty result also falls through to the copy.
            if (rs.next() && rs.getInt(1) >= 8) {
                return;
            }
        } catch (SQLException e) {
            return;
        }
        try {
            // Without REPLACE_EXISTING this would fail if the backup existed, which the earlier
            // check rules out.
            Files.copy(ref.dbFile(), ref.preMetaBackup());
        } catch (IOException e) {
            throw new RuntimeException(
                    "Could not back up " + ref.dbFile() + " before updating it", e);
        }
    }

    /** What the metadata store reported when this library was opened. */
    public MetaStore.SyncResult openedWith() {
        return openedWith;
    }

    /** Exports pending edits to {@code meta/} now. A no-op once the library is closed. */
    public synchronized void flushMeta() {
        // After close the flush is skipped, because the database connection is gone.
        if (!closed) {
            metaStore.flush();
        }
    }

    /** Whether {@code meta/} was changed on disk since this store last wrote it. */
    public boolean metaChangedOnDisk() {
        return metaStore.changedOnDisk();
    }

    /** Syncs the metadata store with {@code meta/} now. */
    public MetaStore.SyncResult syncMeta() {
        return metaStore.sync();
    }

    /** Whether the database file was replaced on disk since it was opened. */
    public boolean databaseReplacedOnDisk() {
        return database.replacedOnDisk();
    }

    public LibraryRef ref() {
        return ref;
    }

    public ImageDao images() {
        return imageDao;
    }

    public TagDao tags() {
        return tagDao;
    }

    public PlaylistDao playlists() {
        return playlistDao;
    }

    public ViewDao views() {
        return viewDao;
    }

    public PresetDao presets() {
        return presetDao;
    }

    public SettingDao settings() {
        return settingDao;
    }

    public SavedViewDao savedViews() {
        return savedViewDao;
    }

    public ThumbnailCache thumbnails() {
        return thumbnailCache;
    }

    public ImportService importService() {
        return importService;
    }

    /** The library root directory path. */
    public Path root() {
        return ref.root();
    }

    /**
     * Flushes pending metadata and closes the database. Later calls do nothing; the service
     * must not be used afterward.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set before flushing, so a second close returns immediately even if this flush throws.
        closed = true;
        try {
            metaStore.flush();
        } finally {
            // The database closes even when the flush throws, and the flush exception still
            // propagates.
            database.close();
        }
    }

    /**
     * Deletes a library's on-disk footprint: the database with its WAL/SHM/journal sibling
     * files, the pre-meta backup, and the metadata, images, thumbnail and recycle folders.
     * The root folder itself stays.
     */
    public static void deleteLibraryFiles(LibraryRef ref) throws IOException {
        // The "" suffix is the database file itself. The others are the names SQLite gives its
        // side files next to it.
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            Files.deleteIfExists(ref.dbFile().resolveSibling(ref.dbFile().getFileName() + suffix));
        }
        Files.deleteIfExists(ref.preMetaBackup());
        // Only these folders are removed, and the library root stays in place.
        for (Path dir : new Path[]{ref.metaDir(), ref.imagesDir(), ref.thumbsDir(), ref.recycleDir()}) {
            deleteRecursively(dir);
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted. The first failure stops the rest.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
