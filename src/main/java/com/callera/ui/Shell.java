package com.callera.ui;

import com.callera.ui.common.Motion;
import com.callera.ui.common.Refreshable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * App frame: a persistent {@link Nav} on the left and a swappable content area
 * in the centre. Pages are created lazily on first visit and cached, so their
 * state survives navigation.
 */
public class Shell extends BorderPane {

    private final Nav nav = new Nav();
    private final StackPane content = new StackPane();
    private final Map<String, Supplier<Region>> factories = new LinkedHashMap<>();
    /**
     * Built pages are never evicted, so each factory runs at most once per key.
     */
    private final Map<String, Region> cache = new LinkedHashMap<>();

    public Shell() {
        getStyleClass().add("shell");
        setLeft(nav);
        setCenter(content);
    }

    /**
     * Hides or restores the nav column. Hiding removes the node rather than
     * just disabling it.
     */
    public void setNavVisible(boolean visible) {
        // The same Nav instance is reattached, so its links and selection survive hiding.
        setLeft(visible ? nav : null);
    }

    /**
     * Registers a page. It appears in the nav under {@code label} and is built
     * lazily by {@code factory} the first time it is shown.
     */
    public void registerView(String key, String label, String icon, Supplier<Region> factory) {
        factories.put(key, factory);
        nav.addItem(key, label, icon, this::show);
    }

    /** Registers a page that appears at the bottom of the nav (below the spacer). */
    public void registerFooterView(String key, String label, String icon, Supplier<Region> factory) {
        // All three register methods share one key space. A repeated key replaces the factory, but
        // an already built page stays cached.
        factories.put(key, factory);
        nav.addFooterItem(key, label, icon, this::show);
    }

    /** Registers a page reachable by key but not drawn in the nav. */
    public void registerHiddenView(String key, Supplier<Region> factory) {
        factories.put(key, factory);
    }

    /** Triggers onShown() on the view currently in the content area, if it implements Refreshable. */
    public void refreshCurrent() {
        // Only the first child is checked; show always leaves exactly one.
        if (!content.getChildren().isEmpty() && content.getChildren().get(0) instanceof Refreshable r) {
            r.onShown();
        }
    }

    /** Shows the page registered under {@code key} (building it on first visit). */
    public Region show(String key) {
        // An unregistered key throws a NullPointerException here, before the content area is
        // touched.
        Region view = cache.computeIfAbsent(key, k -> factories.get(k).get());
        // Must be computed before setAll, since afterwards the view is always the current child.
        boolean changed = content.getChildren().isEmpty() || content.getChildren().get(0) != view;
        content.getChildren().setAll(view);
        // Nav.select does not fire the link's action, so this does not re-enter show.
        nav.select(key);
        // Give pages a chance to refresh state that can change from under them.
        if (view instanceof Refreshable r) {
            // Called on every show, including the first build and re-selecting the current page.
            r.onShown();
        }
        // Settle in only when the page actually changes; re-selecting the same page
        // stays instant.
        if (changed) {
            Motion.enter(view, 8, 180);
        }
        return view;
    }
}
