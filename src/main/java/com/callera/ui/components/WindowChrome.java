/*
 * Wraps a screen's content in a borderless window frame: a title bar with minimize, maximize and
 * close buttons sits above the content in a BorderPane that fills this AnchorPane, and eight thin
 * resize handles are layered over its edges and corners. Maximizing is tracked by hand rather than
 * through the stage's own maximized state, so the `maximized` flag and the saved restore bounds
 * are shared by the maximize button, title-bar double-click, title-bar dragging and the resize
 * handles. Resize drags do nothing while maximized, and dragging the title bar of a maximized
 * window first restores it to its saved size.
 */
package com.callera.ui.components;

import java.util.List;

import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Wraps screen content with a custom title bar (minimize, maximize, close)
 * and edge and corner resize handles that drive the stage directly.
 */
public final class WindowChrome extends AnchorPane {

    /**
     * Thickness of every resize handle; edge handles are also inset by this much from each end so
     * they never overlap the square corner handles.
     */
    private static final double RESIZE_MARGIN = 6;
    /**
     * Used both as the stage's minimum size and as the clamp in resize drags, since the drag code
     * sets sizes directly.
     */
    private static final double MIN_WIDTH = 760;
    private static final double MIN_HEIGHT = 520;

    private final Stage stage;
    private final BorderPane body = new BorderPane();
    private final HBox titleBar;
    private final AppButton maximizeButton;
    /**
     * Restore bounds are only meaningful after the first maximize; they are written just before
     * the stage is moved to fill the screen.
     */
    private boolean maximized;
    private double restoreX, restoreY, restoreWidth, restoreHeight;

    /** Wraps the content in a new chrome root. */
    public static WindowChrome wrap(Stage stage, Region content) {
        return new WindowChrome(stage, content);
    }

