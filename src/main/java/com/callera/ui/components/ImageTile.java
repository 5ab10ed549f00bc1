package com.callera.ui.components;

import com.callera.ui.common.Motion;
import com.callera.ui.common.Sounds;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

/**
 * A gallery tile: a card holding a corner-rounded thumbnail, with optional
 * overlays such as a favorite star pinned to a corner. Hovering lifts the
 * card via {@link Motion#hoverLift}.
 */
public class ImageTile extends StackPane implements TileGrid.Resizable {

    private static final double INSET = 10;
    private static final double RADIUS = 8;
    private static final double FILL_INSET = 3;
    private static final double FILL_RADIUS = 11;

    private final ImageView imageView;
    private final Rectangle clip;
    private final Image thumbnail;
    private final boolean fill;
    private double innerW, innerH;

    /** Inner inset of the tile: the band between card edge and thumbnail. */
    public static double insetFor(boolean fill) {
        return fill ? FILL_INSET : INSET;
    }

    public ImageTile(Image thumbnail, double size) {
        this(thumbnail, size, size, false);
    }

    /**
     * A {@code width} x {@code height} tile. In {@code fill} mode the thumbnail
     * is cropped to cover the whole card; otherwise it fits inside with a band
     * around it.
     */
    public ImageTile(Image thumbnail, double width, double height, boolean fill) {
        this.thumbnail = thumbnail;
        this.fill = fill;
        getStyleClass().add("image-tile");
        if (fill) getStyleClass().add("image-tile-fill");

        double radius = fill ? FILL_RADIUS : RADIUS;
        imageView = new ImageView(thumbnail);
        // In fill mode the ratio is not preserved: cover() sets a viewport with the box's aspect,
        // so stretching it to the fit size does not distort the image.
        imageView.setPreserveRatio(!fill);
        imageView.setSmooth(true);
        clip = new Rectangle();
        clip.setArcWidth(radius * 2);
        clip.setArcHeight(radius * 2);
        imageView.setClip(clip);

        // The image's dimensions may arrive asynchronously, so re-fit once they do.
        if (thumbnail != null) {
            // Fires only when the image size changes, so an image already loaded is fitted by the
            // setTileSize call below.
            thumbnail.widthProperty().addListener((o, a, b) -> fit());
            thumbnail.heightProperty().addListener((o, a, b) -> fit());
        }

        setTileSize(width, height);
        getChildren().add(imageView);
        Motion.hoverLift(this, 3);
    }

    /**
     * Resizes the tile in place, refitting the image rather than replacing any
     * node. Untouched when the size hasn't changed.
     */
    @Override
    public void setTileSize(double width, double height) {
        // Exact match on both preferred dimensions skips the refit entirely.
        if (width == getPrefWidth() && height == getPrefHeight()) return;
        setPrefSize(width, height);
        setMinSize(width, height);
        setMaxSize(width, height);

        // Clip rounds only the image: the card behind it is the frame.
        double inset = fill ? FILL_INSET : INSET;
        // For example, a 200x150 tile gives a 180x130 image box, or 194x144 in fill mode.
        innerW = width - inset * 2;
        innerH = height - inset * 2;
        imageView.setFitWidth(innerW);
        imageView.setFitHeight(innerH);
        // The clip starts as the full box; in fit mode fitClip then narrows it to the image's
        // proportions.
        clip.setWidth(innerW);
        clip.setHeight(innerH);
        fit();
    }

    private void fit() {
        if (thumbnail == null) return;
        if (fill) {
            cover(imageView, thumbnail, innerW, innerH);
        } else {
            fitClip(clip, thumbnail, innerW, innerH);
        }
    }

    /** Shrinks a rounded clip to the image's aspect ratio inside the tile. */
    private static void fitClip(Rectangle clip, Image image, double boxW, double boxH) {
        // A zero size means the image is still loading; the size listeners call back here once it
        // arrives.
        if (image.getWidth() <= 0 || image.getHeight() <= 0) return;
        // For example, a 400x200 image in a 180x130 box scales by min(0.45, 0.65) = 0.45, giving a
        // 180x90 clip that matches the preserved-ratio view.
        double scale = Math.min(boxW / image.getWidth(), boxH / image.getHeight());
        clip.setWidth(image.getWidth() * scale);
        clip.setHeight(image.getHeight() * scale);
    }

    /**
     * Crops the image to the tile's aspect ratio: the viewport keeps the
     * centered region of the source that fills the tile with no gaps.
     */
    private static void cover(ImageView view, Image image, double boxW, double boxH) {
        if (image.getWidth() <= 0 || image.getHeight() <= 0) return;
        // For example, a 400x200 image in a 194x144 box scales by max(0.485, 0.72) = 0.72, so the
        // viewport is about 269x200 at x of about 65, y 0.
        double scale = Math.max(boxW / image.getWidth(), boxH / image.getHeight());
        double w = boxW / scale, h = boxH / scale;
        view.setViewport(new Rectangle2D((image.getWidth() - w) / 2,
                (image.getHeight() - h) / 2, w, h));
    }

    /** Marks the tile with a solid favorite star; returns the tile for chaining. */
    public ImageTile favorite(boolean favorite) {
        // False adds nothing and removes nothing, so a star added earlier stays.
        if (!favorite) return this;
        Label star = new Label(null, new Icon("favorite-filled", 15));
        star.getStyleClass().addAll("image-tile-badge", "on");
        overlay(star, Pos.TOP_RIGHT);
        return this;
    }

    /**
     * An interactive favorite star, kept visible when {@code alwaysShown}.
     * Clicks toggle the state, report it to {@code onChange}, and don't reach
     * the tile.
     */
    public ImageTile favoriteToggle(boolean favorite, boolean alwaysShown,
                                    Consumer<Boolean> onChange) {
        Label star = new Label();
        star.getStyleClass().addAll("image-tile-badge", "tile-favorite");
        if (alwaysShown) star.getStyleClass().add("always-shown");
        // A one-element array lets the press handler flip the state captured by the lambdas.
        boolean[] state = {favorite};
        Runnable sync = () -> {
            star.setGraphic(new Icon(state[0] ? "favorite-filled" : "favorite", 15));
            // Removing before adding keeps "on" from being listed twice.
            star.getStyleClass().remove("on");
            if (state[0]) star.getStyleClass().add("on");
            star.setTooltip(new Tooltip(state[0] ? "Unfavorite" : "Favorite"));
        };
        sync.run();
        star.setOnMousePressed(e -> {
            // Consumed first so the press never reaches the tile's own handlers.
            e.consume();
            state[0] = !state[0];
            sync.run();
            // This pops the new graphic that sync just installed, and only when turning a favorite
            // on.
            if (state[0]) Motion.pop(star.getGraphic());
            Sounds.play(state[0] ? Sounds.Sound.FAVORITE : Sounds.Sound.UNFAVORITE);
            onChange.accept(state[0]);
        });
        overlay(star, Pos.TOP_RIGHT);
        return this;
    }

    /** Pins a node to a position on the tile with a small margin. */
    public ImageTile overlay(Node node, Pos position) {
        StackPane.setAlignment(node, position);
        StackPane.setMargin(node, new Insets(12));
        getChildren().add(node);
        return this;
    }

    /** Marks the tile as picked in a selection, adding or dropping the "selected" style. */
    public void setSelected(boolean selected) {
        if (selected) {
            if (!getStyleClass().contains("selected")) getStyleClass().add("selected");
        } else {
            getStyleClass().remove("selected");
        }
    }
}
