package com.callera.ui.common;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The one table of keyboard bindings: the actions, their default keys, the
 * current overrides and the hint strings generated from them. Unknown names
 * and invalid keys in loaded overrides are ignored, so a hand-edited file
 * can never break a key.
 */
public final class Shortcuts {

    /** Which window answers to the action; BOTH works in either. */
    public enum Scope { PRACTICE, VIEWER, BOTH }

    /**
     * Declaration order matters. match returns the first action whose scope fits and holds the
     * key, and overrides() lists entries in this order.
     */
    public enum Action {
        PAUSE("Pause / resume", Scope.PRACTICE, KeyCode.SPACE),
        PREVIOUS("Previous image", Scope.BOTH, KeyCode.LEFT),
        NEXT("Next image", Scope.BOTH, KeyCode.RIGHT),
        EXTEND("Add 30 seconds", Scope.PRACTICE, KeyCode.E),
        RESTART("Restart the timer", Scope.PRACTICE, KeyCode.BACK_SPACE),
        ALWAYS_ON_TOP("Keep window on top", Scope.PRACTICE, KeyCode.P),
        FAVORITE("Favorite", Scope.BOTH, KeyCode.F),
        TAG("Tag", Scope.BOTH, KeyCode.T),
        HIDE_CONTROLS("Hide controls", Scope.BOTH, KeyCode.Z),
        // Look of the canvas.
        GRAYSCALE("Grayscale", Scope.BOTH, KeyCode.G),
        BLUR("Blur", Scope.BOTH, KeyCode.B),
        VALUES("Value study (2 → 3 → 4 tones → off)", Scope.BOTH, KeyCode.L),
        INVERT("Invert colors", Scope.BOTH, KeyCode.I),
        ADJUST("Brightness & contrast panel", Scope.BOTH, KeyCode.A),
        GRID("Grid", Scope.BOTH, KeyCode.R),
        FLIP_H("Flip horizontally", Scope.BOTH, KeyCode.H),
        FLIP_V("Flip vertically", Scope.BOTH, KeyCode.V),
        ROTATE_LEFT("Rotate left 30°", Scope.BOTH, KeyCode.OPEN_BRACKET),
        ROTATE_RIGHT("Rotate right 30°", Scope.BOTH, KeyCode.CLOSE_BRACKET),
        // Zoom and fit.
        ZOOM_IN("Zoom in", Scope.BOTH, KeyCode.PLUS, KeyCode.ADD, KeyCode.EQUALS),
        ZOOM_OUT("Zoom out", Scope.BOTH, KeyCode.MINUS, KeyCode.SUBTRACT),
        FIT("Fit to window", Scope.BOTH, KeyCode.DIGIT0, KeyCode.NUMPAD0),
        ACTUAL_SIZE("Actual size (100%)", Scope.BOTH, KeyCode.DIGIT1, KeyCode.NUMPAD1);

        public final String label;
        public final Scope scope;
        final List<KeyCode> defaults;

        Action(String label, Scope scope, KeyCode... defaults) {
            this.label = label;
            this.scope = scope;
            this.defaults = List.of(defaults);
        }
    }

    /** Fixed bindings shown for reference; never rebindable. */
    public static final Map<String, String> FIXED = new LinkedHashMap<>();
    static {
        FIXED.put("Esc", "Leave full screen, then exit");
        FIXED.put("F11", "Full screen");
        FIXED.put("Double-click", "Zoom in / back to fit");
    }

    /**
     * Every list stored here is immutable and is replaced, never edited in place.
     */
    private static final Map<Action, List<KeyCode>> bindings = new EnumMap<>(Action.class);

    static {
        // Every action always has an entry, so bindings.get never returns null.
        reset();
    }

    private Shortcuts() {
    }

