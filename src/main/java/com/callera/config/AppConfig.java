/*
 * Holds the app's user settings as public mutable fields whose defaults come from the field
 * initializers; ConfigStore turns it into JSON and back. resetToDefaults and noteLibraryUsed
 * change the settings in place on the same instance.
 */
package com.callera.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {
    public String libraryRoot;
    public List<String> recentLibraries = new ArrayList<>();
    public double windowWidth = 1360;
    public double windowHeight = 880;
    /** UI theme name. */
    public String theme = "dark";
    public boolean skipDuplicatesOnImport = false;
    public boolean linkInNotes = false;
    public boolean skipSessionReview = false;
    public boolean soundsOff = false;
    public boolean uiSoundsOff = false;
    /**
     * Boxed, so a load can leave it null; ConfigStore.patchMissingFields puts 0.7 back in that
     * case.
     */
    public Double soundVolume = 0.7;
    public int countdownSeconds = 0;
    public boolean practiceAlwaysOnTop = false;
    public Map<String, String> shortcuts = new LinkedHashMap<>();

    /** Restores every setting to its default, including the library, window size and recents. */
    public void resetToDefaults() {
        // Copies values from a fresh instance so the field initializers stay the only place
        // defaults are set; recentLibraries and shortcuts are replaced by new empty collections
        // rather than cleared.
        AppConfig d = new AppConfig();
        libraryRoot = d.libraryRoot;
        recentLibraries = d.recentLibraries;
        windowWidth = d.windowWidth;
        windowHeight = d.windowHeight;
        theme = d.theme;
        skipDuplicatesOnImport = d.skipDuplicatesOnImport;
        linkInNotes = d.linkInNotes;
        skipSessionReview = d.skipSessionReview;
        soundsOff = d.soundsOff;
        uiSoundsOff = d.uiSoundsOff;
        soundVolume = d.soundVolume;
        countdownSeconds = d.countdownSeconds;
        practiceAlwaysOnTop = d.practiceAlwaysOnTop;
        shortcuts = d.shortcuts;
    }

    /**
     * Moves path to the front of the recents without duplicating it and keeps at most 8 entries:
     * with [a, b, c], using b gives [b, a, c], and a ninth distinct path drops the last one.
     */
    public void noteLibraryUsed(String path) {
        libraryRoot = path;
        recentLibraries.remove(path);
        recentLibraries.add(0, path);
        while (recentLibraries.size() > 8) recentLibraries.remove(recentLibraries.size() - 1);
    }
}
