package com.callera.ui.common;

import javafx.animation.AnimationTimer;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

/**
 * Makes a ScrollPane glide. Each vertical wheel delta moves a target
 * position, which the view approaches with a time constant on every
 * animation frame — fast flicks thus add up instead of overwriting. The
 * handler consumes the event, so no native jump runs in parallel.
 * Horizontal scrolling stays untouched.
 */
public final class SmoothScroll {

    /** Decay time constant in seconds: time to ~63 % covered per target step. */
    private static final double TIME_CONSTANT_SECONDS = 0.07;

    private final ScrollPane scroll;
    private final double speed;
    private double target;
    private long lastFrame;
    private boolean gliding;
    /** Guards the value-listener against its own writes — a drag/keyboard stops the glide. */
    private boolean moving;

    /**
     * Runs on every JavaFX pulse while started, so step is paced by the frame rate.
     */
    private final AnimationTimer timer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            step(now);
        }
    };

    private SmoothScroll(ScrollPane scroll, double speed) {
        this.scroll = scroll;
        this.speed = speed;
    }

    /** Takes the scroll pane over; {@code speed} multiplies each wheel delta. */
    public static void install(ScrollPane scroll, double speed) {
        SmoothScroll smooth = new SmoothScroll(scroll, speed);
        Node content = scroll.getContent();
        // The handler sits on the content so it runs before the event bubbles up to the
        // ScrollPane; consuming it there keeps the pane from also jumping natively.
        content.addEventHandler(ScrollEvent.SCROLL, smooth::onScroll);
        // Scrollbar drag or keyboard owns the position → glide stops
        scroll.vvalueProperty().addListener((obs, o, n) -> {
            if (!smooth.moving) {
                smooth.stop();
            }
        });
    }

    /** Scrollable pixel distance: content height minus viewport height. */
    private double range() {
        Node content = scroll.getContent();
        // Clamped at 0, so content shorter than the viewport gives a range of 0, which the callers
        // treat as nothing to scroll.
        return Math.max(0, content.getLayoutBounds().getHeight() - scroll.getViewportBounds().getHeight());
    }

    private void onScroll(ScrollEvent e) {
        if (e.getDeltaY() == 0) {
            return; // horizontal: let it pass
        }
        double range = range();
        if (range <= 0) {
            return;
        }
        if (!gliding) { // converge on actual position, continue afterwards from there
            // vvalue runs from 0 to 1, so multiplying by range gives pixels, e.g. 0.5 × 800 = 400
            // px.
            target = scroll.getVvalue() * range;
            // A lastFrame of 0 tells step this is the first frame, which then assumes 1/120 s.
            lastFrame = 0;
            gliding = true;
            timer.start();
        }
        // Deducting deltas from target → fast flicks overwrite nothing
        target = clamp(target - e.getDeltaY() * speed, range);
        e.consume();
    }

    private void step(long now) {
        double range = range();
        if (range <= 0) { // content shrank below viewport (e.g. layout switch)
            stop();
            return;
        }
        double dt = lastFrame == 0 ? 1.0 / 120.0 : (now - lastFrame) / 1e9;
        lastFrame = now;
        target = clamp(target, range); // content may have shrunk since last tick
        double current = scroll.getVvalue() * range;
        // Exponential approach that does not depend on frame rate. At 60 Hz (dt ≈ 0.0167 s) each
        // frame covers 1 − e^(−0.238) ≈ 21 % of the remaining gap.
        double next = current + (target - current) * (1 - Math.exp(-dt / TIME_CONSTANT_SECONDS));
        if (Math.abs(target - next) < 0.5) { // half a pixel: done
            next = target;
        }
        // Set around the write so the vvalue listener does not take this change for user input.
        moving = true;
        // range is above 0 here, so the division is defined.
        scroll.setVvalue(next / range);
        moving = false;
        if (next == target) {
            stop();
        }
    }

    private void stop() {
        // Idempotent: the vvalue listener calls this on every outside change, even when idle.
        if (!gliding) {
            return;
        }
        gliding = false;
        timer.stop(); // next wheel turn starts from the actual position again
    }

    private static double clamp(double value, double range) {
        return Math.max(0, Math.min(range, value));
    }
}
