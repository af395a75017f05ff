/*
 * Checks that zero alpha collapses a Pixel to TRANSPARENT and how compare scores channels.
 */
package io.valdavan.texture.resizer.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PixelTest {
    @Test
    void fullyTransparentPixelLosesItsColour() {
        assertEquals(Pixel.TRANSPARENT, new Pixel(0, 10, 20, 30));
        assertEquals(30, new Pixel(1, 10, 20, 30).getRed());
    }

    @Test
    void compareAveragesTheScaledChannelDifferences() {
        assertEquals(100F, Pixel.BLANK.compare(Pixel.BLANK));
        // Only blue differs, fully, so the channels score 100, 0, 100, 100, which average to 75.
        assertEquals(75F, new Pixel(255, 0, 7, 9).compare(new Pixel(255, 255, 7, 9)));
        assertEquals(0F, Pixel.TRANSPARENT.compare(Pixel.BLANK));
    }
}
