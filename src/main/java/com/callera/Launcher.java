package com.callera;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javafx.application.Application;

/**
 * Launches the GUI, matching JavaFX's animation pulse to the display refresh
 * rate so animations run smoothly on high-refresh monitors. The pulse is set
 * through the {@code javafx.animation.pulse} system property before
 * {@code launch()}.
 */
public class Launcher {

    private static final String PULSE_PROP = "javafx.animation.pulse";

    public static void main(String[] args) {
        // This must come before launch(), because the pulse property is read when JavaFX starts.
        matchPulseToDisplay();
        Application.launch(GeckoApp.class, args);
    }

    /**
     * Matches the pulse to the highest refresh rate among the screens, but never
     * above 240, and only when that rate is above 60. Defers to an explicit
     * {@code -Djavafx.animation.pulse}, leaves macOS alone, and skips headless
     * environments.
     */
    private static void matchPulseToDisplay() {
        if (System.getProperty(PULSE_PROP) != null) {
            return; // the user chose a rate explicitly
        }
        if (System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
            return; // macOS keeps the default pulse
        }
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }
            int best = 0;
            for (GraphicsDevice dev : GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getScreenDevices()) {
                // A mode of unknown rate reports 0, which the max ignores.
                int rate = dev.getDisplayMode().getRefreshRate();
                best = Math.max(best, rate);
            }
            if (best > 60) {
                // Example: screens at 144 Hz and 60 Hz give a pulse of 144. A 360 Hz screen is
                // capped at 240. Screens of only 60 Hz leave the property unset.
                System.setProperty(PULSE_PROP, String.valueOf(Math.min(best, 240)));
            }
        } catch (Throwable ignored) {
            // Any failure here leaves the default pulse in place.
        }
    }
}
