package com.callera.ui.components;

import com.callera.ui.common.Motion;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * A sliding-selection highlight. The indicator is a single unmanaged
 * {@link Region} wearing the caller's style class, eased between targets with
 * the shared overshoot; in-place layout changes snap rather than animate.
 *
 * <p>Callers drive it with {@link #moveTo} and call {@link #layout} from their
 * own layout pass.
 */
public final class SlidingHighlight {

    private static final Duration SLIDE = Duration.millis(260);

    private final Region region = new Region();
    private final DoubleProperty x = new SimpleDoubleProperty();
    private final DoubleProperty y = new SimpleDoubleProperty();
    private final DoubleProperty width = new SimpleDoubleProperty();
    private final DoubleProperty height = new SimpleDoubleProperty();

    private Region target;
    private Timeline slide;
    private boolean placed;

    /** @param owner      the pane the indicator lays over (added at the back)
     *  @param styleClass the highlight's CSS class */
    public SlidingHighlight(Pane owner, String styleClass) {
        region.getStyleClass().add(styleClass);
        // Unmanaged, so the owner's layout neither sizes nor positions it; the property listeners
        // do.
        region.setManaged(false);
        region.setMouseTransparent(true);
        region.setVisible(false);
        // Index 0 draws it behind every other child of the owner.
        owner.getChildren().add(0, region);
        // Any property change repositions the region, so each animation frame moves it.
        Runnable apply = () -> region.resizeRelocate(
                x.get(), y.get(), width.get(), height.get());
        x.addListener((o, a, b) -> apply.run());
        y.addListener((o, a, b) -> apply.run());
        width.addListener((o, a, b) -> apply.run());
        height.addListener((o, a, b) -> apply.run());
    }

    /** Slides (or places) the indicator on {@code newTarget}; null hides it. */
    public void moveTo(Region newTarget) {
        // It glides only between two targets once placed, shown and in a scene; the first show or
        // a re-show snaps instead.
        boolean glide = placed && target != null && newTarget != null
                && newTarget != target && region.getScene() != null
                && region.isVisible();
        target = newTarget;
        if (newTarget == null) {
            region.setVisible(false);
            return;
        }
        if (!glide) {
            snap();
            return;
        }
        // The new slide starts from wherever a stopped slide left the properties.
        if (slide != null) slide.stop();
        slide = new Timeline(new KeyFrame(SLIDE,
                new KeyValue(x, newTarget.getLayoutX(), Motion.OVERSHOOT),
                new KeyValue(y, newTarget.getLayoutY(), Motion.OVERSHOOT),
                new KeyValue(width, newTarget.getWidth(), Motion.EASE_OUT),
                new KeyValue(height, newTarget.getHeight(), Motion.EASE_OUT)));
        slide.setOnFinished(e -> {
            slide = null;
            snap(); // settle on the live layout if it moved mid-flight
        });
        slide.play();
    }

    /** Called from the owner's layout pass: snaps to the target unless a slide is in flight. */
    public void layout() {
        // Skipping the snap mid-slide keeps a layout pass from cutting the animation short.
        if (slide == null) snap();
    }

    private void snap() {
        // A target not yet laid out has zero width; placed stays false, so the next layout pass
        // snaps again.
        if (target == null || target.getWidth() <= 0) return;
        x.set(target.getLayoutX());
        y.set(target.getLayoutY());
        width.set(target.getWidth());
        height.set(target.getHeight());
        region.setVisible(true);
        placed = true;
    }
}
