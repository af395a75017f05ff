/*
 * Holds one integer x, y coordinate, compared by value through Lombok.
 */
package io.valdavan.texture.resizer.beans;

import lombok.Data;

@Data
public class Point {
    private final int x;
    private final int y;
}
