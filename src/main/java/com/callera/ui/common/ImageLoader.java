package com.callera.ui.common;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * Loads an image file for display without blocking the UI. Formats JavaFX reads itself load in
 * the background through {@link Image}; the rest (WebP) are decoded with ImageIO on the file
 * I/O pool.
 */
public final class ImageLoader {

    /** Extensions JavaFX decodes on its own. */
    private static final Set<String> JAVAFX_FORMATS = Set.of("png", "jpg", "jpeg", "gif", "bmp");

    private ImageLoader() {}

    /**
     * Loads {@code file} scaled to fit {@code maxWidth}×{@code maxHeight} with its ratio kept, or
     * at its natural size when both are 0. {@code onLoaded} runs on the FX thread, with null when
     * the file can't be read or decoded. The image handed over may still be loading.
     */
    public static void load(Path file, int maxWidth, int maxHeight, Consumer<Image> onLoaded) {
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (JAVAFX_FORMATS.contains(ext) && Files.isReadable(file)) {
            onLoaded.accept(new Image(file.toUri().toString(), maxWidth, maxHeight, true, true, true));
            return;
        }
        AsyncTask.runIo(() -> decode(file, maxWidth, maxHeight), onLoaded, error -> onLoaded.accept(null));
    }

    /** Decodes with ImageIO; null when no reader accepts the file. */
    private static Image decode(Path file, int maxWidth, int maxHeight) {
        BufferedImage source;
        try {
            source = ImageIO.read(file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (source == null) {
            return null;
        }
        double scale = maxWidth <= 0 || maxHeight <= 0 ? 1 : Math.min(1, Math.min(
                maxWidth / (double) source.getWidth(), maxHeight / (double) source.getHeight()));
        if (scale < 1) {
            int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            source = scaled;
        }
        return SwingFXUtils.toFXImage(source, null);
    }
}
