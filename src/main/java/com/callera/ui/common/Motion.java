package com.callera.ui.common;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Shared UI motion helpers:
 *
 * <ul>
 *   <li><b>press feedback</b> — a quick squash on press and a little
 *       overshoot on release;</li>
 *   <li><b>hover lift</b> — a node rises on hover and settles on press;</li>
 *   <li><b>enter animations</b> — fade, rise, zoom and pop effects for
 *       content that appears;</li>
 *   <li><b>reveal</b> for every panel or item that opens and closes —
 *       see {@link #setShown(Node, boolean)}.</li>
 * </ul>
 *
 * The mouse handlers are added with {@code addEventHandler} and do not
 * consume the event, so existing click handling still fires.
 */
public final class Motion {

    /** Decelerating ease used wherever a control eases into place. */
    public static final Interpolator EASE_OUT = Interpolator.SPLINE(0.2, 0.8, 0.2, 1.0);

    /** A gentle settle: mostly a clean deceleration, with a single soft
     *  overshoot right before the motion comes to rest. */
    public static final Interpolator OVERSHOOT = new Interpolator() {
        // Decelerating cubic 1 + C3·u³ + C1·u² with u = t − 1. It gives 0 at t = 0 and 1 at t = 1,
        // peaks at about 1.08 near t = 0.6, then settles back to 1.
        private static final double C1 = 1.5;
        private static final double C3 = C1 + 1.0;

        @Override
        protected double curve(double t) {
            double u = t - 1.0;
            return 1.0 + C3 * u * u * u + C1 * u * u;
        }
    };

    /**
     * Keys into node.getProperties(). Each node holds at most one entry per key, which is how a
     * new effect finds and replaces the previous one.
     */
    private static final String RUNNING_KEY = "motion.running";
    private static final String SHOWN_KEY = "motion.shown";

    private Motion() {
    }

    /**
     * Squash on press, overshoot-spring on release. Each new press or
     * release replaces whatever animation the node is running.
     */
    public static void pressFeedback(Node node) {
        // Both press handlers go through play(), which stops any animation this class is running
        // on the node, whatever property it drives.
        node.addEventHandler(MouseEvent.MOUSE_PRESSED,
                event -> scaleTo(node, 0.95, 70, EASE_OUT));
        node.addEventHandler(MouseEvent.MOUSE_RELEASED,
                event -> scaleTo(node, 1.0, 220, OVERSHOOT));
    }

    /**
     * Lift on hover, settle on press, spring on release. The node lifts
     * {@code lift} pixels when the mouse enters and eases back on exit;
     * a press settles it flat and the release springs back up if the
     * cursor is still over it, otherwise it stays down.
     *
     * <p>Hover animates translate, not scale, so the node's laid-out size
     * stays unchanged.
     */
    public static void hoverLift(Node node, double lift) {
        node.addEventHandler(MouseEvent.MOUSE_ENTERED,
                event -> translateYTo(node, -lift, 130, EASE_OUT));
        node.addEventHandler(MouseEvent.MOUSE_EXITED,
                event -> translateYTo(node, 0, 160, EASE_OUT));
        node.addEventHandler(MouseEvent.MOUSE_PRESSED,
                event -> translateYTo(node, 0, 60, EASE_OUT));
        // Hover is read at release time, so releasing after dragging off the node leaves it flat.
        node.addEventHandler(MouseEvent.MOUSE_RELEASED,
                event -> translateYTo(node, node.isHover() ? -lift : 0, 220, OVERSHOOT));
    }

    /** A quick bounce-pop: scales up to 135% and springs back to 100%. */
    public static void pop(Node node) {
        ScaleTransition up = new ScaleTransition(Duration.millis(90), node);
        up.setToX(1.35);
        up.setToY(1.35);
        up.setInterpolator(EASE_OUT);
        ScaleTransition down = new ScaleTransition(Duration.millis(260), node);
        down.setToX(1.0);
        down.setToY(1.0);
        down.setInterpolator(OVERSHOOT);
        // Each step animates from the node's scale at the moment that step starts, so a pop that
        // interrupts another effect still ends at 1.0.
        play(node, new SequentialTransition(up, down));
    }

    /**
     * An instant swell-and-settle — jumps {@code node} to 118% and lets it
     * spring back to 100% with the overshoot curve.
     */
    public static void pulse(Node node) {
        // The jump is set before play() stops any running scale. The new transition then starts
        // from 1.18.
        node.setScaleX(1.18);
        node.setScaleY(1.18);
        scaleTo(node, 1.0, 320, OVERSHOOT);
    }

    /**
     * Content entering the stage: fades in while rising from {@code riseBy}
     * pixels below (negative comes down from above).
     */
    public static void enter(Node node, double riseBy, double millis) {
        // The start values are set before playing because the transitions have only a to-value and
        // begin from the node's current opacity and translate.
        node.setOpacity(0);
        node.setTranslateY(riseBy);
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(1.0);
        fade.setInterpolator(EASE_OUT);
        TranslateTransition rise = new TranslateTransition(Duration.millis(millis), node);
        rise.setToY(0);
        rise.setInterpolator(EASE_OUT);
        play(node, new ParallelTransition(fade, rise), true);
    }

    /** Shrinks to {@code toScale} while fading out, then runs
     *  {@code onFinished} and resets the node's opacity and scale. */
    public static void zoomOut(Node node, double toScale, double millis, Runnable onFinished) {
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(0.0);
        fade.setInterpolator(EASE_OUT);
        ScaleTransition shrink = new ScaleTransition(Duration.millis(millis), node);
        shrink.setToX(toScale);
        shrink.setToY(toScale);
        shrink.setInterpolator(EASE_OUT);
        ParallelTransition both = new ParallelTransition(fade, shrink);
        // This runs only when the animation reaches its end. If a later effect on the node stops
        // it, onFinished never runs and the node stays faded and shrunk. onFinished must not be
        // null.
        both.setOnFinished(event -> {
            // Runs before the reset, so the caller can hide or remove the node while it is still
            // invisible.
            onFinished.run();
            // Reset so a visible node never reappears faded or shrunken
            // under a future animation's base values.
            node.setOpacity(1.0);
            node.setScaleX(1.0);
            node.setScaleY(1.0);
        });
        play(node, both, true);
    }

    /**
     * Zooms up from {@code fromScale} to full size while fading in.
     */
    public static void zoomIn(Node node, double fromScale, double millis) {
        node.setOpacity(0);
        node.setScaleX(fromScale);
        node.setScaleY(fromScale);
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(1.0);
        fade.setInterpolator(EASE_OUT);
        ScaleTransition grow = new ScaleTransition(Duration.millis(millis), node);
        grow.setToX(1.0);
        grow.setToY(1.0);
        grow.setInterpolator(EASE_OUT);
        play(node, new ParallelTransition(fade, grow), true);
    }

    /**
     * A plain fade in — no scale, no slide, just opacity.
     */
    public static void fadeIn(Node node, double millis) {
        node.setOpacity(0);
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(1.0);
        fade.setInterpolator(EASE_OUT);
        play(node, fade, true);
    }

    // ---- reveal: panels and items that open / close ----

    /**
     * Opens or closes any panel or item through its
     * {@code visible}/{@code managed} pair: a <b>closed</b> node is
     * invisible and takes no layout space; an <b>open</b> node is present
     * and laid out.
     *
     * <p>A {@link Region} shown or hidden <i>on screen</i> animates: its
     * size and opacity ease between closed and open, and inside a
     * {@code VBox}/{@code HBox}/{@code FlowPane} the gap to its neighbours
     * closes or opens along with it. Any reveal or height change still
     * running is finished first. A repeat in the same direction as the last
     * recorded call is ignored; without a record, the current flags decide
     * whether anything changes.
     */
    public static void setShown(Node node, boolean show) {
        Object recorded = node.getProperties().get(SHOWN_KEY);
        // A recorded flag wins over the live flags. Without a record, the node counts as shown
        // only when it is both visible and managed.
        boolean wasShown = recorded instanceof Boolean b ? b : node.isVisible() && node.isManaged();
        // Recorded before the early return, so every call leaves the latest request in place.
        node.getProperties().put(SHOWN_KEY, show);
        // The first call on a node has no record and is never skipped here. It falls through, and
        // at most sets the flags.
        if (recorded != null && wasShown == show) {
            return;
        }
        // A running reveal is landed on its own end state before the new one measures the region.
        if (node.getProperties().get(REVEAL_KEY) instanceof Reveal running) {
            running.finishNow();
        }
        if (node.getProperties().get(HEIGHT_KEY) instanceof HeightChange easing) {
            easing.finishNow();
        }
        // Only a Region in a showing window with a laid-out parent animates. Anything else snaps.
        if (node instanceof Region region && onScreen(node)
                && wasShown != show) {
            new Reveal(region, show).play();
        } else {
            node.setVisible(show);
            node.setManaged(show);
        }
    }

    /**
     * Runs {@code change}, then eases the region's min/pref/max height from
     * its old height to its new preferred height instead of snapping.
     *
     * <p>Animates only when the region is on screen, visible, managed, has
     * a height and is not mid-reveal; otherwise {@code change} simply runs.
     */
    public static void animateHeightChange(Region region, Runnable change) {
        // Finishing restores the region's own sizes, but getHeight() still reports the
        // mid-animation height. A new change therefore eases on from where the last one was.
        Object running = region.getProperties().get(HEIGHT_KEY);
        if (running instanceof HeightChange easing) {
            // Restore the region's own sizes before measuring again.
            easing.finishNow();
        }
        // Decided before the change runs, so visibility flips done by the change itself do not
        // matter.
        boolean animate = onScreen(region) && region.isVisible() && region.isManaged()
                && region.getHeight() > 0 && !(region.getProperties().get(REVEAL_KEY) instanceof Reveal);
        double from = region.getHeight();
        change.run();
        if (!animate) {
            return;
        }
        double width = region.getWidth();
        // Measured at the current width without waiting for a layout pass.
        double to = region.prefHeight(width);
        // Sub-pixel changes snap. For example, 120.4 → 121.2 differs by 0.8 and is not animated.
        if (Math.abs(to - from) < 1) {
            return;
        }
        new HeightChange(region, from, to).play();
    }

    /** Animates min/pref/max height from the pre-change height to whatever
     *  {@link #animateHeightChange} just laid out, clipped to the region's
     *  live bounds — the vertical twin of {@link Reveal}. */
    private static final class HeightChange {
        private final Region region;
        private final double minH;
        private final double prefH;
        private final double maxH;
        private final Node clip;
        private final Timeline timeline;

        HeightChange(Region region, double from, double to) {
            this.region = region;
            // Saved before pinning so finishNow can hand layout back to the region's own sizes.
            this.minH = region.getMinHeight();
            this.prefH = region.getPrefHeight();
            this.maxH = region.getMaxHeight();
            this.clip = region.getClip();

            // Clip to the live bounds so content taller than the pinned height cannot spill onto
            // neighbours.
            Rectangle mask = new Rectangle();
            mask.widthProperty().bind(region.widthProperty());
            mask.heightProperty().bind(region.heightProperty());
            region.setClip(mask);

            DoubleProperty height = new SimpleDoubleProperty(from);
            height.addListener((o, ov, nv) -> pin(nv.doubleValue()));
            // Pinned at once, so the layout pass after the change cannot snap to the new height
            // before the first frame.
            pin(from);
            this.timeline = new Timeline(new KeyFrame(REVEAL,
                    new KeyValue(height, to, EASE_OUT)));
            timeline.setOnFinished(event -> finishNow());
            region.getProperties().put(HEIGHT_KEY, this);
        }

        void play() {
            timeline.play();
        }

        private void pin(double h) {
            region.setMinHeight(h);
            region.setPrefHeight(h);
            region.setMaxHeight(h);
        }

        void finishNow() {
            timeline.stop();
            // The two-argument remove only clears the entry if this instance is still the
            // registered one.
            region.getProperties().remove(HEIGHT_KEY, this);
            region.setMinHeight(minH);
            region.setPrefHeight(prefH);
            region.setMaxHeight(maxH);
            region.setClip(clip);
        }
    }

    private static final String REVEAL_KEY = "motion.reveal";
    private static final Duration REVEAL = Duration.millis(220);

    /**
     * One reveal or hide in flight. The region is made visible and managed
     * for the duration, and a single progress property drives its size
     * (width inside a horizontal container, height otherwise) and its
     * opacity between closed and open.
     *
     * <p>Inside a {@code VBox}/{@code HBox}/{@code FlowPane} the container's
     * spacing is pulled in through the region's margin as it shrinks, so the
     * neighbouring items close up smoothly. When it ends, the original sizes,
     * clip, margin and opacity are restored and the final flags are set.
     */
    private static final class Reveal {
        private final Region region;
        private final boolean show;
        private final boolean horizontal;
        private final double spacing;
        private final double minW;
        private final double prefW;
        private final double maxW;
        private final double minH;
        private final double prefH;
        private final double maxH;
        private final Node clip;
        private final Insets margin;
        private final Timeline timeline;

        private final DoubleProperty progress = new SimpleDoubleProperty();

        Reveal(Region region, boolean show) {
            this.region = region;
            this.show = show;
            Node parent = region.getParent();
            // && binds tighter than ||: an HBox, or a FlowPane laid out horizontally.
            this.horizontal = parent instanceof HBox
                    || parent instanceof FlowPane fp
                        && fp.getOrientation() == Orientation.HORIZONTAL;
            // Any other parent gives 0 spacing, so no gap is pulled.
            this.spacing = parent instanceof VBox v ? v.getSpacing()
                    : parent instanceof HBox h ? h.getSpacing()
                    : parent instanceof FlowPane f ? (horizontal ? f.getHgap() : f.getVgap()) : 0;
            this.minW = region.getMinWidth();
            this.prefW = region.getPrefWidth();
            this.maxW = region.getMaxWidth();
            this.minH = region.getMinHeight();
            this.prefH = region.getPrefHeight();
            this.maxH = region.getMaxHeight();
            this.clip = region.getClip();
            this.margin = margin(region);

            // The region takes part in layout for the whole run, the hide included. The final
            // flags are set in finishNow.
            region.setManaged(true);
            region.setVisible(true);
            // Showing measures the preferred size, with height taken at the parent's content
            // width. Hiding starts from the size currently on screen.
            double full = show
                    ? (horizontal ? region.prefWidth(-1) : region.prefHeight(contentWidth(parent)))
                    : (horizontal ? region.getWidth() : region.getHeight());

            // Clip to the live bounds: an overflowing child cannot spill
            // over its neighbours while it is compressed.
            Rectangle mask = new Rectangle();
            mask.widthProperty().bind(region.widthProperty());
            mask.heightProperty().bind(region.heightProperty());
            region.setClip(mask);

            progress.addListener((o, ov, p) -> apply(full, p.doubleValue()));
            // Hiding starts at 1 and showing at 0.
            progress.set(show ? 0 : 1);
            // Applied explicitly because set(0) on a fresh property changes nothing, so the
            // listener would not fire for a show.
            apply(full, progress.get());

            this.timeline = new Timeline(new KeyFrame(REVEAL,
                    new KeyValue(progress, show ? 1 : 0, EASE_OUT)));
            timeline.setOnFinished(event -> finishNow());
            region.getProperties().put(REVEAL_KEY, this);
        }

        void play() {
            timeline.play();
        }

        private void apply(double full, double p) {
            // For example, full = 200 and p = 0.25 pin the region at 50.
            double size = full * p;
            if (horizontal) {
                region.setMinWidth(size);
                region.setPrefWidth(size);
                region.setMaxWidth(size);
            } else {
                region.setMinHeight(size);
                region.setPrefHeight(size);
                region.setMaxHeight(size);
            }
            region.setOpacity(p);
            // Pull the following siblings in behind the shrinking region so
            // the gap closes smoothly instead of jumping at the end.
            double pull = -spacing * (1 - p);
            // A missing margin counts as zero insets.
            final Insets base = margin == null ? Insets.EMPTY : margin;
            setMargin(region, horizontal
                    ? new Insets(base.getTop(), base.getRight() + pull, base.getBottom(), base.getLeft())
                    : new Insets(base.getTop(), base.getRight(), base.getBottom() + pull, base.getLeft()));
        }

        /** Lands on the settled state immediately — original sizes, margin
         *  and clip restored, end flags set. */
        void finishNow() {
            timeline.stop();
            region.getProperties().remove(REVEAL_KEY);
            region.setMinWidth(minW);
            region.setPrefWidth(prefW);
            region.setMaxWidth(maxW);
            region.setMinHeight(minH);
            region.setPrefHeight(prefH);
            region.setMaxHeight(maxH);
            region.setClip(clip);
            // Opacity lands at 1 in both directions. A hidden region is kept off screen by its
            // flags.
            region.setOpacity(1);
            // A null margin is passed back as it was saved.
            setMargin(region, margin);
            // The flags are set last, after the sizes and margin are restored, so the settled
            // layout uses the region's own constraints.
            region.setVisible(show);
            region.setManaged(show);
        }

        /** The parent's width inside its insets, or {@code -1} when the
         *  parent is not a {@link Region}. */
        private static double contentWidth(Node parent) {
            // With −1 as the width, prefHeight is measured with no width constraint.
            if (parent instanceof Region p) {
                // Snapped insets: the measurement must match what the pane
                // allocates, or the settled state ends up a pixel off.
                return Math.max(0, p.getWidth()
                        - p.snappedLeftInset() - p.snappedRightInset());
            }
            return -1;
        }

        /**
         * Only VBox, HBox and FlowPane margins are read. Any other parent gives null.
         */
        private static Insets margin(Node node) {
            Node parent = node.getParent();
            if (parent instanceof VBox) {
                return VBox.getMargin(node);
            }
            if (parent instanceof HBox) {
                return HBox.getMargin(node);
            }
            if (parent instanceof FlowPane) {
                return FlowPane.getMargin(node);
            }
            return null;
        }

        private static void setMargin(Node node, Insets insets) {
            Node parent = node.getParent();
            if (parent instanceof VBox) {
                VBox.setMargin(node, insets);
            } else if (parent instanceof HBox) {
                HBox.setMargin(node, insets);
            } else if (parent instanceof FlowPane) {
                FlowPane.setMargin(node, insets);
            }
        }
    }

    private static final String HEIGHT_KEY = "motion.height";

    /**
     * Only animate what the user can actually see: the node must be in a
     * showing window, every ancestor must be visible, and its parent must be
     * a {@link Region} with a laid-out width.
     */
    private static boolean onScreen(Node node) {
        // The window must exist and be showing.
        if (node.getScene() == null || node.getScene().getWindow() == null
                || !node.getScene().getWindow().isShowing()) {
            return false;
        }
        for (Node n = node.getParent(); n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        // A positive parent width means the parent has been laid out, which Reveal needs to
        // measure against.
        return node.getParent() instanceof Region p && p.getWidth() > 0;
    }

    private static void scaleTo(Node node, double scale, double millis, Interpolator interpolator) {
        scaleTo(node, scale, millis, interpolator, false);
    }

    private static void scaleTo(Node node, double scale, double millis,
                                Interpolator interpolator, boolean cache) {
        ScaleTransition t = new ScaleTransition(Duration.millis(millis), node);
        t.setToX(scale);
        t.setToY(scale);
        t.setInterpolator(interpolator);
        play(node, t, cache);
    }

    private static void translateYTo(Node node, double y, double millis,
                                     Interpolator interpolator) {
        TranslateTransition t = new TranslateTransition(Duration.millis(millis), node);
        t.setToY(y);
        t.setInterpolator(interpolator);
        play(node, t);
    }

    /** Replaces whatever this node is animating right now — presses and
     *  enter animations must not fight each other mid-flight. */
    private static void play(Node node, Animation animation) {
        play(node, animation, false);
    }

    /**
     * @param cache caches the node as a bitmap with the speed hint while
     *        the animation runs, restoring its own cache settings when the
     *        animation stops.
     */
    private static void play(Node node, Animation animation, boolean cache) {
        // Registered before the old animation is stopped. Its STOPPED event then sees a different
        // running animation and leaves the cache state alone.
        Object previous = node.getProperties().put(RUNNING_KEY, animation);
        if (previous instanceof Animation previousEffect) {
            // An effect of another kind drives other properties, which stopping would leave
            // halfway (a fade half done), so it is finished at once; one of the same kind hands
            // over from where it stands.
            if (previousEffect.getClass() != animation.getClass()) {
                previousEffect.jumpTo("end");
            }
            previousEffect.stop();
        }
        if (cache) {
            // Only the first cached play saves the node's own settings, so
            // a nested one never records the temporary speed hint; they are
            // restored when the current animation stops.
            if (!(node.getProperties().get(CACHE_KEY) instanceof CacheState)) {
                node.getProperties().put(CACHE_KEY,
                        new CacheState(node.isCache(), node.getCacheHint()));
                node.setCache(true);
                node.setCacheHint(CacheHint.SPEED);
            }
            // Only the animation still registered as running restores the cache when it stops.
            animation.statusProperty().addListener((observable, was, status) -> {
                if (status == Animation.Status.STOPPED
                        && node.getProperties().get(RUNNING_KEY) == animation) {
                    restoreCache(node);
                }
            });
        } else {
            // An uncached animation restores any cache settings left by an
            // earlier cached one.
            restoreCache(node);
        }
        animation.play();
    }

    private static void restoreCache(Node node) {
        // Removing the entry ensures the saved settings are applied at most once.
        if (node.getProperties().remove(CACHE_KEY) instanceof CacheState state) {
            node.setCache(state.cache());
            node.setCacheHint(state.hint());
        }
    }

    private static final String CACHE_KEY = "motion.cache";

    private record CacheState(boolean cache, CacheHint hint) {
    }
}
