package com.callera.ui.components;

import com.callera.ui.common.SmoothScroll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A scrolling grid of tiles, laid out either as equal squares or as masonry
 * columns of varying height.
 *
 * <p>Tile positions are computed up front for every item, but nodes are only
 * built for items near the viewport; tiles that scroll far away are removed,
 * and tiles that stay are moved (and resized, if they support it) in place.
 */
public class TileGrid<T> extends StackPane {

    /** Builds the node for an item at the given size. */
    @FunctionalInterface
    public interface TileFactory<T> {
        Node build(T item, double width, double height);
    }

    public enum Layout { SQUARE, MASONRY }

    /**
     * Padding on every side of the canvas; tile x/y positions already include it.
     */
    private static final double EDGE = 6;
    /**
     * Doubles as the default gap and as the bar's width when guessing the viewport width before
     * the scroll pane has bounds.
     */
    private static final double SCROLLBAR_ROOM = 14;

    private final Pane canvas = new Pane();
    private final ScrollPane scroll = new ScrollPane(canvas);
    private final Function<T, Object> keyOf;
    private final TileFactory<T> factory;
    /**
     * The default keeps every tile as tall as it is wide.
     */
    private BiFunction<T, Double, Double> heightFor = (t, w) -> w;

    /**
     * Keyed by keyOf, so items with equal keys share one node, which ends up at the last such slot
     * in range.
     */
    private final Map<Object, Node> nodes = new HashMap<>();
    private List<T> items = List.of();
    // Where each item sits at the current width/layout, and how much room it takes.
    private double[] xs = new double[0], ys = new double[0], ws = new double[0], hs = new double[0];
    private Layout layout = Layout.SQUARE;
    private double tileSize = 200;
    private double gap = SCROLLBAR_ROOM;
    // Width the layout was computed for; a viewport of another width re-flows.
    private double laidOutWidth = -1;
    private Node placeholder;
    // The scroll pane's own bars are off; this bar is bound to its vvalue and
    // stays in the layout (faded out) when there is nothing to scroll, so the
    // columns keep the same width either way.
    private static final double MIN_THUMB = 48;
    private final ScrollBar vbar = new ScrollBar();

    public TileGrid(Function<T, Object> keyOf, TileFactory<T> factory) {
        this.keyOf = keyOf;
        this.factory = factory;
        getStyleClass().add("tile-grid");

        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("tile-grid-scroll");
        scroll.setFocusTraversable(false);
        canvas.setPadding(new Insets(EDGE));

        // Let the grid shrink below its content's width along with the window.
        canvas.setMinWidth(0);
        // With fitToWidth the scroll pane stretches the canvas to the viewport, so a zero
        // preferred width never reaches the tiles.
        canvas.setPrefWidth(0);
        scroll.setMinWidth(0);
        setMinWidth(0);

        vbar.setOrientation(Orientation.VERTICAL);
        vbar.setMin(0);
        vbar.setMax(1);
        // Both run from 0 to 1, so the bar's value is the scroll fraction directly.
        vbar.valueProperty().bindBidirectional(scroll.vvalueProperty());
        vbar.heightProperty().addListener((o, a, b) -> updateScrollBar());
        HBox body = new HBox(scroll, vbar);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        getChildren().add(body);

        scroll.viewportBoundsProperty().addListener((o, a, b) -> {
            // Only a width change moves tiles; a height change just widens or narrows the built
            // range.
            if (b.getWidth() != laidOutWidth) relayout();
            else refreshVisible();
            updateScrollBar();
        });
        // Scrolling, by wheel or by the bar, brings tiles in and out of range.
        scroll.vvalueProperty().addListener((o, a, b) -> refreshVisible());
        SmoothScroll.install(scroll, 2.5);
    }

    /** Replaces the items, drops all tiles and re-lays out. */
    public void setItems(List<T> newItems) {
        // Copied so replaceItem can set into it and the caller's list is never changed.
        items = new ArrayList<>(newItems);
        clearNodes();
        relayout();
        if (placeholder != null) placeholder.setVisible(items.isEmpty());
    }