    /** Apply overrides on top of the defaults. Unknown actions and keys
     *  are ignored, never errors. */
    public static void load(Map<String, String> overrides) {
        // Overrides never stack across loads. Each load starts from the defaults.
        reset();
        if (overrides == null) {
            return;
        }
        overrides.forEach((name, key) -> {
            try {
                Action action = Action.valueOf(name);
                // A blank key leaves the action unbound. An override stores its keys joined by
                // commas. Unlike rebind, this does not take a key from other actions; when two
                // hold it, match picks the earlier one.
                bindings.put(action, key == null || key.isBlank()
                        ? List.of()
                        : Arrays.stream(key.split(",")).map(KeyCode::valueOf).toList());
            } catch (IllegalArgumentException ignored) {
                // Stale or invented entry: the default stands.
            }
        });
    }

    public static void reset() {
        bindings.clear();
        for (Action a : Action.values()) {
            bindings.put(a, a.defaults);
        }
    }

    /** Only the deviations from the defaults, as action name to key name
     *  (empty for an unbound action). */
    public static Map<String, String> overrides() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Action a : Action.values()) {
            List<KeyCode> keys = bindings.get(a);
            // Rebinding ZOOM_IN to PLUS alone differs from its three defaults and is saved as
            // "PLUS".
            if (!keys.equals(a.defaults)) {
                // Every key is written, joined by commas, so saving and loading round-trip.
                out.put(a.name(), keys.stream().map(KeyCode::name).collect(Collectors.joining(",")));
            }
        }
        return out;
    }

    /**
     * Rebinds an action to a single key, removing that key from every other
     * action that had it.
     *
     * @return the last action that lost the key, or {@code null}. An action
     *         left with no keys stays unbound.
     */
    public static Action rebind(Action action, KeyCode key) {
        Action displaced = null;
        // Rebinding NEXT to SPACE strips SPACE from PAUSE, leaves PAUSE unbound and returns PAUSE.
        for (Action other : Action.values()) {
            if (other != action && bindings.get(other).contains(key)) {
                List<KeyCode> rest = bindings.get(other).stream()
                        .filter(k -> k != key).toList();
                bindings.put(other, rest);
                displaced = other;
            }
        }
        // This replaces all of the action's keys, defaults included, with the single key.
        bindings.put(action, List.of(key));
        return displaced;
    }

    /** Keys no action may take: the fixed full-screen pair, bare modifiers,
     *  and the undefined key. */
    public static boolean bindable(KeyCode key) {
        return key != KeyCode.ESCAPE && key != KeyCode.F11
                && !key.isModifierKey() && key != KeyCode.UNDEFINED;
    }

    /**
     * The action for a key press in the given window, or {@code null}.
     * Ctrl/Alt/Meta chords are never actions.
     */
    public static Action match(KeyEvent e, Scope screen) {
        // Shift is not checked, so shifted presses still match.
        if (e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
            return null;
        }
        for (Action a : Action.values()) {
            if ((a.scope == Scope.BOTH || a.scope == screen)
                    && bindings.get(a).contains(e.getCode())) {
                return a;
            }
        }
        return null;
    }

    /** One action's distinct key names joined with " / ", or a dash when
     *  the action is unbound. */
    public static String describe(Action action) {
        List<KeyCode> keys = bindings.get(action);
        if (keys.isEmpty()) {
            return "—";
        }
        // distinct() collapses codes with the same name. ZOOM_IN shows just "+" and FIT just "0".
        return keys.stream().map(Shortcuts::keyName).distinct()
                .reduce((a, b) -> a + " / " + b).orElseThrow();
    }

    /** "Next image (→)" — label plus primary key, for button tooltips. */
    public static String hint(Action action) {
        List<KeyCode> keys = bindings.get(action);
        // An unbound action's hint is just its label.
        return keys.isEmpty() ? action.label
                : action.label + " (" + keyName(keys.get(0)) + ")";
    }

    public static String keyName(KeyCode key) {
        return switch (key) {
            case LEFT -> "←";
            case RIGHT -> "→";
            case UP -> "↑";
            case DOWN -> "↓";
            case PLUS, ADD, EQUALS -> "+";
            case MINUS, SUBTRACT -> "-";
            case DIGIT0, NUMPAD0 -> "0";
            case DIGIT1, NUMPAD1 -> "1";
            case OPEN_BRACKET -> "[";
            case CLOSE_BRACKET -> "]";
            case BACK_SPACE -> "Backspace";
            default -> key.getName();
        };
    }
}
