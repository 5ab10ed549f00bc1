package com.callera.ui.components;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * A composite that places its children in a row when the available width is
 * enough, and stacks them in a column when it gets narrow.
 *
 * Below the breakpoint, or once any pane would fall under its minimum width,
 * the row folds into a column. Children keep their declared order.
 *
 * Each pane's row share is a weight: even by default, or set per node with
 * {@link #weight}.
 */
public class ResponsiveRow extends Pane {

    /** Node-property key for a pane's row weight (see {@link #weight}). */
    private static final String WEIGHT_KEY = "responsive-row-weight";

    private final double breakpoint;
    private double gap = 20;

    public ResponsiveRow(double breakpoint, Node... children) {
        this.breakpoint = breakpoint;
        getChildren().addAll(children);
    }

    public ResponsiveRow gap(double gap) {
        this.gap = gap;
        requestLayout();
        return this;
    }

    /**
     * Height depends on width, so parents supply a width when asking for the preferred height.
     */
    @Override
    public Orientation getContentBias() {
        return Orientation.HORIZONTAL;
    }

    /** Sets a pane's row width weight (default 1 — even split) and returns the node. */
    public static <N extends Node> N weight(N node, double weight) {
        node.getProperties().put(WEIGHT_KEY, weight);
        return node;
    }

    private static double weightOf(Node node) {
        Object w = node.getProperties().get(WEIGHT_KEY);
        // Only a Double counts, and weight() always stores one; a missing or other value means 1.
        return w instanceof Double d ? d : 1.0;
    }

    /** Whether the panes sit side by side at this width (false once stacked). */
    private boolean sideBySide(double width) {
        List<Node> children = getManagedChildren();
        // Below the breakpoint, or with fewer than two managed children, the panes always stack.
        if (width < breakpoint || children.size() < 2) return false;
        double[] widths = widths(width);
        for (int i = 0; i < widths.length; i++) {
            // Any slice narrower than that pane's minimum width forces the column layout.
            if (widths[i] < children.get(i).minWidth(-1)) return false;
        }
        return true;
    }

    /** Each managed child's slice of {@code width}, widths floored to whole pixels. */
    private double[] widths(double width) {
        List<Node> children = getManagedChildren();
        double total = 0;
        for (Node child : children) total += weightOf(child);
        // For example, a width of 620 with gap 20 and weights 2 and 1 leaves 600, split 400 and
        // 200. Flooring can leave a pixel per pane unused at the right.
        double usable = width - gap * (children.size() - 1);
        double[] widths = new double[children.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = Math.floor(usable * weightOf(children.get(i)) / total);
        }
        return widths;
    }

    @Override
    protected double computeMinHeight(double width) {
        // Never shrink the panes vertically below their preferred height.
        return computePrefHeight(width);
    }

    @Override
    protected double computeMinWidth(double height) {
        Insets in = getInsets();
        double widest = 0;
        // The column layout can shrink to the widest pane, so that is the minimum.
        for (Node child : getManagedChildren()) widest = Math.max(widest, child.minWidth(-1));
        return in.getLeft() + in.getRight() + widest;
    }

    @Override
    protected double computePrefWidth(double height) {
        Insets in = getInsets();
        double sum = 0;
        for (Node child : getManagedChildren()) sum += child.prefWidth(-1);
        // The row layout with every pane at its preferred width, plus the gaps between panes.
        return in.getLeft() + in.getRight() + sum + gap * Math.max(0, getManagedChildren().size() - 1);
    }

    @Override
    protected double computePrefHeight(double width) {
        Insets in = getInsets();
        // Without a width from the parent, this uses the current width, or else the preferred row
        // width.
        if (width < 0) width = getWidth() > 0 ? getWidth() : computePrefWidth(-1);
        double inner = width - in.getLeft() - in.getRight();
        List<Node> children = getManagedChildren();
        double h = 0;
        if (sideBySide(inner)) {
            double[] widths = widths(inner);
            for (int i = 0; i < widths.length; i++) {
                // The row is as tall as its tallest pane at that pane's slice width.
                h = Math.max(h, children.get(i).prefHeight(widths[i]));
            }
        } else {
            for (Node child : children) h += child.prefHeight(inner);
            h += gap * Math.max(0, children.size() - 1);
        }
        return in.getTop() + in.getBottom() + h;
    }

    @Override
    protected void layoutChildren() {
        Insets in = getInsets();
        double inner = getWidth() - in.getLeft() - in.getRight();
        List<Node> children = getManagedChildren();
        if (sideBySide(inner)) {
            double[] widths = widths(inner);
            // In the row, every pane is stretched to the full inner height.
            double height = getHeight() - in.getTop() - in.getBottom();
            double x = in.getLeft();
            for (int i = 0; i < widths.length; i++) {
                children.get(i).resizeRelocate(x, in.getTop(), widths[i], height);
                x += widths[i] + gap;
            }
        } else {
            double y = in.getTop();
            for (Node child : children) {
                // In the column, each pane gets the full width and its preferred height for that
                // width.
                double h = child.prefHeight(inner);
                child.resizeRelocate(in.getLeft(), y, inner, h);
                y += h + gap;
            }
        }
    }
}
