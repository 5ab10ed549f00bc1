package com.callera.library;

import com.callera.config.LibraryRef;
import com.callera.model.ImageRecord;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.image.Image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Thumbnail cache backed by files: a JPEG per image, keyed by hash. Thumbnails are
 * generated on demand by decoding the stored original with ImageIO and scaling it down to
 * at most {@link #THUMB_MAX_DIM} on its longest side. Misses generate on a single
 * background thread; decoded {@link Image}s are kept in a small LRU
 * ({@link #MEMORY_CACHE_CAPACITY} entries).
 */
public class ThumbnailCache {

    /** Generated thumbnails are scaled so their longest side is at most this. */
    private static final int THUMB_MAX_DIM = 512;

    /** Quality used when encoding a thumbnail JPEG. */
    private static final float JPEG_QUALITY = 0.9f;

    /** Capacity of the in-memory LRU of decoded thumbnail images. */
    private static final int MEMORY_CACHE_CAPACITY = 500;

    /** Extensions the display fallback may hand straight to JavaFX. */
    private static final Set<String> JAVAFX_FORMATS =
            Set.of("png", "jpg", "jpeg", "gif", "bmp");

    /**
     * A single daemon thread generates one thumbnail at a time and never keeps the JVM alive.
     * Queued work is dropped at exit.
     */
    private final ExecutorService generator = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thumbnail-generator");
        t.setDaemon(true);
        return t;
    });

    /** Hashes whose thumbnail is in flight, so repeated loads never queue the same source twice. */
    private final Set<String> generating = ConcurrentHashMap.newKeySet();

    /** LRU of decoded thumbnails; guarded by this object's lock. */
    private final Map<String, Image> memoryCache =
            new LinkedHashMap<String, Image>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
                    // Evaluated after each put, which holds the map at 500 entries.
                    return size() > MEMORY_CACHE_CAPACITY;
                }
            };

    /**
     * Ensures a thumbnail exists for {@code hash}, decoding {@code originalFile} (with
     * ImageIO) and writing it as JPEG when missing. Blocking.
     *
     * @throws IOException if decoding or writing fails
     */
    public void ensureThumbnail(LibraryRef lib, Path originalFile, String hash) throws IOException {
        Path thumbPath = lib.thumbPath(hash);
        // An existing thumbnail is returned as is and never rebuilt from the original.
        if (Files.isRegularFile(thumbPath)) {
            return;
        }
        Files.createDirectories(thumbPath.getParent());

        BufferedImage source = ImageIO.read(originalFile.toFile());
        if (source == null) {
            throw new IOException("Could not decode image for thumbnailing: " + originalFile);
        }

        // For 4000×3000 the scale is 512/4000 = 0.128, giving 512×384. For 300×200 the scale is
        // capped at 1.0, so the image is never enlarged.
        double scale = Math.min(1.0,
                THUMB_MAX_DIM / (double) Math.max(source.getWidth(), source.getHeight()));
        // Math.max keeps an extreme strip such as 10000×1 at least one pixel tall.
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = downscale(source, w, h);

        // The JPEG is written to ".part" and moved atomically, so load() never sees a half-written
        // thumbnail.
        Path partial = thumbPath.resolveSibling(thumbPath.getFileName() + ".part");
        writeJpeg(scaled, partial);
        Files.move(partial, thumbPath, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Scales {@code source} down to exactly {@code w}×{@code h}. Instead of one direct
     * bilinear draw, the source is halved repeatedly until just above the target before
     * the final draw, which gives a smoother result on large images.
     */
    static BufferedImage downscale(BufferedImage source, int w, int h) {
        BufferedImage current = source;
        int cw = source.getWidth();
        int ch = source.getHeight();
        // For 4000×3000 with a 512×384 target, the first pass draws 2000×1500. On the second pass
        // 1000/2 falls below 512, so it lands directly on 512×384.
        do {
            cw = Math.max(w, cw / 2);
            ch = Math.max(h, ch / 2);
            // When another halving would overshoot, land exactly on the target this pass.
            if (cw / 2 < w || ch / 2 < h) {
                cw = w;
                ch = h;
            }
            BufferedImage next = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            // Composite onto white so transparent PNG/GIF sources do not go black in JPEG.
            g.drawImage(current, 0, 0, cw, ch, Color.WHITE, null);
            g.dispose();
            current = next;
        } while (cw != w || ch != h);
        return current;
    }

    /** Encodes {@code image} as a JPEG at {@link #JPEG_QUALITY} to {@code file}. */
    private static void writeJpeg(BufferedImage image, Path file) throws IOException {
        ImageWriter writer =
                ImageIO.getImageWritersByFormatName("jpg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Returns a thumbnail image for the record, from the in-memory LRU, the on-disk
     * thumbnail, or — if the thumbnail is missing — by queuing its generation and
     * returning an image loaded in the background from the original for now. Returns
     * {@code null} when neither file exists, or when the thumbnail is missing and JavaFX
     * cannot read the original's format.
     */
    public synchronized Image load(LibraryRef lib, ImageRecord record) {
        String hash = record.hash();
        Image cached = memoryCache.get(hash);
        if (cached != null) {
            return cached;
        }

        Path thumbPath = lib.thumbPath(hash);
        if (Files.isRegularFile(thumbPath)) {
            // The arguments request a box of 512×512, preserve the ratio, smooth, and load in the
            // background, so the constructor returns without waiting.
            Image image = new Image(thumbPath.toUri().toString(), THUMB_MAX_DIM, THUMB_MAX_DIM,
                    true, true, true);
            // Cached while it may still be loading, and later hits return the same Image object.
            memoryCache.put(hash, image);
            return image;
        }

        // Thumbnail missing: generate it in the background and show the original meanwhile.
        Path original = record.isDeleted()
                ? lib.recyclePath(hash, record.ext())
                : lib.imagePath(hash, record.ext());
        if (!Files.isRegularFile(original)) {
            return null;
        }
        // add() returns false while a job for this hash is queued or running, so it is not
        // submitted again.
        if (generating.add(hash)) {
            generator.submit(() -> {
                try {
                    ensureThumbnail(lib, original, hash);
                } catch (IOException | RuntimeException ignored) {
                    // Best effort; the next load tries again.
                } finally {
                    // Cleared in finally, so a failed attempt can be retried by a later load.
                    generating.remove(hash);
                }
            });
        }
        if (!JAVAFX_FORMATS.contains(record.ext().toLowerCase(Locale.ROOT))) {
            return null; // no preview until the thumbnail is ready
        }
        Image image = new Image(original.toUri().toString(), THUMB_MAX_DIM, THUMB_MAX_DIM,
                true, true, true);
        // This preview built from the original stays cached under the hash until evict() or LRU
        // eviction removes it. Until then, later loads return it rather than the new thumbnail.
        memoryCache.put(hash, image);
        return image;
    }

    /** Drops a hash from the in-memory LRU, forcing the next {@link #load} to re-resolve it. */
    public void evict(String hash) {
        // Takes the same lock as load(), which guards the LinkedHashMap.
        synchronized (this) {
            memoryCache.remove(hash);
        }
    }
}
