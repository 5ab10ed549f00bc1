/*
 * Checks that downscale lands on the exact requested size, and that it still returns an RGB copy
 * when no shrinking is needed.
 */
package com.callera.library;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ThumbnailCacheTest {

    @Test
    void downscaleReachesTheExactTargetSize() {
        BufferedImage source = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
        // 4000×3000 halves to 2000×1500; the next halving would be 1000×750, and 500 < 512, so
        // that pass lands straight on 512×384.
        BufferedImage scaled = ThumbnailCache.downscale(source, 512, 384);
        Assertions.assertEquals(512, scaled.getWidth());
        Assertions.assertEquals(384, scaled.getHeight());
    }

    @Test
    void downscaleKeepsASmallImageAtItsOwnSize() {
        BufferedImage source = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
        BufferedImage scaled = ThumbnailCache.downscale(source, 300, 200);
        Assertions.assertEquals(300, scaled.getWidth());
        Assertions.assertEquals(200, scaled.getHeight());
        // Even at equal size one pass runs, drawing into a TYPE_INT_RGB buffer, so the ARGB source
        // comes back as RGB.
        Assertions.assertEquals(BufferedImage.TYPE_INT_RGB, scaled.getType());
    }
}
