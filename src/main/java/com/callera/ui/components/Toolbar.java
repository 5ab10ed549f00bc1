package com.callera.ui.components;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Slot-based toolbar: left, center and right groups kept apart by spacers.
 */
public class Toolbar extends HBox {

    private final HBox left = new HBox(8);
    private final HBox center = new HBox(8);
    private final HBox right = new HBox(8);

    /** Labeled buttons whose text should collapse when narrow. */
    private final List<Labeled> collapsible = new ArrayList<>();
    /** Buttons that can move to the overflow menu; the last registered go first. */
    private final List<ButtonBase> overflowable = new ArrayList<>();
    /** Menu holding the buttons that did not fit; shown only when one is hidden. */
    private final MenuButton overflowButton = new MenuButton();
    /** Width at which the icon+label controls no longer fit and collapse to icons. */
    private double fullWidth;
    private boolean compact;

    /**
     * A slot-based toolbar. Callers add nodes to the {@link #left}, {@link #center},
     * or {@link #right} slot; spacers keep them apart.
     */
    public Toolbar() {
        getStyleClass().add("app-toolbar");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(12);
        setPadding(new Insets(12, 20, 12, 20));
        for (HBox group : new HBox[]{left, center, right}) {
            group.setAlignment(Pos.CENTER_LEFT);
            // Groups never shrink below their preferred width; controls are
            // hidden to make room instead of being clipped.
            group.setMinWidth(Region.USE_PREF_SIZE);
        }
        // Lets the toolbar be given widths below its content, so fit sees them.
        setMinWidth(0);
        getChildren().addAll(left, new Spacer(), center, new Spacer(), right);
        widthProperty().addListener((o, a, w) -> fit(w.doubleValue()));

        overflowButton.setGraphic(new Icon("more", 18));
        overflowButton.getStyleClass().addAll("btn", "btn-ghost", "btn-icon", "toolbar-overflow");
        overflowButton.setTooltip(new Tooltip("More tools"));
        // Built on each opening, so it lists exactly the buttons hidden at that moment and their
        // current toggle states.
        overflowButton.setOnShowing(e -> fillOverflowMenu());
        overflowButton.setVisible(false);
        // Takes no room until a button overflows.
        overflowButton.setManaged(false);
    }

    public Toolbar left(Node... nodes) { left.getChildren().addAll(nodes); return this; }
    public Toolbar center(Node... nodes) { center.getChildren().addAll(nodes); return this; }
    public Toolbar right(Node... nodes) { right.getChildren().addAll(nodes); return this; }

    /** Registers labeled buttons whose text collapses to icons when narrow. */
    public Toolbar collapsible(Labeled... nodes) {
        for (Labeled node : nodes) {
            // Once the text goes, the tooltip is the only name left.
            if (node.getTooltip() == null && node.getText() != null) {
                node.setTooltip(new Tooltip(node.getText()));
            }
            collapsible.add(node);
        }
        return this;
    }

    /**
     * Registers the buttons that can move into the overflow menu when the bar
     * is too narrow; the last ones go first. Non-button nodes are skipped. The
     * menu button is placed right after the last of them in its group.
     */
    public Toolbar overflowable(List<? extends Node> nodes) {
        Node last = null;
        for (Node node : nodes) {
            if (node instanceof ButtonBase b) {
                overflowable.add(b);
                last = node;
            }
        }
        // The menu button is only inserted if the last button already sits in an HBox, so call
        // this after the nodes are added to a slot. It is inserted once.
        if (last != null && last.getParent() instanceof HBox group
                && !group.getChildren().contains(overflowButton)) {
            group.getChildren().add(group.getChildren().indexOf(last) + 1, overflowButton);
        }
        return this;
    }

