/*
 * Checks that ConfigStore.load yields a usable AppConfig in three cases: no file, a file missing
 * newer fields, and a file that cannot be parsed. Each test writes under its own JUnit temporary
 * directory, so no test sees another's file.
 */
package com.callera.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreTest {

    @Test
    void freshConfigDefaultsToDarkTheme(@TempDir Path tempDir) {
        // Nothing exists at this path, so load takes the no-file branch.
        ConfigStore store = new ConfigStore(tempDir.resolve("config.json"));
        AppConfig cfg = store.load();
        Assertions.assertEquals("dark", cfg.theme);
    }

    @Test
    void loadingAnOlderConfigFileMissingNewerFieldsFillsInDefaults(@TempDir Path tempDir) throws IOException {
        Path file = tempDir.resolve("config.json");
        // Only three fields are present. Their values survive, while theme and recentLibraries
        // come from defaults.
        Files.writeString(file, "{\"libraryRoot\":\"/some/library\",\"windowWidth\":1200,\"windowHeight\":800}");
        ConfigStore store = new ConfigStore(file);
        AppConfig cfg = store.load();
        Assertions.assertEquals("/some/library", cfg.libraryRoot);
        Assertions.assertEquals("dark", cfg.theme);
        // Only non-null is asserted, so a default list of any contents passes.
        Assertions.assertNotNull(cfg.recentLibraries);
    }

    @Test
    void aTruncatedConfigFileFallsBackToDefaults(@TempDir Path tempDir) throws IOException {
        Path file = tempDir.resolve("config.json");
        // The text stops mid-value with no closing quote or brace, so parsing fails. The null
        // libraryRoot shows that load discards the partly read value and returns defaults.
        Files.writeString(file, "{\"libraryRoot\":\"/some/lib");
        AppConfig cfg = new ConfigStore(file).load();
        Assertions.assertNull(cfg.libraryRoot);
        Assertions.assertEquals("dark", cfg.theme);
    }
}
