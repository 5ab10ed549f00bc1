package com.callera.ui.components;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Multi-column masonry flow.
 *
 * <p>It distributes children into as many columns as fit {@code minColumnWidth},
 * capped at {@code maxColumns}, and places each child in the currently shortest
 * column so group sizes interleave instead of stacking into one tall column.
 * Used with {@link #spanAll} it also renders a mixed sequence of column groups
 * and full-width headings: each heading closes the run in progress, spans the
 * row, and restarts balancing below it.
 *
 * <p>With {@link #columnsFirst} set, each run fills its columns top-to-bottom
 * instead. The flow reports a horizontal content bias and computes its height
 * from its width.
 */
public class ColumnFlow extends Pane {

    /**
     * Only a value of Boolean.TRUE under this key marks a span. Any other value is treated as an
     * ordinary group.
     */
    private static final String SPAN_KEY = "column-flow-span";

    private final double minColumnWidth;
    private final int maxColumns;
    private double hgap = 20;
    private double vgap = 20;
    private boolean columnsFirst;
    private boolean fixedWidth;

    public ColumnFlow(double minColumnWidth, int maxColumns, Node... children) {
        this.minColumnWidth = minColumnWidth;
        this.maxColumns = maxColumns;
        getChildren().addAll(children);
    }

    public ColumnFlow gaps(double hgap, double vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
        requestLayout();
        return this;
    }

    /** Fills each column top-to-bottom before starting the next. */
    public ColumnFlow columnsFirst() {
        this.columnsFirst = true;
        requestLayout();
        return this;
    }

    /**
     * Keeps each column at exactly {@code minColumnWidth} instead of stretching
     * the columns to fill the width; any leftover width is left unused.
     */
    public ColumnFlow fixedWidth() {
        this.fixedWidth = true;
        requestLayout();
        return this;
    }

    /** Marks a child as spanning every column and closing the run before it. */
    public static <N extends Node> N spanAll(N node) {
        node.getProperties().put(SPAN_KEY, true);
        return node;
    }

    @Override
    public Orientation getContentBias() {
        // Height depends on width, so the parent has to supply a width before asking for a height.
        return Orientation.HORIZONTAL;
    }

    @Override
    protected double computeMinHeight(double width) {
        // The minimum height equals the preferred height, so a parent can never squeeze the flow
        // shorter than its content.
        return computePrefHeight(width);
    }

    @Override
    protected double computeMinWidth(double height) {
        Insets in = getInsets();
        double widest = 0;
        for (Node child : managed()) {
            widest = Math.max(widest, child.minWidth(-1));
        }
        return in.getLeft() + in.getRight() + widest;
    }

    @Override
    protected double computePrefWidth(double height) {
        Insets in = getInsets();
        // The preferred width is a single column. Extra columns appear only when the parent gives
        // more width.
        return in.getLeft() + in.getRight() + minColumnWidth;
    }

    @Override
    protected double computePrefHeight(double width) {
        if (width < 0) {
            // A negative width means none was supplied. The current width is used if there is one,
            // otherwise the one-column preferred width.
            width = getWidth() > 0 ? getWidth() : computePrefWidth(-1);
        }
        Insets in = getInsets();
        return in.getTop() + in.getBottom()
                + place(width - in.getLeft() - in.getRight(), false);
    }

    @Override
    protected void layoutChildren() {
        Insets in = getInsets();
        place(getWidth() - in.getLeft() - in.getRight(), true);
    }

    private List<Node> managed() {
        return getManagedChildren();
    }

    private int columnsFor(double contentWidth) {
        // For example, a width of 700 with a minimum of 200 and a gap of 20 gives 720 / 220 =
        // 3.27, so 3 columns. The result is always clamped to between 1 and maxColumns.
        int columns = (int) ((contentWidth + hgap) / (minColumnWidth + hgap));
        return Math.max(1, Math.min(maxColumns, columns));
    }

    /**
     * Positions every child for the given width and returns the used height.
     * Measuring and laying out share this one routine; pass {@code false} to
     * measure without resizing anything.
     */
    private double place(double contentWidth, boolean apply) {
        List<Node> children = managed();
        Insets in = getInsets();
        int columns = columnsFor(contentWidth);
        // Continuing the example: (700 - 2 * 20) / 3 = 220 per column.
        double columnWidth = fixedWidth
                ? minColumnWidth
                : (contentWidth - hgap * (columns - 1)) / columns;

        double[] bottoms = new double[columns];
        int start = 0;
        // The loop runs one step past the last child, so the final run is laid out even when no
        // span closes it.
        for (int i = 0; i <= children.size(); i++) {
            boolean atEnd = i == children.size();
            boolean span = !atEnd && Boolean.TRUE.equals(children.get(i).getProperties().get(SPAN_KEY));
            if (!atEnd && !span) {
                continue;
            }
            // Lay out the run of groups before this span cell. In columnsFirst
            // mode the run is split into contiguous column-sized chunks so the
            // read order stays top-to-bottom down the first column.
            List<Node> run = children.subList(start, i);
            if (columnsFirst) {
                // For example, 7 groups in 3 columns gives per = 3, so the columns are
                // 0,0,0,1,1,1,2. Since per * columns >= size, c always stays below columns.
                int per = (int) Math.ceil((double) run.size() / columns);
                for (int k = 0; k < run.size(); k++) {
                    int c = per == 0 ? 0 : k / per;
                    bottoms[c] = put(run.get(k), c, columnWidth, bottoms[c], apply, in);
                }
            } else {
                for (Node node : run) {
                    int col = 0;
                    // On ties the lowest-index column wins, so equal columns fill from left to
                    // right.
                    for (int c = 1; c < columns; c++) {
                        if (bottoms[c] < bottoms[col]) {
                            col = c;
                        }
                    }
                    bottoms[col] = put(node, col, columnWidth, bottoms[col], apply, in);
                }
            }
            if (span) {
                // The span starts below the tallest column of the run before it.
                double top = max(bottoms);
                Node node = children.get(i);
                double h = node.prefHeight(contentWidth);
                if (apply) {
                    node.resizeRelocate(in.getLeft(), in.getTop() + top, contentWidth, h);
                }
                // Every column restarts at the same level below the span, so the next run balances
                // from scratch.
                Arrays.fill(bottoms, top + h + vgap);
            }
            start = i + 1;
        }
        double used = max(bottoms);
        // Each placement adds a trailing vgap, and the last one is removed here. An empty flow
        // measures 0.
        return used > 0 ? used - vgap : 0;
    }

    private double put(Node node, int column, double columnWidth, double y,
            boolean apply, Insets in) {
        double h = node.prefHeight(columnWidth);
        if (apply) {
            node.resizeRelocate(in.getLeft() + column * (columnWidth + hgap),
                    in.getTop() + y, columnWidth, h);
        }
        // Returns the next free y, which already includes the gap below this node.
        return y + h + vgap;
    }

    private static double max(double[] values) {
        double m = 0;
        for (double v : values) {
            m = Math.max(m, v);
        }
        return m;
    }
}