    /**
     * Fits the controls to {@code width}: collapses labels to icons when the
     * full bar does not fit, then hides overflowable buttons from the end until
     * the bar fits, keeping dividers consistent.
     */
    private void fit(double width) {
        if (width <= 0) return;

        if (!collapsible.isEmpty()) {
            // Capture the un-collapsed natural width once (first full layout)
            // so the icon->text swap doesn't depend on the current one.
            if (fullWidth == 0) {
                // Measured once, with 16 pixels of slack. Controls added after this do not change
                // the threshold.
                fullWidth = prefWidth(-1) + 16;
            }
            setCompact(width < fullWidth);
        }

        if (overflowable.isEmpty()) return;

        // Everything is shown again first, so widening the bar brings hidden buttons back.
        for (ButtonBase b : overflowable) show(b, true);
        show(overflowButton, false);
        tidyDividers();
        // Hides one button at a time from the end until the preferred width fits. If nothing fits,
        // every overflowable button ends up hidden.
        for (int i = overflowable.size() - 1; i >= 0 && prefWidth(-1) > width; i--) {
            show(overflowable.get(i), false);
            show(overflowButton, true);
            tidyDividers();
        }
    }

    /**
     * Shows only the dividers that sit between two visible controls in the
     * same group.
     */
    private void tidyDividers() {
        for (HBox group : new HBox[]{left, center, right}) {
            List<Node> children = group.getChildren();
            Node pending = null;
            boolean controlBefore = false;
            for (Node child : children) {
                // Dividers are recognised by the style class that divider() gives them.
                if (child.getStyleClass().contains("toolbar-divider")) {
                    show(child, false);
                    // In compact mode, dividers are dropped unless the bar has
                    // overflowable buttons.
                    if (controlBefore && (!compact || !overflowable.isEmpty())) pending = child;
                    controlBefore = false;
                } else if (child.isManaged()) {
                    if (pending != null) show(pending, true);
                    pending = null;
                    controlBefore = true;
                }
            }
        }
    }

    private void setCompact(boolean compact) {
        this.compact = compact;
        for (Labeled node : collapsible) {
            node.setContentDisplay(compact ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT);
        }
        // Which dividers show depends on compact, so they are re-tidied.
        tidyDividers();
    }

    /** Shows the node and lets it take layout space — or neither. */
    private static void show(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);  // take no layout space when collapsed
    }

    /** Rebuilds the overflow menu from the currently hidden buttons. */
    private void fillOverflowMenu() {
        overflowButton.getItems().clear();
        for (ButtonBase b : overflowable) {
            // Managed buttons are still in the bar; only hidden ones go in the menu.
            if (b.isManaged()) continue;
            // The tooltip is preferred because a collapsed button's text may not be shown.
            String label = b.getTooltip() != null ? b.getTooltip().getText() : b.getText();
            // The icon name comes from the first "icon-" style class other than the two shared
            // ones, with the prefix stripped. "more" is the fallback.
            Node icon = b.getGraphic() instanceof Icon i
                    ? new Icon(i.getStyleClass().stream()
                            .filter(c -> c.startsWith("icon-") && !c.equals("icon-shape") && !c.equals("icon-line"))
                            .map(c -> c.substring(5)).findFirst().orElse("more"), 16)
                    : null;
            MenuItem item;
            if (b instanceof ToggleButton t) {
                CheckMenuItem check = new CheckMenuItem(label, icon);
                check.setSelected(t.isSelected());
                item = check;
            } else {
                item = new MenuItem(label, icon);
            }
            item.getStyleClass().add("quiet");
            // Fires the real button, so its own handler and toggle state apply.
            item.setOnAction(e -> b.fire());
            overflowButton.getItems().add(item);
        }
    }

    /** Drops the padding and marks this toolbar with the plain style class. */
    public Toolbar plain() {
        getStyleClass().add("app-toolbar-plain");
        setPadding(Insets.EMPTY);
        return this;
    }

    /** A divider between groups of controls. */
    public static Region divider() {
        Region rule = new Region();
        rule.getStyleClass().add("toolbar-divider");
        return rule;
    }
}
