/*
 * Shows a playlist of two images on the Playlists screen in a real window, then checks three
 * things. Double-clicking a tile opens the viewer and can step from the PNG to the WebP. Removing
 * the cover tile moves the cover badge onto the remaining tile. Each study-aid key visibly changes
 * the viewer. Viewer changes are detected by comparing pixel snapshots of the viewer node before
 * and after each key.
 */
package com.callera.ui.gallery;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.SortOrder;
import com.callera.ui.Fx;
import com.callera.ui.playlist.PlaylistView;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A playlist's tiles, opening its images in the viewer, and the viewer's study aids, as a user does. */
class ImageViewingTest {

    private LibraryService library;
    private Stage stage;
    private PlaylistView playlists;

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    /** A playlist holding a PNG, then a WebP, shown on the Playlists screen. */
    @BeforeEach
    void showPlaylist(@TempDir Path dir) throws Exception {
        library = new LibraryService(dir.resolve("lib").toString());
        // Coloured and lopsided, so every flip, rotation and tone change shows.
        BufferedImage picture = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        // Pixels in the top-left 30×20 block are white. Elsewhere red is 2x, green is 3y and blue
        // is 90, so all three channels vary. At the far corner x=119 gives red 238 and y=79 gives
        // green 237, both under 256.
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                picture.setRGB(x, y, x < 30 && y < 20 ? 0xffffff : (x * 2 << 16) | (y * 3 << 8) | 90);
            }
        }
        Path png = dir.resolve("a-gradient.png");
        ImageIO.write(picture, "png", png.toFile());
        Path webp = dir.resolve("b-sample.webp");
        // The WebP comes from a test resource. A width of 64 and a height of 48 are expected for
        // it below.
        try (InputStream in = getClass().getResourceAsStream("/sample.webp")) {
            Files.copy(in, webp);
        }
        // Fx.importFiles probes each file and imports both in one batch with no tags.
        Fx.importFiles(library, png, webp);
        int playlist = library.playlists().create("Study");
        // Items are added in name order, so a-gradient.png comes first and is the playlist's first
        // tile.
        for (ImageRecord image : library.images().query(new Filter.All(), SortOrder.NAME, null)) {
            library.playlists().addItem(playlist, image.id());
        }
        // The callback taking an id is given a no-op, since these tests do not follow it.
        playlists = Fx.call(() -> new PlaylistView(library, id -> {}));
        stage = Fx.show(playlists);
        Fx.waitUntil("the playlist's tiles show",
                () -> playlists.lookupAll(".image-tile").size() == 2);
    }

    @AfterEach
    void close() {
        Fx.run(stage::close);
        library.close();
    }

    @Test
    void doubleClickingATileShowsThePngThenTheWebpInTheViewer() {
        Fx.press(playlists.lookupAll(".image-tile").iterator().next(), 2);
        Node detail = playlists.lookup(".image-detail-view");
        ImageView shown = (ImageView) detail.lookup(".image-viewer .image-view");
        // A width of 120 tells the PNG apart from the 64-wide WebP.
        Fx.waitUntil("the PNG shows", () -> detail.isVisible() && shown.getImage() != null
                && shown.getImage().getWidth() == 120);
        // RIGHT steps to the next image in the playlist, which is the WebP.
        Fx.key(detail, KeyCode.RIGHT);
        Fx.waitUntil("the WebP shows", () -> shown.getImage() != null
                && shown.getImage().getWidth() == 64 && shown.getImage().getHeight() == 48);
    }

    @Test
    void removingTheCoverTileByItsButtonMakesTheNextImageTheCover() {
        // The first tile is the cover, since the PNG was added first.
        Node first = playlists.lookupAll(".image-tile").iterator().next();
        Fx.click(Fx.button(first, "Remove from playlist"));
        Fx.waitUntil("the remaining tile carries the cover badge", () -> {
            Set<Node> tiles = playlists.lookupAll(".image-tile");
            // Only one tile remains, and it must carry the cover badge.
            return tiles.size() == 1 && tiles.iterator().next().lookup(".tile-cover-badge") != null;
        });
    }

    @Test
    void everyStudyAidKeyChangesWhatIsShownAndEscClosesThePanel() {
        Fx.press(playlists.lookupAll(".image-tile").iterator().next(), 2);
        Node detail = playlists.lookup(".image-detail-view");
        Node viewer = detail.lookup(".image-viewer");
        ImageView shown = (ImageView) viewer.lookup(".image-view");
        // Key presses are only meaningful once an image is in the view.
        Fx.waitUntil("the image shows", () -> shown.getImage() != null);
        // Zoom out comes before Fit and 100 % so that each of them has something to change.
        for (KeyCode key : new KeyCode[]{KeyCode.G, KeyCode.B, KeyCode.L, KeyCode.L, KeyCode.L,
                KeyCode.L, KeyCode.I, KeyCode.R, KeyCode.H, KeyCode.V, KeyCode.OPEN_BRACKET,
                KeyCode.CLOSE_BRACKET, KeyCode.EQUALS, KeyCode.MINUS, KeyCode.MINUS,
                KeyCode.DIGIT0, KeyCode.DIGIT1, KeyCode.A, KeyCode.ESCAPE}) {
            // A snapshot is taken before and after each key. Any key that leaves every pixel as it
            // was fails with its own name.
            int[] before = pixels(viewer);
            Fx.key(detail, key);
            assertFalse(Arrays.equals(before, pixels(viewer)), key + " changes the view");
        }
        // Esc was the last key and it changed the view, yet the detail view stays visible.
        assertTrue(Fx.call(detail::isVisible), "Esc closed only the panel, not the viewer");
    }

    private static int[] pixels(Node node) {
        return Fx.call(() -> {
            // The snapshot renders the node and its children as shown, with default parameters.
            WritableImage image = node.snapshot(null, null);
            int w = (int) image.getWidth();
            int h = (int) image.getHeight();
            int[] out = new int[w * h];
            // The pixels are read as ARGB ints, row after row with a stride of w, so two snapshots
            // of the same size compare element by element.
            image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), out, 0, w);
            return out;
        });
    }
}
