package io.valdavan.texture.resizer.beans;

import lombok.Data;

/**
 * Transparent pixels added on each side of an image; constructor order is top, bottom, left,
 * right.
 */
@Data
public class Margin {
    private final int top;
    private final int bottom;
    private final int left;
    private final int right;
}
