package com.callera;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The running build's version, read from {@code version.properties} on the
 * classpath. When the properties file is absent, the version is blank, or it
 * still holds an unfilled {@code ${...}} placeholder, the version reads "dev".
 */
public final class AppVersion {

    /**
     * Read once when the class loads; edits to the file are not seen until the next launch.
     */
    private static final String VERSION = load();

    private AppVersion() {}

    /** The version to display to the user, with dashes shown as spaces. */
    public static String display() {
        // Example: a version of "1.4.0-beta" displays as "1.4.0 beta".
        return VERSION.replace('-', ' ');
    }

    private static String load() {
        try (InputStream in = AppVersion.class.getResourceAsStream("/version.properties")) {
            if (in == null) return "dev";
            Properties props = new Properties();
            props.load(in);
            // A missing key reads as blank and so also becomes "dev".
            String v = props.getProperty("version", "");
            return v.isBlank() || v.startsWith("${") ? "dev" : v;
        } catch (IOException e) {
            return "dev";
        }
    }
}
