/*
 * Checks ImageGrid's conversion to and from a BufferedImage, padding with a Margin, trimming, and
 * the size check in compare, all on the one 4x3 image built by grid.
 */
package io.valdavan.texture.resizer.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;

import lombok.val;
import org.junit.jupiter.api.Test;

class ImageGridTest {
    /** Pixels that all differ in every channel, none fully transparent. */
    private static int argb(int x, int y) {
        // The alpha byte runs from 0x10 to 0x93 and never reaches zero; the colour index y*4+x
        // goes up to 11, and 11 * 0x0b1d37 = 0x7A415D still fits in 24 bits, so it never spills
        // into alpha.
        return (0x10 + 0x40 * y + x) << 24 | (y * 4 + x) * 0x0b1d37;
    }

    private static ImageGrid grid() {
        val image = new BufferedImage(4, 3, BufferedImage.TYPE_4BYTE_ABGR);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 4; x++)
                image.setRGB(x, y, argb(x, y));
        return ImageGrid.fromImage(image, Paths.get("grid.png"));
    }

    @Test
    void fromImageAndToImageKeepEveryChannel() {
        val grid = grid();
        val image = grid.toImage();
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 4; x++)
                assertEquals(argb(x, y), image.getRGB(x, y));
        val colour = new Color(argb(2, 1), true);
        // Pixel takes alpha, blue, green and red in that order.
        assertEquals(new Pixel(colour.getAlpha(), colour.getBlue(), colour.getGreen(), colour.getRed()),
                grid.getGrid().apply(new Point(2, 1)));
    }

    @Test
    void applyPadsEachSideWithTransparentPixels() {
        val grid = grid();
        val padded = grid.apply(new Margin(1, 2, 3, 4));

        // Margin(1, 2, 3, 4) means top 1, bottom 2, left 3, right 4: width 3+4+4 = 11, height
        // 1+3+2 = 6, so 66 cells, of which 66 - 12 = 54 are padding.
        assertEquals(11, padded.getWidth());
        assertEquals(6, padded.getHeight());
        assertEquals(66, padded.getGrid().size());
        assertEquals(grid.getGrid().apply(new Point(0, 0)), padded.getGrid().apply(new Point(3, 1)));
        assertEquals(grid.getGrid().apply(new Point(3, 2)), padded.getGrid().apply(new Point(6, 3)));
        assertEquals(54, padded.getGrid().values().count(Pixel.TRANSPARENT::equals));
    }

    @Test
    void trimKeepsOnlyWhatLiesStrictlyBetweenTheBounds() {
        val grid = grid();
        val trimmed = grid.trimColumns(0, 3).trimLines(0, 2);

        assertEquals(2, trimmed.getWidth());
        assertEquals(1, trimmed.getHeight());
        assertEquals(2, trimmed.getGrid().size());
        assertEquals(grid.getGrid().apply(new Point(1, 1)), trimmed.getGrid().apply(new Point(0, 0)));
        assertEquals(grid.getGrid().apply(new Point(2, 1)), trimmed.getGrid().apply(new Point(1, 0)));
    }

    @Test
    void compareRefusesGridsOfOtherSizes() {
        val grid = grid();
        assertEquals(100F, grid.compare(grid));
        assertThrows(IllegalArgumentException.class, () -> grid.compare(grid.appendX(1)));
        assertThrows(IllegalArgumentException.class, () -> grid.compare(grid.appendY(1)));
    }
}
