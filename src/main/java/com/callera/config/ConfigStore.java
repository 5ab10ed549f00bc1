/*
 * Saves and loads AppConfig as pretty-printed UTF-8 JSON in a config folder chosen per operating
 * system. The no-argument constructor points at geckosketch/config.json and, if that file is
 * absent, first copies a sketcher/config.json there. load gives a fresh AppConfig when the file is
 * missing, empty, unreadable or malformed, and fills null reference fields from defaults. save
 * creates the folder, overwrites the file and turns an I/O failure into an unchecked exception.
 */
package com.callera.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path configFile;

    public ConfigStore() {
        this(configDir("geckosketch").resolve("config.json"));
        // Runs after the path is set, so load() reads the copied file; the Path constructor skips
        // this step.
        adoptLegacyConfig(configDir("sketcher").resolve("config.json"));
    }

    public ConfigStore(Path configFile) {
        this.configFile = configFile;
    }

    // Picks up a config saved under the previous app name when there is no current one yet.
    private void adoptLegacyConfig(Path legacy) {
        // An existing current config always wins, so the copy happens at most once.
        if (Files.exists(configFile) || !Files.isRegularFile(legacy)) return;
        try {
            Files.createDirectories(configFile.getParent());
            Files.copy(legacy, configFile);
        } catch (IOException e) {
            // No config to read below; the app starts with defaults.
        }
    }

    private static Path configDir(String appName) {
        // Lowercased so that, for example, "Windows 11" matches "win" and "Mac OS X" matches
        // "mac"; any other value takes the XDG branch.
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            Path base = appData != null ? Path.of(appData) : Path.of(home, "AppData", "Roaming");
            return base.resolve(appName);
        } else if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", appName);
        } else {
            String xdg = System.getenv("XDG_CONFIG_HOME");
            Path base = xdg != null ? Path.of(xdg) : Path.of(home, ".config");
            return base.resolve(appName);
        }
    }

    public AppConfig load() {
        if (!Files.isRegularFile(configFile)) return new AppConfig();
        try (Reader r = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            AppConfig cfg = GSON.fromJson(r, AppConfig.class);
            // Gson gives null for an empty file, which also ends in defaults.
            return cfg != null ? patchMissingFields(cfg) : new AppConfig();
        } catch (IOException | JsonParseException e) {
            // A truncated or malformed file, say from an interrupted save, also gives defaults.
            return new AppConfig();
        }
    }

    /**
     * Only these four reference fields are filled from defaults when the JSON gave them as null;
     * primitives keep what Gson set, and libraryRoot may stay null.
     */
    private static AppConfig patchMissingFields(AppConfig cfg) {
        AppConfig d = new AppConfig();
        if (cfg.theme == null) cfg.theme = d.theme;
        if (cfg.recentLibraries == null) cfg.recentLibraries = d.recentLibraries;
        if (cfg.soundVolume == null) cfg.soundVolume = d.soundVolume;
        if (cfg.shortcuts == null) cfg.shortcuts = d.shortcuts;
        return cfg;
    }

    public void save(AppConfig cfg) {
        try {
            Files.createDirectories(configFile.getParent());
            try (Writer w = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(cfg, w);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config", e);
        }
    }
}
