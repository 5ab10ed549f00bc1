package com.callera.ui.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Font;

/** Light/dark theme switching. */
public final class Theme {

    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    private static final String BASE_CSS = "/style.css";
    private static final String DARK_CSS = "/style-dark.css";

    /** Inter font faces bundled as resources. */
    private static final String[] FONTS = {
            "/fonts/Inter-Regular.ttf", "/fonts/Inter-Medium.ttf",
            "/fonts/Inter-SemiBold.ttf", "/fonts/Inter-Bold.ttf"
    };

    /**
     * Style class placed on the scene root and on dialog panes when running
     * on Windows, so the stylesheets can adjust text rendering there.
     */
    private static final String WINDOWS_CLASS = "os-windows";
    /**
     * Defaults to "" when os.name is missing, which reads as not Windows.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    /** Whether text runs in sub-pixel (LCD) mode. */
    public static boolean usesLcdText() {
        return WINDOWS;
    }

    private static String current = LIGHT;
    private static boolean fontsLoaded = false;

    private Theme() { }

    private static void loadFonts() {
        if (fontsLoaded) {
            return;
        }
        // Set before the loop, so fonts that fail to load are not tried again.
        fontsLoaded = true;
        for (String path : FONTS) {
            try (InputStream in = Theme.class.getResourceAsStream(path)) {
                if (in != null) {
                    // The size only applies to the Font that is returned; the loaded family is
                    // available to CSS at any size.
                    Font.loadFont(in, 16);
                }
            } catch (IOException ignored) {
                // Without Inter, CSS falls back on the system font.
            }
        }
    }

    /** Sets the sheets on a scene and remembers the theme for later dialogs. */
    public static void apply(Scene scene, String theme) {
        loadFonts();
        current = theme;
        // setAll replaces the whole list, so switching to light also removes the dark sheet.
        scene.getStylesheets().setAll(stylesheets(theme));
        // The contains check keeps repeated apply calls from adding the class twice.
        if (WINDOWS && scene.getRoot() != null
                && !scene.getRoot().getStyleClass().contains(WINDOWS_CLASS)) {
            scene.getRoot().getStyleClass().add(WINDOWS_CLASS);
        }
    }

    /** Styles a dialog with the current theme. */
    public static void style(DialogPane pane) {
        loadFonts();
        pane.getStylesheets().setAll(stylesheets(current));
        if (WINDOWS && !pane.getStyleClass().contains(WINDOWS_CLASS)) {
            pane.getStyleClass().add(WINDOWS_CLASS);
        }
    }

    private static List<String> stylesheets(String theme) {
        List<String> sheets = new ArrayList<>();
        URL base = Theme.class.getResource(BASE_CSS);
        if (base != null) {
            sheets.add(base.toExternalForm());
        }
        // The dark sheet goes after the base sheet so its rules override the base rules.
        if (DARK.equals(theme)) {
            URL dark = Theme.class.getResource(DARK_CSS);
            if (dark != null) {
                sheets.add(dark.toExternalForm());
            }
        }
        return sheets;
    }
}