    /**
     * Swaps the item at {@code index} without rebuilding its tile or re-laying
     * out. Out-of-range indices are ignored.
     */
    public void replaceItem(int index, T item) {
        // The built node stays under the old key; if the new item's key differs, the next refresh
        // builds a new tile and drops the old one.
        if (index >= 0 && index < items.size()) items.set(index, item);
    }

    /** Configures the layout; re-lays-out immediately. */
    public void setLayout(Layout newLayout, double newTileSize,
                          BiFunction<T, Double, Double> newHeightFor) {
        layout = newLayout;
        tileSize = newTileSize;
        if (newHeightFor != null) heightFor = newHeightFor;
        // A new layout or height function can change every tile's size, so tiles are rebuilt
        // rather than resized.
        clearNodes();
        relayout();
    }

    /**
     * Changes the tile size and re-lays out, keeping existing tiles where they
     * can be resized in place.
     */
    public void setTileSize(double newTileSize) {
        if (newTileSize == tileSize) return;
        tileSize = newTileSize;
        relayout();
    }

    /** Spacing between tiles in pixels. */
    public void setGap(double newGap) {
        // Only applies at the next relayout.
        gap = newGap;
    }

    /** Node shown when there are no items. */
    public void setPlaceholder(Node node) {
        if (placeholder != null) getChildren().remove(placeholder);
        placeholder = node;
        node.setVisible(items.isEmpty());
        getChildren().add(node);
    }

    /** The currently-materialised node for {@code key}, or null if scrolled off. */
    public Node nodeFor(Object key) {
        return nodes.get(key);
    }

    /** The underlying scroll pane. */
    public ScrollPane scrollPane() {
        return scroll;
    }

    public void scrollToTop() {
        scroll.setVvalue(0);
    }

    private void clearNodes() {
        nodes.clear();
        canvas.getChildren().clear();
    }

    private void relayout() {
        double viewportWidth = scroll.getViewportBounds().getWidth();
        // Before the scroll pane has bounds, the grid's own width minus the bar is an estimate.
        if (viewportWidth <= 0) viewportWidth = getWidth() - SCROLLBAR_ROOM;
        // With no width yet, the previous positions and laidOutWidth are kept.
        if (viewportWidth <= 0) return;
        laidOutWidth = viewportWidth;

        double usable = viewportWidth - EDGE * 2;
        // Columns are floored, so tiles are never narrower than tileSize unless one column is
        // forced. For example, a viewport of 1000 with gap 14 and size 200 gives usable 988, 4
        // columns and tiles of floor(946 / 4) = 236.
        int columns = Math.max(1, (int) ((usable + gap) / (tileSize + gap)));
        // Floor so the columns never add up to more than the usable width.
        double tile = Math.floor((usable - gap * (columns - 1)) / columns);

        int n = items.size();
        xs = new double[n]; ys = new double[n]; ws = new double[n]; hs = new double[n];
        double[] columnBottom = new double[columns];
        for (int i = 0; i < n; i++) {
            int col;
            double h;
            if (layout == Layout.SQUARE) {
                col = i % columns;
                h = tile;
            } else {
                // Each masonry tile goes under the shortest column so far.
                col = shortestColumn(columnBottom);
                // Rounded so positions stay on whole pixels.
                h = Math.round(heightFor.apply(items.get(i), tile));
            }
            xs[i] = EDGE + col * (tile + gap);
            ys[i] = EDGE + columnBottom[col];
            ws[i] = tile;
            hs[i] = h;
            // Each column's bottom includes a trailing gap after its last tile.
            columnBottom[col] += h + gap;
            // A finished square row starts the next one level across all columns.
            if (layout == Layout.SQUARE && col == columns - 1) {
                Arrays.fill(columnBottom, columnBottom[col]);
            }
        }

        double height = 0;
        for (double bottom : columnBottom) height = Math.max(height, bottom);
        // Removes that trailing gap. An empty grid has none, so it is just the two edges.
        canvas.setPrefHeight(height + EDGE * 2 - (n > 0 ? gap : 0));
        // Pinned so the scroll pane cannot shrink the canvas below its content.
        canvas.setMinHeight(canvas.getPrefHeight());
        refreshVisible();
        updateScrollBar();
    }

