package com.callera.ui.components;

import com.callera.db.dao.SettingDao;
import com.callera.model.ImageRecord;

/**
 * The user's chosen tile style — layout ({@link TileGrid.Layout}) and whether
 * thumbnails fill their tiles. Persisted through {@code settings}.
 */
public record TileStyle(TileGrid.Layout layout, boolean fill) {

    private static final String LAYOUT_KEY = "tile_layout";
    private static final String FILL_KEY = "tile_fill";
    private static final double MIN_ASPECT = 0.4;
    private static final double MAX_ASPECT = 2.5;

    /** Loads the persisted style, defaulting to square + fit. */
    public static TileStyle load(SettingDao settings) {
        // A missing or unrecognised layout value loads as square, and anything but "fill" loads as
        // fit.
        return new TileStyle(
                "masonry".equals(settings.get(LAYOUT_KEY).orElse(null))
                        ? TileGrid.Layout.MASONRY : TileGrid.Layout.SQUARE,
                "fill".equals(settings.get(FILL_KEY).orElse(null)));
    }

    /** Saves this style. */
    public void save(SettingDao settings) {
        settings.set(LAYOUT_KEY, layout == TileGrid.Layout.MASONRY ? "masonry" : "square");
        settings.set(FILL_KEY, fill ? "fill" : "fit");
    }

    /** Returns a copy with a different layout. */
    public TileStyle withLayout(TileGrid.Layout newLayout) {
        return new TileStyle(newLayout, fill);
    }

    /** Returns a copy with a different fill. */
    public TileStyle withFill(boolean newFill) {
        return new TileStyle(layout, newFill);
    }

    /** Height a grid should give a tile of {@code width} for {@code record}: square, or its aspect-preserving height for masonry. */
    public double heightFor(ImageRecord record, double width) {
        if (layout == TileGrid.Layout.SQUARE) return width;
        // Aspect is clamped so extreme panoramas don't make unbounded tiles.
        double aspect = record.width() > 0 && record.height() > 0
                ? (double) record.height() / record.width() : 1.0;
        // For example, a 100×1000 image (aspect 10) is capped at 2.5.
        aspect = Math.max(MIN_ASPECT, Math.min(MAX_ASPECT, aspect));
        double inset = ImageTile.insetFor(fill);
        // Only the area inside the inset scales with the aspect. With inset i, width 200 at aspect
        // 1.5 gives 300 − i.
        return Math.round((width - 2 * inset) * aspect + 2 * inset);
    }
}
