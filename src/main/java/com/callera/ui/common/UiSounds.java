package com.callera.ui.common;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;

/**
 * Attaches the {@link Sounds} UI feedback — once at the scene level (every
 * action event gets its sound) and once per context menu (its items live in
 * separate windows). The {@link #QUIET} style class silences a node or menu
 * item.
 */
public final class UiSounds {

    /** Style class that excludes a node from the UI sounds. */
    public static final String QUIET = "quiet";

    /**
     * The Window list is global, so its listener is added once no matter how many scenes call
     * install.
     */
    private static boolean menusHooked;

    private UiSounds() { }

    /** Wires a scene: sounds for buttons, checkboxes and the like. */
    public static void install(Scene scene) {
        // Buttons and the like fire ActionEvent; a filter listens without
        // consuming anything.
        scene.addEventFilter(ActionEvent.ACTION, e -> play(e.getTarget()));
        if (menusHooked) {
            return;
        }
        menusHooked = true;
        // Catch-all for context menus — separate windows that appear anywhere,
        // outside the scene's event path.
        Window.getWindows().addListener((ListChangeListener<? super Window>) change -> {
            while (change.next()) {
                for (Window w : change.getAddedSubList()) {
                    // The properties marker keeps a reused ContextMenu from getting a second
                    // filter each time it is shown again.
                    if (w instanceof ContextMenu menu
                            && !menu.getProperties().containsKey(UiSounds.class)) {
                        menu.getProperties().put(UiSounds.class, true);
                        menu.addEventFilter(ActionEvent.ACTION, e -> playMenu(e.getTarget()));
                    }
                }
            }
        });
    }

    /** Installs the sounds for one root node only. */
    public static void install(Node root) {
        root.addEventFilter(ActionEvent.ACTION, e -> play(e.getTarget()));
    }

    private static void play(EventTarget target) {
        Sounds.Sound sound = soundFor(target);
        if (sound != null) {
            // Delayed, so a handler that plays its own sound in the same press wins over this
            // generic one.
            Sounds.playUnlessSuperseded(sound);
        }
    }

    static Sounds.Sound soundFor(EventTarget target) {
        // Text fields also fire ACTION (on Enter), so they are excluded.
        if (!(target instanceof Node node) || target instanceof TextInputControl) {
            return null; // not a node, or a text input
        }
        if (node.getStyleClass().contains(QUIET)) {
            return null;
        }
        // Case order matters: the guarded ToggleButton cases come before the plain one, and
        // ToggleButton and CheckBox come before ButtonBase, which both extend.
        return switch (node) {
            case ToggleButton t when node.getStyleClass().contains("nav-item") -> // checked before segment
                    Sounds.Sound.NAV;
            case ToggleButton t when node.getStyleClass().contains("segment") ->
                    Sounds.Sound.SWITCH;
            case ToggleButton t ->
                    t.isSelected() ? Sounds.Sound.TOGGLE_ON : Sounds.Sound.TOGGLE_OFF;
            case CheckBox c -> c.isSelected() ? Sounds.Sound.TOGGLE_ON : Sounds.Sound.TOGGLE_OFF;
            case ButtonBase b when node.getStyleClass().contains("nav-item") -> Sounds.Sound.NAV;
            case ButtonBase b -> Sounds.Sound.CLICK;
            default -> null; // other controls stay silent here
        };
    }

    private static void playMenu(EventTarget target) {
        if (target instanceof MenuItem item && item.getStyleClass().contains(QUIET)) {
            return; // menu items too can be excluded from sounds
        }
        Sounds.Sound sound = switch (target) {
            case RadioMenuItem r -> Sounds.Sound.SWITCH;
            case CheckMenuItem c -> c.isSelected() ? Sounds.Sound.TOGGLE_ON : Sounds.Sound.TOGGLE_OFF;
            // Plain items, and any target that is not a menu item, get the generic click.
            default -> Sounds.Sound.CLICK;
        };
        Sounds.playUnlessSuperseded(sound);
    }
}
