/*
 * Immutable ARGB colour with each channel held as an int meant to lie in 0..255, as filled from
 * bytes by ImageGrid.fromImage, with a 0..100 similarity score and conversion to a packed AWT int.
 */
package io.valdavan.texture.resizer.beans;

import java.awt.Color;

import lombok.Data;
import lombok.val;

@Data
public class Pixel {
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 255;

    /**
     * Used by ImageGrid as the fill for padding.
     */
    public static final Pixel TRANSPARENT = new Pixel(MIN_VALUE, MIN_VALUE, MIN_VALUE, MIN_VALUE);
    public static final Pixel BLANK = new Pixel(MAX_VALUE, MAX_VALUE, MAX_VALUE, MAX_VALUE);

    private final int alpha;
    private final int blue;
    private final int green;
    private final int red;

    public Pixel(int alpha, int blue, int green, int red) {
        // Zeroing the colour when alpha is zero makes every fully transparent pixel equal to
        // TRANSPARENT, so compare and @Data equality ignore hidden colour.
        this.alpha = alpha;

        // Un pixel totalement transparent n'a pas de couleur
        if (alpha == MIN_VALUE) {
            this.blue = MIN_VALUE;
            this.green = MIN_VALUE;
            this.red = MIN_VALUE;
        } else {
            this.blue = blue;
            this.green = green;
            this.red = red;
        }
    }

    /**
     * Each channel difference is scaled to 0..1, averaged and put on 0..100. Example: only blue
     * differs by 255, giving 100 - 25 = 75.
     */
    public float compare(Pixel otherPixel) {
        val diffAlpha = Math.abs(this.alpha - otherPixel.alpha) / (float) MAX_VALUE;
        val diffBlue = Math.abs(this.blue - otherPixel.blue) / (float) MAX_VALUE;
        val diffGreen = Math.abs(this.green - otherPixel.green) / (float) MAX_VALUE;
        val diffRed = Math.abs(this.red - otherPixel.red) / (float) MAX_VALUE;
        // Identical pixels score 100 and fully opposite ones, such as TRANSPARENT against BLANK,
        // score 0.
        return Math.min(100.0F - ((diffAlpha + diffBlue + diffGreen + diffRed) / 4.0F) * 100.0F, 100.0F);
    }

    public int toPixel() {
        // java.awt.Color rejects any channel outside 0..255 with IllegalArgumentException, so
        // out-of-range values fail here.
        return new Color(this.red, this.green, this.blue, this.alpha).getRGB();
    }
}
