package com.callera.ui.components;

import com.callera.ui.common.Shortcuts;
import com.callera.ui.common.Shortcuts.Action;
import com.callera.ui.common.Sounds;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Shows one image fitted to its area, with the study aids: grayscale, blur, a value study,
 * invert, brightness and contrast, a grid, flips, rotation and zoom. Every aid changes only what
 * is shown, never the file. Hosts put {@link #toolButtons()} in their toolbar and pass their
 * keys to {@link #handle}.
 */
public class ImageViewer extends Region {

    private static final double ZOOM_STEP = 1.25;
    private static final int GRID_DIVISIONS = 4;
    private static final Set<Action> LOOKS =
            EnumSet.of(Action.GRAYSCALE, Action.BLUR, Action.VALUES, Action.INVERT, Action.GRID);

    private final ImageView imageView = new ImageView();
    private final Group gridLines = new Group();
    /** The image and its grid, scaled, flipped and rotated together about their centre. */
    private final Group content = new Group(imageView, gridLines);
    private final ColorAdjust colorAdjust = new ColorAdjust();
    private final GaussianBlur gaussianBlur = new GaussianBlur(20);
    private final VBox adjustPanel;
    private final Map<Action, ButtonBase> buttons = new EnumMap<>(Action.class);
    private final List<Node> toolButtons = new ArrayList<>();

    private Image source;
    private double inset;
    /** While fitted, the scale follows the area's size; zooming leaves that mode. */
    private boolean fitted = true;
    private double scale = 1;
    private double panX, panY;
    private double dragX, dragY;
    private int rotation;
    private boolean grayscale, blur, invert, grid, flipH, flipV;
    /** Tones of the value study, 0 when it is off. */
    private int tones;

    public ImageViewer() {
        getStyleClass().add("image-viewer");
        setMinSize(0, 0);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        imageView.setSmooth(true);
        imageView.setEffect(colorAdjust);
        gridLines.getStyleClass().add("viewer-grid");
        content.setManaged(false);

        Slider brightness = new Slider(-1, 1, 0);
        Slider contrast = new Slider(-1, 1, 0);
        colorAdjust.brightnessProperty().bind(brightness.valueProperty());
        colorAdjust.contrastProperty().bind(contrast.valueProperty());
        adjustPanel = new VBox(8, new Label("Brightness"), brightness, new Label("Contrast"), contrast,
                AppButton.ghost("Reset", () -> {
                    brightness.setValue(0);
                    contrast.setValue(0);
                }).small());
        adjustPanel.getStyleClass().add("viewer-panel");
        adjustPanel.setPadding(new Insets(12));
        adjustPanel.setManaged(false);
        adjustPanel.setVisible(false);
        // Dragging a slider must neither pan nor zoom the image behind it.
        adjustPanel.addEventHandler(MouseEvent.ANY, MouseEvent::consume);
        getChildren().addAll(content, adjustPanel);

        addTool(Action.GRAYSCALE, "brush", true);
        addTool(Action.BLUR, "brush", true);
        addTool(Action.VALUES, "brush", true);
        addTool(Action.INVERT, "brush", true);
        addTool(Action.ADJUST, "settings", true);
        addTool(Action.GRID, "gallery", true);
        addTool(Action.FLIP_H, "arrow-right", true);
        addTool(Action.FLIP_V, "arrow-up", true);
        addTool(Action.ROTATE_LEFT, "restart", false);
        addTool(Action.ROTATE_RIGHT, "restart", false);
        addTool(Action.ZOOM_OUT, "minimize", false);
        addTool(Action.ZOOM_IN, "plus", false);
        addTool(Action.FIT, "fullscreen-exit", false);
        addTool(Action.ACTUAL_SIZE, "maximize", false);

        setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                if (fitted) {
                    zoomTo(scale * 2);
                } else {
                    fit();
                }
            }
        });
        setOnMousePressed(e -> {
            dragX = e.getX() - panX;
            dragY = e.getY() - panY;
        });
        // Only a zoomed image moves; a fitted one stays centred.
        setOnMouseDragged(e -> {
            if (!fitted) {
                panX = e.getX() - dragX;
                panY = e.getY() - dragY;
                requestLayout();
            }
        });
    }

    private void addTool(Action action, String icon, boolean toggle) {
        ButtonBase button;
        if (toggle) {
            ToggleButton t = AppButton.withIcon(AppButton.toggle(null, AppButton.Variant.GHOST), icon);
            t.getStyleClass().add("btn-icon");
            t.setTooltip(new Tooltip(Shortcuts.hint(action)));
            t.setOnAction(e -> handle(action));
            button = t;
        } else {
            button = AppButton.icon(icon, Shortcuts.hint(action), () -> handle(action));
        }
        buttons.put(action, button);
        toolButtons.add(button);
    }

    /** The viewer's tool buttons, the same instances on every call. */
    public List<Node> toolButtons() {
        return toolButtons;
    }

    /** Shows {@code image}, or nothing for null or an image that failed to load. */
    public void setImage(Image image) {
        source = image;
        // An image still loading in the background is shown, and fitted again, once it is done.
        if (image != null && image.getProgress() < 1) {
            image.progressProperty().addListener((o, was, now) -> {
                if (now.doubleValue() >= 1 && source == image) {
                    render();
                }
            });
        }
        render();
    }

    /** Fits the image to the area, less the inset, and undoes zoom and panning. */
    public void fit() {
        fitted = true;
        panX = 0;
        panY = 0;
        requestLayout();
    }

    /** Space kept free around the fitted image. */
    public void setInset(double inset) {
        this.inset = inset;
        requestLayout();
    }

    /** Closes the brightness and contrast panel; false if it wasn't open. */
    public boolean closePanel() {
        if (!adjustPanel.isVisible()) {
            return false;
        }
        toggleAdjustPanel();
        return true;
    }

    /**
     * Carries out one of the viewer's actions.
     *
     * @return false for an action the viewer has no part in
     */
    public boolean handle(Action action) {
        switch (action) {
            case GRAYSCALE -> grayscale = !grayscale;
            case BLUR -> blur = !blur;
            case VALUES -> tones = tones == 0 ? 2 : tones == 4 ? 0 : tones + 1;
            case INVERT -> invert = !invert;
            case ADJUST -> toggleAdjustPanel();
            case GRID -> grid = !grid;
            case FLIP_H -> flipH = !flipH;
            case FLIP_V -> flipV = !flipV;
            case ROTATE_LEFT -> rotation = (rotation + 330) % 360;
            case ROTATE_RIGHT -> rotation = (rotation + 30) % 360;
            case ZOOM_IN -> zoomTo(scale * ZOOM_STEP);
            case ZOOM_OUT -> zoomTo(scale / ZOOM_STEP);
            case FIT -> fit();
            case ACTUAL_SIZE -> {
                zoomTo(1);
                panX = 0;
                panY = 0;
            }
            default -> {
                return false;
            }
        }
        // Only a change of look rebuilds the picture; moving or turning it is a new layout.
        if (LOOKS.contains(action)) {
            render();
        } else {
            syncButtons();
            requestLayout();
        }
        return true;
    }

    private void toggleAdjustPanel() {
        boolean open = !adjustPanel.isVisible();
        adjustPanel.setVisible(open);
        Sounds.play(open ? Sounds.Sound.TOGGLE_ON : Sounds.Sound.TOGGLE_OFF);
        syncButtons();
    }

    private void zoomTo(double newScale) {
        fitted = false;
        scale = Math.max(0.02, Math.min(32, newScale));
        requestLayout();
    }

    /** Rebuilds what is shown from the source image and the aids that are on. */
    private void render() {
        Image shown = source == null || source.isError() || source.getProgress() < 1 ? null : source;
        if (shown != null && (invert || tones > 0)) {
            shown = remap(shown);
        }
        imageView.setImage(shown);
        colorAdjust.setSaturation(grayscale ? -1 : 0);
        colorAdjust.setInput(blur ? gaussianBlur : null);
        gridLines.getChildren().clear();
        if (grid && shown != null) {
            double w = shown.getWidth();
            double h = shown.getHeight();
            for (int i = 1; i < GRID_DIVISIONS; i++) {
                gridLines.getChildren().addAll(
                        new Line(w * i / GRID_DIVISIONS, 0, w * i / GRID_DIVISIONS, h),
                        new Line(0, h * i / GRID_DIVISIONS, w, h * i / GRID_DIVISIONS));
            }
        }
        syncButtons();
        requestLayout();
    }

    /** A copy of the image with the value study and the inversion applied to every pixel. */
    private WritableImage remap(Image image) {
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        WritableImage out = new WritableImage(w, h);
        WritablePixelFormat<IntBuffer> format = PixelFormat.getIntArgbInstance();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            image.getPixelReader().getPixels(0, y, w, 1, format, row, 0, w);
            for (int x = 0; x < w; x++) {
                int argb = row[x];
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                if (tones > 0) {
                    // Luminance in tones equal steps from black to white.
                    double luminance = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255;
                    int step = Math.min(tones - 1, (int) (luminance * tones));
                    r = g = b = (int) Math.round(255.0 * step / (tones - 1));
                }
                if (invert) {
                    r = 255 - r;
                    g = 255 - g;
                    b = 255 - b;
                }
                row[x] = (argb & 0xff000000) | (r << 16) | (g << 8) | b;
            }
            out.getPixelWriter().setPixels(0, y, w, 1, format, row, 0, w);
        }
        return out;
    }

    private void syncButtons() {
        select(Action.GRAYSCALE, grayscale);
        select(Action.BLUR, blur);
        select(Action.VALUES, tones > 0);
        select(Action.INVERT, invert);
        select(Action.ADJUST, adjustPanel.isVisible());
        select(Action.GRID, grid);
        select(Action.FLIP_H, flipH);
        select(Action.FLIP_V, flipV);
    }

    private void select(Action action, boolean on) {
        ((ToggleButton) buttons.get(action)).setSelected(on);
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();
        Image shown = imageView.getImage();
        if (shown != null) {
            double w = shown.getWidth();
            double h = shown.getHeight();
            if (fitted) {
                // The fit allows for rotation by fitting the rotated image's bounding box.
                double angle = Math.toRadians(rotation);
                double boxW = Math.abs(w * Math.cos(angle)) + Math.abs(h * Math.sin(angle));
                double boxH = Math.abs(w * Math.sin(angle)) + Math.abs(h * Math.cos(angle));
                scale = Math.max(0.01, Math.min((width - 2 * inset) / boxW, (height - 2 * inset) / boxH));
            }
            // Scale and rotation pivot on the content's centre, so it is placed by its centre.
            content.setLayoutX(width / 2 - w / 2 + panX);
            content.setLayoutY(height / 2 - h / 2 + panY);
            content.setScaleX(flipH ? -scale : scale);
            content.setScaleY(flipV ? -scale : scale);
            content.setRotate(rotation);
            for (Node line : gridLines.getChildren()) {
                ((Line) line).setStrokeWidth(1 / scale);
            }
        }
        double panelWidth = adjustPanel.prefWidth(-1);
        adjustPanel.resizeRelocate(width - panelWidth - 12, 12, panelWidth, adjustPanel.prefHeight(panelWidth));
    }
}