    /**
     * Sizes the bar's thumb and increments to the content, or fades it out
     * when there is nothing to scroll.
     */
    private void updateScrollBar() {
        double viewport = scroll.getViewportBounds().getHeight();
        double height = canvas.getPrefHeight();
        double track = vbar.getHeight();
        boolean scrolls = height > viewport && viewport > 0;
        vbar.setDisable(!scrolls);
        // Fade rather than hide, so the bar keeps its width.
        vbar.setOpacity(scrolls ? 1 : 0);
        if (!scrolls || track <= 0) {
            vbar.setVisibleAmount(1);
            return;
        }
        // The thumb is the viewport's share of the content, but never under MIN_THUMB pixels. For
        // example, 600 of 6000 on a 500 track gives max(0.1, 0.096) = 0.1.
        vbar.setVisibleAmount(Math.min(1, Math.max(viewport / height, MIN_THUMB / track)));
        double range = height - viewport;
        // Increments are in value units: a page is one viewport, and a unit step is 120 pixels of
        // the scrollable range.
        vbar.setBlockIncrement(viewport / range);
        vbar.setUnitIncrement(120 / range);
    }

    private static int shortestColumn(double[] heights) {
        int col = 0;
        for (int i = 1; i < heights.length; i++) {
            // Columns within half a pixel count as equal, so ties keep the leftmost and level
            // columns fill left to right.
            if (heights[i] < heights[col] - 0.5) col = i;
        }
        return col;
    }

    /**
     * Builds tiles for items within a viewport's height above and below the
     * visible area, moves the ones already built, and removes the rest.
     */
    private void refreshVisible() {
        // A relayout has not caught up with the items yet.
        if (xs.length != items.size()) return;
        double viewportHeight = scroll.getViewportBounds().getHeight();
        double contentHeight = canvas.getPrefHeight();
        // Converts the 0–1 scroll fraction to the pixel offset of the viewport's top.
        double top = scroll.getVvalue() * Math.max(0, contentHeight - viewportHeight);
        double from = top - viewportHeight;
        double to = top + viewportHeight * 2;

        Set<Object> wanted = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            // Only tiles overlapping [from, to] are kept or built.
            if (ys[i] + hs[i] < from || ys[i] > to) continue;
            T item = items.get(i);
            Object key = keyOf.apply(item);
            wanted.add(key);

            Node node = nodes.get(key);
            if (node != null && !fitTo(node, i)) {
                // The tile cannot take its new size, so it is rebuilt.
                canvas.getChildren().remove(node);
                nodes.remove(key);
                node = null;
            }
            if (node == null) {
                node = factory.build(item, ws[i], hs[i]);
                node.relocate(xs[i], ys[i]);
                // Unmanaged, so the canvas never lays it out; size and position come only from
                // here.
                node.setManaged(false);
                nodes.put(key, node);
                canvas.getChildren().add(node);
                if (node instanceof Region region) {
                    region.resize(ws[i], hs[i]);
                }
            }
        }

        // Every built tile whose key was not wanted this pass leaves the map and the canvas
        // together.
        nodes.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            canvas.getChildren().remove(e.getValue());
            return true;
        });
    }

    /**
     * Moves an existing tile to slot {@code i}, resizing it if needed and
     * possible. Returns false if it has the wrong size and cannot be resized.
     */
    private boolean fitTo(Node node, int i) {
        // Exact comparison; this holds for Regions because they are resized to exactly ws/hs.
        if (node.getLayoutBounds().getWidth() != ws[i]
                || node.getLayoutBounds().getHeight() != hs[i]) {
            // Tiles that cannot resize themselves are rebuilt by the caller.
            if (!(node instanceof Resizable r)) return false;
            r.setTileSize(ws[i], hs[i]);
            if (node instanceof Region region) {
                region.resize(ws[i], hs[i]);
            }
        }
        node.relocate(xs[i], ys[i]);
        return true;
    }

    /** Implemented by tiles that can be resized in place. */
    public interface Resizable {
        void setTileSize(double width, double height);
    }
}
