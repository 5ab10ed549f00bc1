package com.callera.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The store layout of a library folder. */
public class LibraryRef {
    private final Path root;

    public LibraryRef(Path root) { this.root = root; }
    public static LibraryRef of(String path) { return new LibraryRef(Path.of(path)); }
    public Path root() { return root; }

    // gecko.db-journal and gecko.db-wal entries from older stores are already matched by gecko.db*.
    private static final String GITIGNORE = """
            # Written by Gecko. Everything else in this folder is the library.
            /gecko.db*
            /thumbs/
            /exports/
            *.part
            """;
    /**
     * meta/ files check out with LF line endings on every platform. The database is not listed
     * because .gitignore keeps it out.
     */
    private static final String GITATTRIBUTES = """
            # Written by Gecko.
            /images/** binary
            /recycle/** binary
            /meta/** text eol=lf
            """;

    // Kept for libraries made before per-file metadata; ensureLayout rewrites these exact
    // contents, so anything the user edited stays untouched.
    private static final String PRE_META_GITIGNORE = """
            # Written by Gecko. Everything else in this folder is the library.
            /thumbs/
            /exports/
            /gecko.db-journal
            /gecko.db-wal
            /gecko.db-shm
            *.part
            """;
    private static final String PRE_META_GITATTRIBUTES = """
            # Written by Gecko.
            /gecko.db binary
            /images/** binary
            /recycle/** binary
            """;

    // Kept for libraries created before the rename.
    private static final String LEGACY_GITIGNORE = """
            # Written by Sketcher. Everything else in this folder is the library.
            /thumbs/
            /exports/
            /sketcher.db-journal
            /sketcher.db-wal
            /sketcher.db-shm
            *.part
            """;
    private static final String LEGACY_GITATTRIBUTES = """
            # Written by Sketcher.
            /sketcher.db binary
            /images/** binary
            /recycle/** binary
            """;

    public Path dbFile() { return root.resolve("gecko.db"); }
    public Path imagesDir() { return root.resolve("images"); }
    public Path thumbsDir() { return root.resolve("thumbs"); }
    public Path recycleDir() { return root.resolve("recycle"); }
    public Path exportsDir() { return root.resolve("exports"); }
    public Path metaDir() { return root.resolve("meta"); }

    // The database as it was right before the per-file metadata migration ran.
    public Path preMetaBackup() { return root.resolve("gecko.db.before-meta"); }

    /**
     * Two-level fanout on the first four hash characters: hash "abcdef0123" with ext "png" gives
     * images/ab/cd/abcdef0123.png. A hash shorter than four characters throws.
     */
    public Path imagePath(String hash, String ext) { return fanout(imagesDir(), hash).resolve(hash + "." + ext); }
    public Path thumbPath(String hash) { return fanout(thumbsDir(), hash).resolve(hash + ".jpg"); }
    /**
     * The recycle folder is flat, unlike images and thumbs.
     */
    public Path recyclePath(String hash, String ext) { return recycleDir().resolve(hash + "." + ext); }

    private static Path fanout(Path base, String hash) {
        return base.resolve(hash.substring(0, 2)).resolve(hash.substring(2, 4));
    }

    /**
     * Order matters. Legacy files are renamed and their stock git files replaced before the
     * pre-meta check. Missing files are written before appendIfMissing reads .gitignore. Once
     * files are current, a repeat open adds nothing to them.
     */
    public void ensureLayout() throws IOException {
        Files.createDirectories(root);
        Files.createDirectories(imagesDir());
        Files.createDirectories(thumbsDir());
        Files.createDirectories(recycleDir());
        Files.createDirectories(exportsDir());
        Files.createDirectories(metaDir());
        adoptLegacyFiles();
        dropStaleThumbs();
        // Replaces only a file identical to the stock pre-meta content.
        replaceIfUnchanged(".gitignore", PRE_META_GITIGNORE, GITIGNORE);
        replaceIfUnchanged(".gitattributes", PRE_META_GITATTRIBUTES, GITATTRIBUTES);
        writeIfMissing(".gitignore", GITIGNORE);
        writeIfMissing(".gitattributes", GITATTRIBUTES);
        // An edited file is kept as it is, but the database must stay out of git even then.
        appendIfMissing(".gitignore", "/gecko.db*",
                "# Written by Gecko: the local database, rebuilt from meta/.\n/gecko.db*\n");
    }

    // Libraries first written by Sketcher carry sketcher.db and its side files plus
    // .gitignore/.gitattributes naming them. Rename to the name this version uses, unless
    // a gecko.db already exists.
    private void adoptLegacyFiles() throws IOException {
        // Renames only when gecko.db is absent, so an existing database is never overwritten.
        // sketcher.db-wal becomes gecko.db-wal and so on; absent side files are skipped.
        if (Files.exists(root.resolve("sketcher.db")) && !Files.exists(dbFile())) {
            for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
                Path old = root.resolve("sketcher.db" + suffix);
                if (Files.exists(old)) Files.move(old, root.resolve(dbFile().getFileName() + suffix));
            }
        }
        // Runs whether or not a rename happened, so a stock Sketcher .gitignore is replaced even
        // beside an existing gecko.db.
        replaceIfUnchanged(".gitignore", LEGACY_GITIGNORE, GITIGNORE);
        replaceIfUnchanged(".gitattributes", LEGACY_GITATTRIBUTES, GITATTRIBUTES);
    }

    // Appends a block unless the file already has the given line, without touching
    // anything already in it.
    private void appendIfMissing(String name, String line, String blockText) throws IOException {
        Path file = root.resolve(name);
        String existing = Files.readString(file);
        // Lines are compared after strip, so an indented rule counts. This check keeps repeat
        // opens from appending again.
        if (existing.lines().anyMatch(l -> l.strip().equals(line))) return;
        // Adds a newline when the file lacks a final one: "/thumbs/\n/my-notes.txt" gets "\n"
        // before the block.
        String sep = (existing.isEmpty() || existing.endsWith("\n")) ? "" : "\n";
        Files.writeString(file, existing + sep + blockText);
    }

    // Thumbnails are a cache: anything written before the current thumbnail version
    // gets dropped once, on first open by this version.
    private void dropStaleThumbs() throws IOException {
        Path marker = thumbsDir().resolve(".version");
        // A marker holding THUMBS_VERSION means the cache is current.
        if (Files.isRegularFile(marker)
                && Files.readString(marker).strip().equals(THUMBS_VERSION)) return;
        try (Stream<Path> walk = Files.walk(thumbsDir())) {
            // Reverse order deletes files before their parent folders. The thumbs folder itself
            // stays, while the old .version goes too.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                if (!p.equals(thumbsDir())) Files.deleteIfExists(p);
            }
        }
        // Written only after every deletion succeeded, so a failed clear is retried on the next
        // open.
        Files.writeString(marker, THUMBS_VERSION);
    }

    /**
     * Changing this clears all thumbnails once on the next open.
     */
    private static final String THUMBS_VERSION = "2";

    private void replaceIfUnchanged(String name, String expected, String content) throws IOException {
        Path file = root.resolve(name);
        // Compared exactly, trailing newline included. Any user edit keeps the file as it is.
        if (Files.isRegularFile(file) && Files.readString(file).equals(expected)) {
            Files.writeString(file, content);
        }
    }

    private void writeIfMissing(String name, String content) throws IOException {
        Path file = root.resolve(name);
        // An existing file is never touched here.
        if (!Files.exists(file)) Files.writeString(file, content);
    }
}
