package com.callera.meta;

import java.nio.file.Path;

/**
 * Where each kind of library record lives inside the <code>meta/</code>
 * folder, and how a path maps back to what it describes.
 * <p>
 * Image files shard by the first two letters of the key.
 * <p>
 * Kinds use singular words (<code>image</code>, <code>tag</code>...) rather
 * than the database's table names.
 */
public final class MetaFiles {

    /** The meta/ kind names. */
    public static final String IMAGE = "image", TAG = "tag",
            PLAYLIST = "playlist", VIEW = "view", PRESET = "preset",
            SETTINGS = "settings";

    private MetaFiles() {
    }

    /**
     * The path (relative to <code>meta/</code>) where a record lives.
     *
     * @param key The image hash or uid for most kinds; settings has a single
     *            file and ignores it.
     */
    public static String path(String kind, String key) {
        return switch (kind) {
            // A key shorter than two characters throws here. Example: key "ab12cd" maps to
            // "images/ab/ab12cd.json".
            case IMAGE -> "images/" + key.substring(0, 2) + "/" + key + ".json";
            case TAG -> "tags/" + key + ".json";
            case PLAYLIST -> "playlists/" + key + ".json";
            case VIEW -> "views/" + key + ".json";
            case PRESET -> "presets/" + key + ".json";
            case SETTINGS -> "settings.json";
            default -> throw new IllegalArgumentException("Unknown meta kind: " + kind);
        };
    }

    /** The kind and key a meta file path describes, or null if it isn't one. */
    public static Entry parse(String path) {
        if (path.equals("settings.json")) {
            return new Entry(SETTINGS, "");
        }
        if (!path.endsWith(".json")) {
            return null;
        }
        // Example: "images/ab/ab12cd.json" splits into ["images", "ab", "ab12cd"].
        var parts = path.substring(0, path.length() - ".json".length()).split("/");
        // The shard folder must be the key's first two characters, so an image file sitting in
        // the wrong shard is not treated as a meta file.
        if (parts.length == 3 && parts[0].equals("images") && isKey(parts[2])
                && parts[1].equals(parts[2].substring(0, 2))) {
            return new Entry(IMAGE, parts[2]);
        }
        if (parts.length == 2 && isKey(parts[1])) {
            var kind = switch (parts[0]) {
                case "tags" -> TAG;
                case "playlists" -> PLAYLIST;
                case "views" -> VIEW;
                case "presets" -> PRESET;
                default -> null;
            };
            if (kind != null) {
                return new Entry(kind, parts[1]);
            }
        }
        return null;
    }

    /**
     * Keys are lowercase hex of at least two characters; uppercase or other names make a path
     * unrecognised.
     */
    private static boolean isKey(String s) {
        return s.length() >= 2 && s.chars().allMatch(c ->
                (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'));
    }

    /** The slash-separated path of a file relative to the meta/ folder. */
    public static String relative(Path metaDir, Path file) {
        // Backslash separators are turned into slashes so paths match what parse and meta_file
        // expect.
        return metaDir.relativize(file).toString().replace('\\', '/');
    }

    /** The kind and key a path describes. */
    public record Entry(String kind, String key) {
    }
}
