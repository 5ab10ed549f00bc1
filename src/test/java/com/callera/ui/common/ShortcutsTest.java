package com.callera.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.callera.ui.common.Shortcuts.Scope;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShortcutsTest {

    @AfterEach
    void restoreDefaults() {
        // Shortcuts keeps its bindings in static state, so each test restores the defaults to keep
        // a rebinding from leaking into the next test.
        Shortcuts.reset();
    }

    /**
     * The four flags are shift, control, alt and meta, in that order; only control is ever set
     * here.
     */
    private static KeyEvent press(KeyCode code, boolean ctrl) {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false);
    }

    @Test
    void defaultsMatchByScope() {
        assertEquals(Shortcuts.Action.GRAYSCALE, Shortcuts.match(press(KeyCode.G, false), Scope.VIEWER));
        assertEquals(Shortcuts.Action.PAUSE, Shortcuts.match(press(KeyCode.SPACE, false), Scope.PRACTICE));
        // the same key belongs to the other scope — no viewer binding for space
        assertNull(Shortcuts.match(press(KeyCode.SPACE, false), Scope.VIEWER));
        assertEquals(Shortcuts.Action.ZOOM_IN, Shortcuts.match(press(KeyCode.EQUALS, false), Scope.VIEWER));
    }

    @Test
    void modifiersLeaveKeysToTheApp() {
        // ctrl+v is no shortcut
        assertNull(Shortcuts.match(press(KeyCode.V, true), Scope.PRACTICE));
    }

    @Test
    void rebindingMovesAKeyAndSavesOnlyChanges() {
        // rebind returns the action that held the key before, here BLUR, which is left with no
        // key.
        Shortcuts.Action displaced = Shortcuts.rebind(Shortcuts.Action.GRAYSCALE, KeyCode.B);
        // B came from BLUR: the displaced action is now unbound — one key, one action
        assertEquals(Shortcuts.Action.BLUR, displaced);
        assertEquals(Shortcuts.Action.GRAYSCALE, Shortcuts.match(press(KeyCode.B, false), Scope.VIEWER));
        assertNull(Shortcuts.match(press(KeyCode.G, false), Scope.VIEWER));
        // An action with no key is described as an em dash.
        assertEquals("\u2014", Shortcuts.describe(Shortcuts.Action.BLUR));
        // only the two changed actions are saved — blur as ""
        assertEquals(Map.of("GRAYSCALE", "B", "BLUR", ""), Shortcuts.overrides());

        // override round-trip through reset + load; junk entries are ignored
        Shortcuts.reset();
        // load skips unknown action names and unparsable key names; every other entry still
        // applies.
        Shortcuts.load(Map.of("GRAYSCALE", "B", "BLUR", "", "NOT_AN_ACTION", "Q", "FIT", "NOT_A_KEY"));
        assertEquals(Shortcuts.Action.GRAYSCALE, Shortcuts.match(press(KeyCode.B, false), Scope.VIEWER));
        assertEquals("0", Shortcuts.describe(Shortcuts.Action.FIT)); // broken binding keeps the default
    }

    @Test
    void fixedKeysCannotBeBound() {
        // Escape, F11 and modifier keys such as Shift can never be rebound.
        assertFalse(Shortcuts.bindable(KeyCode.ESCAPE));
        assertFalse(Shortcuts.bindable(KeyCode.F11));
        assertFalse(Shortcuts.bindable(KeyCode.SHIFT));
        assertTrue(Shortcuts.bindable(KeyCode.Q));
    }
}
