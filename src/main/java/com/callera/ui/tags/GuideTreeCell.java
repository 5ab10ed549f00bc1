package com.callera.ui.tags;

import com.callera.ui.common.Motion;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * A {@link TreeCell} drawn with continuous vertical <b>indent guide lines</b> (like an
 * IDE file tree): every ancestor level gets its own column, so the tree reads as a
 * stepped structure. A node's own column carries an elbow joining the vertical of
 * its level with an arm reaching toward the row's content; an ancestor's column
 * shows a vertical only while that ancestor's branch has further siblings below.
 *
 * <p>A subclass defines {@link #content(Object)} (the nodes placed after the tree
 * graphic); {@link #install} prepares the tree view. Rows use a fixed height so the
 * guide lines are continuous.
 */
public abstract class GuideTreeCell<T> extends TreeCell<T> {

    /** Every row is this tall (set via {@link #install}); guide lines rely on it. */
    public static final double ROW_HEIGHT = 40;

    /** Horizontal distance between successive guide levels. */
    private static final double INDENT = 26;

    /** Watches this cell's bound TreeItem, so an expand/collapse that doesn't
     *  recreate the cell still redraws the connector and turns the chevron. */
    private final ChangeListener<Boolean> expandedListener =
            (obs, was, now) -> {
                // The flag must be set before the rebuild, which consumes it.
                animateChevron = true;
                refreshGraphic();
            };
    /** The item whose expansion the listener currently watches (cells are recycled). */
    private TreeItem<T> watched;

    /** One-shot flag set when the expansion changed, so the next graphic rebuild
     * turns the chevron from its previous angle instead of snapping to the new one. */
    private boolean animateChevron;
    /** Set by the click itself (the chevron physically turns on press), so the
     * next refresh keeps that angle instead of animating it again. */
    private boolean chevronTurned;

    /**
     * Prepares {@code treeView} for guide cells: adds the {@code tag-tree} style
     * class and sets the fixed {@link #ROW_HEIGHT}.
     */
    public static void install(TreeView<?> treeView) {
        treeView.getStyleClass().add("tag-tree");
        // The fixed height is what makes each row's 0–40 verticals join into continuous lines.
        treeView.setFixedCellSize(ROW_HEIGHT);
    }

    protected abstract List<Node> content(T item);

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are recycled. Without this removal, the previous item's expansion would keep
        // redrawing this cell.
        if (watched != null) {
            watched.expandedProperty().removeListener(expandedListener);
        }
        watched = null;
        setText(null);
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        watched = getTreeItem();
        if (watched != null) {
            watched.expandedProperty().addListener(expandedListener);
        }
        refreshGraphic();
    }

    @Override
    protected void layoutChildren() {
        // Runs after the skin's layout so this placement overrides the skin's own.
        super.layoutChildren();
        // The default disclosure triangle is never used (the chevron is part of the
        // graphic), and the graphic is placed at the left inset rather than past the
        // skin's branch indent.
        Node g = getGraphic();
        if (g != null) {
            g.relocate(snappedLeftInset(), g.getLayoutY());
            if (getDisclosureNode() != null) {
                getDisclosureNode().setVisible(false);
            }
        }
    }

    /** Rebuilds the graphic from the item's current state (depth, siblings, expansion,
     *  leaf status); this is also how expansion changes are redrawn. */
    protected void refreshGraphic() {
        TreeItem<T> item = getTreeItem();
        T data = getItem();
        if (item == null || data == null || getTreeView() == null) {
            return;
        }
        // Tree levels count the root as 0. With the root hidden, a root's child has level 1 and
        // depth 0, so top-level rows get no guide columns.
        int depth = getTreeView().getTreeItemLevel(item)
                - (getTreeView().isShowRoot() ? 0 : 1);

        // Ancestor chain (first is the root's child; `item` is included last),
        // so each guide column can ask one thing: does this node's branch continue?
        List<TreeItem<T>> chain = new ArrayList<>();
        for (TreeItem<T> n = item; n != null && n.getParent() != null; n = n.getParent()) {
            chain.add(0, n);
        }

        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);
        // Half-pixel centres keep 1px guide lines crisp instead of blurred across two pixels: cx =
        // floor(26 / 2) + 0.5 = 13.5 and cy = floor(40 / 2) + 0.5 = 20.5.
        double cx = Math.floor(INDENT / 2) + 0.5;
        double cy = Math.floor(ROW_HEIGHT / 2) + 0.5;
        for (int d = 0; d < depth; d++) {
            Pane slot = guideColumn();
            boolean mine = (d == depth - 1);
            // The last depth entries of the chain get columns, so the node's own column asks about
            // the item itself. With the root hidden, the top-level entry never gets a column.
            boolean open = chain.get(chain.size() - depth + d).nextSibling() != null;
            if (!mine) {
                // Ancestor level: its vertical runs through only when its branch has
                // more siblings below.
                if (open) {
                    slot.getChildren().add(guide(cx, 0, cx, ROW_HEIGHT));
                }
            } else {
                if (open) {
                    // Not the branch's last child: straight run to the row's bottom.
                    slot.getChildren().add(guide(cx, 0, cx, ROW_HEIGHT));
                } else {
                    slot.getChildren().add(guide(cx, 0, cx, cy));
                }
                // Arm out to the row's content (the chevron just after for parents).
                slot.getChildren().add(guide(cx, cy, INDENT, cy));
            }
            row.getChildren().add(slot);
        }
        Pane hook = guideColumn();
        if (!item.getChildren().isEmpty()) {
            // Parent: a chevron at the node's own column.
            SVGPath chevron = new SVGPath();
            chevron.setContent("M0 0 L5 5 L0 10");
            chevron.getStyleClass().add("tree-chevron");
            // Collapsed points right, expanded points down. After an expansion change
            // the chevron turns from its previous angle; after a click-turn it keeps
            // the angle it already has.
            double angle = item.isExpanded() ? 90 : 0;
            // The click-turn flag wins over the animate flag. A press-collapse also fires the
            // expansion listener, and the chevron must not turn a second time.
            if (chevronTurned) {
                chevron.setRotate(angle);
            } else if (animateChevron) {
                // Starts from the opposite angle. For an expand, it turns from 0 to 90.
                chevron.setRotate(90 - angle);
                RotateTransition turn = new RotateTransition(Duration.millis(200), chevron);
                turn.setToAngle(angle);
                // Overshoots slightly and settles.
                turn.setInterpolator(
                        Motion.OVERSHOOT);
                turn.play();
            } else {
                chevron.setRotate(angle);
            }
            StackPane hit = new StackPane(chevron);
            hit.getStyleClass().add("tree-chevron-hit");
            hit.setPrefSize(INDENT, ROW_HEIGHT);

            // Toggles on press and consumes the event, so the row itself doesn't
            // handle the click.
            hit.setOnMousePressed(e -> {
                // While another collapse runs, toggleAnimated ignores the press, so the chevron
                // stays as it is too.
                if (item.isExpanded() && !getTreeView().getProperties().containsKey(TOGGLING_KEY)) {
                    // Turn back to closed right away; the rebuild keeps this angle
                    // (the flag) while the descendants collapse.
                    RotateTransition turn = new RotateTransition(Duration.millis(200), chevron);
                    turn.setToAngle(0);
                    turn.setInterpolator(
                            Motion.OVERSHOOT);
                    turn.play();
                    // Set only for collapses; an expand turns the chevron through the listener's
                    // animated rebuild.
                    chevronTurned = true;
                }
                toggleAnimated(getTreeView(), item);
                // Consuming the press keeps the row from also handling it.
                e.consume();
            });

            if (depth > 0) {
                // Stops 8 px short of the centre so the arm does not run into the chevron.
                hook.getChildren().add(guide(0, cy, cx - 8, cy));
            }
            if (item.isExpanded()) {
                // An expanded parent starts the guide for its children below the
                // chevron.
                hook.getChildren().add(guide(cx, cy + 8, cx, ROW_HEIGHT));
            }
            hook.getChildren().add(hit);
        } else {
            // Leaf: a dot instead of a chevron, with an arm from the guide.
            if (depth > 0) {
                // Stops 4 px short of the centre, so a 1 px gap remains before the radius-3 dot.
                hook.getChildren().add(guide(0, cy, cx - 4, cy));
            }
            Circle dot = new Circle(cx, cy, 3);
            dot.getStyleClass().add("tree-leaf-dot");
            hook.getChildren().add(dot);
        }
        row.getChildren().add(hook);

        // The subclass content always follows the chevron or dot column.
        row.getChildren().addAll(content(data));
        setGraphic(row);
        // The one-shot flags are spent once applied; a later rebuild must render
        // the expanded state from the model.
        animateChevron = false;
        chevronTurned = false;
    }

    // ---- animated expand / collapse ----------------------------------------------

    private static final String TOGGLING_KEY = "guideTree.toggling";
    private static final double STAGGER_MS = 18;

    /**
     * Toggles {@code item}'s expansion with animation: on expand, the children
     * <i>drop</i> into place staggered and fade in while the rows below slide down;
     * on collapse, the children <i>rise</i> and fade out while the rows below glide
     * up, and the item is collapsed once that finishes. A collapse without visible
     * descendants happens instantly. Ignored while a collapse is running.
     */
    public static <T> void toggleAnimated(TreeView<T> tv, TreeItem<T> item) {
        if (tv == null || tv.getProperties().containsKey(TOGGLING_KEY)) {
            return;
        }
        int row = tv.getRow(item);
        if (!item.isExpanded()) {
            item.setExpanded(true);
            int k = visibleDescendants(item);
            // Forces a layout so the new child rows have cells before their start state is set.
            tv.layout();
            for (TreeCell<?> c : cells(tv)) {
                int idx = c.getIndex();
                // Rows row + 1 to row + k are the newly shown descendants.
                if (idx > row && idx <= row + k) {
                    c.setOpacity(0);
                    c.setTranslateY(-10);
                    FadeTransition fade = new FadeTransition(Duration.millis(200), c);
                    fade.setToValue(1);
                    TranslateTransition drop = new TranslateTransition(Duration.millis(240), c);
                    drop.setToY(0);
                    drop.setInterpolator(
                            Motion.OVERSHOOT);
                    ParallelTransition pt = new ParallelTransition(fade, drop);
                    // The stagger is capped at 12 steps, so the longest delay is 12 × 18 = 216 ms
                    // however many rows appear.
                    pt.setDelay(Duration.millis(Math.min(idx - row - 1, 12) * STAGGER_MS));
                    pt.play();
                } else if (idx > row + k) {
                    // Below: start at the old position and slide down into place.
                    c.setTranslateY(-k * ROW_HEIGHT);
                    TranslateTransition shift = new TranslateTransition(Duration.millis(240), c);
                    shift.setToY(0);
                    shift.setInterpolator(
                            Motion.EASE_OUT);
                    shift.play();
                }
            }
            return;
        }
        int k = visibleDescendants(item);
        // Nothing to animate, and the key is never set, so later toggles are not blocked.
        if (k == 0) {
            item.setExpanded(false);
            return;
        }
        // Every toggle, including expands, is ignored until the finish handler removes this key.
        tv.getProperties().put(TOGGLING_KEY, true); // blocks further toggles until done
        // One parallel wave: every descendant lifts and fades together while everything
        // below glides up on the same clock.
        List<TreeCell<?>> moved = new ArrayList<>();
        ParallelTransition wave = new ParallelTransition();
        for (TreeCell<?> c : cells(tv)) {
            int idx = c.getIndex();
            if (idx > row && idx <= row + k) {
                FadeTransition fade = new FadeTransition(Duration.millis(140), c);
                fade.setToValue(0);
                TranslateTransition lift = new TranslateTransition(Duration.millis(160), c);
                lift.setToY(-8);
                wave.getChildren().addAll(fade, lift);
                moved.add(c);
            } else if (idx > row + k) {
                TranslateTransition glide = new TranslateTransition(Duration.millis(200), c);
                glide.setToY(-k * ROW_HEIGHT);
                glide.setInterpolator(Motion.EASE_OUT);
                wave.getChildren().add(glide);
                moved.add(c);
            }
        }
        // Moved cells are reset, because after the collapse they are reused for other rows at
        // their real positions.
        wave.setOnFinished(e -> {
            for (TreeCell<?> c : moved) {
                c.setOpacity(1);
                c.setTranslateY(0);
            }
            // The model collapses only after the wave, so the animated rows keep their items while
            // they move.
            item.setExpanded(false);
            tv.getProperties().remove(TOGGLING_KEY);
        });
        wave.play();
    }

    /** The branch's visible descendant count (rows, not subtree size — a collapsed
     *  sub-branch counts as one row). */
    private static int visibleDescendants(TreeItem<?> item) {
        int n = 0;
        for (TreeItem<?> c : item.getChildren()) {
            n++;
            // An expanded child with no children adds 0, so only real rows are counted.
            if (c.isExpanded()) {
                n += visibleDescendants(c);
            }
        }
        return n;
    }

    /** The tree's visible cells that currently show an item. */
    private static List<TreeCell<?>> cells(TreeView<?> tv) {
        List<TreeCell<?>> out = new ArrayList<>();
        for (Node n : tv.lookupAll(".tree-cell")) {
            // Empty and hidden cells are skipped, so only rows that show an item get animated.
            if (n instanceof TreeCell<?> c && c.getItem() != null && c.isVisible()) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * True when {@code node} is, or lies inside, a chevron hit area, so handlers
     * can stand down on it.
     */
    protected static boolean isChevron(Node node) {
        // Walks up the parents, so a press on the chevron shape inside the hit area also counts.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n.getStyleClass().contains("tree-chevron-hit")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Min, pref and max are all fixed, so the HBox can neither stretch nor shrink a column, and
     * every level stays INDENT wide.
     */
    private static Pane guideColumn() {
        Pane slot = new Pane();
        slot.setMinSize(INDENT, ROW_HEIGHT);
        slot.setPrefSize(INDENT, ROW_HEIGHT);
        slot.setMaxSize(INDENT, ROW_HEIGHT);
        return slot;
    }

    private static Line guide(double x1, double y1, double x2, double y2) {
        Line l = new Line(x1, y1, x2, y2);
        l.getStyleClass().add("tree-guide");
        return l;
    }
}