    private WindowChrome(Stage stage, Region content) {
        this.stage = stage;
        getStyleClass().add("window-chrome");
        stage.setMinWidth(MIN_WIDTH);
        stage.setMinHeight(MIN_HEIGHT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        AppButton minimizeButton = AppButton.icon("minimize", "Minimize", () -> stage.setIconified(true));
        maximizeButton = AppButton.icon("maximize", "Maximize", this::toggleMaximize);
        // Fires a close request through the stage rather than closing it, so any close-request
        // handler sees the button like a native close and can consume it.
        AppButton closeButton = AppButton.icon("close", "Close", this::requestClose);
        closeButton.getStyleClass().add("btn-ghost-danger");
        titleBar = new HBox(10, spacer, minimizeButton, maximizeButton, closeButton);
        titleBar.getStyleClass().add("window-titlebar");
        titleBar.setAlignment(Pos.CENTER_LEFT);

        body.getStyleClass().add("window-body");
        body.setTop(titleBar);
        body.setCenter(content);

        // The body goes in first so handles added later are drawn above it and receive mouse
        // events at the edges.
        getChildren().add(body);
        setTopAnchor(body, 0.0);
        setBottomAnchor(body, 0.0);
        setLeftAnchor(body, 0.0);
        setRightAnchor(body, 0.0);

        installDrag();
        installResizeHandles();
    }

    /** Hides or restores the title bar. */
    public void setTitleBarVisible(boolean visible) {
        titleBar.setVisible(visible);
        // Unmanaged as well as hidden, so the BorderPane gives the title bar's height back to the
        // content.
        titleBar.setManaged(visible);
    }

    private void requestClose() {
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    private void toggleMaximize() {
        if (maximized) {
            stage.setX(restoreX);
            stage.setY(restoreY);
            stage.setWidth(restoreWidth);
            stage.setHeight(restoreHeight);
            maximized = false;
        } else {
            // The current bounds are saved before anything moves, so restoring returns to exactly
            // where the window was.
            restoreX = stage.getX();
            restoreY = stage.getY();
            restoreWidth = stage.getWidth();
            restoreHeight = stage.getHeight();
            Rectangle2D bounds = visualBoundsUnderStage();
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());
            maximized = true;
        }
        // The icon is swapped after both branches so it always matches the new state.
        maximizeButton.setGraphic(new Icon(maximized ? "fullscreen-exit" : "maximize", 16));
    }

    private Rectangle2D visualBoundsUnderStage() {
        List<Screen> overlapping = Screen.getScreensForRectangle(
                stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // The first screen the window overlaps is used; if it overlaps none, the primary screen's
        // usable area is taken instead.
        Screen screen = overlapping.isEmpty() ? Screen.getPrimary() : overlapping.get(0);
        return screen.getVisualBounds();
    }

    private void installDrag() {
        // A one-off array lets the press and drag lambdas share the cursor-to-window-corner
        // offset.
        double[] pressOffset = new double[2];
        titleBar.setOnMousePressed(e -> {
            pressOffset[0] = stage.getX() - e.getScreenX();
            pressOffset[1] = stage.getY() - e.getScreenY();
        });
        titleBar.setOnMouseDragged(e -> {
            if (maximized) {
                // Pull back from maximized: restore size, keep the grab ratio.
                double ratio = e.getX() / Math.max(1, titleBar.getWidth());
                maximized = false;
                maximizeButton.setGraphic(new Icon("maximize", 16));
                stage.setWidth(restoreWidth);
                stage.setHeight(restoreHeight);
                // Example: a 1000-wide title bar grabbed at x 250 gives ratio 0.25; with a restore
                // width of 800 the window's left edge lands 200 px left of the cursor.
                pressOffset[0] = -restoreWidth * ratio;
                pressOffset[1] = -e.getY();
            }
            stage.setX(e.getScreenX() + pressOffset[0]);
            stage.setY(e.getScreenY() + pressOffset[1]);
        });
        titleBar.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) toggleMaximize();
        });
    }

    // ---- resize handles ----

    private void installResizeHandles() {
        // Anchor arguments are top, bottom, left, right; null leaves that side free. Edges span
        // between the corners, and corners are margin-sized squares.
        double m = RESIZE_MARGIN;
        addHandle(Cursor.N_RESIZE, anchors(0.0, null, m, m), false, false, true, false);
        addHandle(Cursor.S_RESIZE, anchors(null, 0.0, m, m), false, false, false, true);
        addHandle(Cursor.W_RESIZE, anchors(m, m, 0.0, null), true, false, false, false);
        addHandle(Cursor.E_RESIZE, anchors(m, m, null, 0.0), false, true, false, false);
        addHandle(Cursor.NW_RESIZE, anchors(0.0, null, 0.0, null), true, false, true, false);
        addHandle(Cursor.NE_RESIZE, anchors(0.0, null, null, 0.0), false, true, true, false);
        addHandle(Cursor.SW_RESIZE, anchors(null, 0.0, 0.0, null), true, false, false, true);
        addHandle(Cursor.SE_RESIZE, anchors(null, 0.0, null, 0.0), false, true, false, true);
    }

    /**
     * A null side is left unanchored, which lets the handle keep its fixed thickness on that axis.
     */
    private record Anchors(Double top, Double bottom, Double left, Double right) {
    }

    private Anchors anchors(Double top, Double bottom, Double left, Double right) {
        return new Anchors(top, bottom, left, right);
    }

    /**
     * The four flags say which stage edges this handle moves; corners set two of them.
     */
    private void addHandle(Cursor cursor, Anchors a, boolean left, boolean right, boolean top, boolean bottom) {
        Region handle = new Region();
        handle.setCursor(cursor);
        double m = RESIZE_MARGIN;
        // A handle anchored on both opposite sides is stretched by the pane, so only its
        // thickness is fixed.
        handle.setPrefWidth(a.left() != null && a.right() != null ? Region.USE_COMPUTED_SIZE : m);
        handle.setPrefHeight(a.top() != null && a.bottom() != null ? Region.USE_COMPUTED_SIZE : m);
        if (a.top() != null) setTopAnchor(handle, a.top());
        if (a.bottom() != null) setBottomAnchor(handle, a.bottom());
        if (a.left() != null) setLeftAnchor(handle, a.left());
        if (a.right() != null) setRightAnchor(handle, a.right());
        getChildren().add(handle);
        installResizeDrag(handle, left, right, top, bottom);
    }

    private void installResizeDrag(Region handle, boolean left, boolean right, boolean top, boolean bottom) {
        // Every drag step is computed from the press snapshot, not from the last step, so clamping
        // at the minimum never builds up drift.
        double[] start = new double[6]; // x, y, width, height, mouseX, mouseY
        handle.setOnMousePressed(e -> {
            start[0] = stage.getX();
            start[1] = stage.getY();
            start[2] = stage.getWidth();
            start[3] = stage.getHeight();
            start[4] = e.getScreenX();
            start[5] = e.getScreenY();
            // Consumed so the press does not also reach the body or title bar beneath.
            e.consume();
        });
        handle.setOnMouseDragged(e -> {
            // Resizing is disabled while maximized, as the restore bounds would otherwise no
            // longer match.
            if (maximized) return;
            double dx = e.getScreenX() - start[4];
            double dy = e.getScreenY() - start[5];
            // JavaFX 21's GTK backend ignores a resize of this undecorated stage that sets one
            // dimension alone, so both are set first and the edges below change what they drag.
            stage.setWidth(stage.getWidth());
            stage.setHeight(stage.getHeight());
            if (right) {
                stage.setWidth(Math.max(MIN_WIDTH, start[2] + dx));
            }
            if (bottom) {
                stage.setHeight(Math.max(MIN_HEIGHT, start[3] + dy));
            }
            // The left edge moves x by the width change so the right edge stays put. Example: x
            // 100, width 800, dx +100 wants 700, clamped to 760, so x becomes 140 and the right
            // edge remains at 900.
            if (left) {
                double newWidth = Math.max(MIN_WIDTH, start[2] - dx);
                stage.setX(start[0] + (start[2] - newWidth));
                stage.setWidth(newWidth);
            }
            if (top) {
                // Works like the left edge: y shifts by the height change so the bottom edge stays
                // fixed.
                double newHeight = Math.max(MIN_HEIGHT, start[3] - dy);
                stage.setY(start[1] + (start[3] - newHeight));
                stage.setHeight(newHeight);
            }
            e.consume();
        });
    }
}
