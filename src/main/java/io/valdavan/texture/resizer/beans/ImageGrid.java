/*
 * Immutable raster of Pixel values keyed by Point, used to load an image, compare two images, pad
 * with transparent borders and crop rows or columns. fromImage unpacks the raw bytes, each
 * transformation returns a new grid whose map is rebuilt with shifted keys, and toImage writes the
 * map back to an ARGB BufferedImage. width and height are kept beside the map, and compare and the
 * padding methods rely on them matching the keys, so every point from (0,0) to (width-1,height-1)
 * is expected to be present.
 */
package io.valdavan.texture.resizer.beans;

import com.google.common.base.Preconditions;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.file.Path;
import java.util.function.Function;

import lombok.Data;
import lombok.val;

@Data
public class ImageGrid {
    private final int width;
    private final int height;
    private final Map<Point, Pixel> grid;
    private final Path path;

    public static ImageGrid fromImage(BufferedImage image, Path path) {
        // The cast requires a byte-backed raster; four bytes per pixel are read in the order
        // alpha, blue, green, red, matching the Pixel constructor.
        val pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        val width = image.getWidth();
        val height = image.getHeight();

        Map<Point, Pixel> grid = HashMap.empty();
        int pixelLength = 4;
        int pixel = 0;
        int row = 0;
        int col = 0;
        // The body runs before the bound check, so the buffer must hold at least one pixel; col
        // wraps to 0 and row advances each time col reaches width, e.g. width 3 maps byte 12 to
        // (0,1).
        do {
            grid = grid.put(new Point(col, row),
                    new Pixel(
                            pixels[pixel] & 0xff,
                            pixels[pixel + 1] & 0xff,
                            pixels[pixel + 2] & 0xff,
                            pixels[pixel + 3] & 0xff
                    )
            );

            if (++col == width) {
                col = 0;
                row++;
            }
            pixel += pixelLength;
        } while (pixel < pixels.length);

        return new ImageGrid(width, height, grid, path);
    }

    public BufferedImage toImage() {
        val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Points absent from the map keep the image's initial zero value, i.e. fully transparent.
        grid.forEach(t -> image.setRGB(t._1.getX(), t._1.getY(), t._2.toPixel()));
        return image;
    }

    public float compare(ImageGrid otherImage) {
        Preconditions.checkArgument(width == otherImage.width, "Les largeurs doivent \u00c3\u00aatre identiques");
        Preconditions.checkArgument(height == otherImage.height, "Les hauteurs doivent \u00c3\u00aatre identiques");

        // Visits every point row by row, sums the 0..100 per-pixel scores and divides by the pixel
        // count, giving the mean similarity; vavr's Map.apply throws if a point is missing from
        // either grid.
        return List.range(0, height).flatMap(h -> List.range(0, width).map(w -> new Point(w, h)))
                .map(p -> grid.apply(p).compare(otherImage.grid.apply(p))).sum().floatValue() / (width * height);
    }

    public ImageGrid apply(Margin margin) {
        // Horizontal padding comes first so the vertical padding then spans the widened width and
        // fills the corners; e.g. a 2x2 grid with margin 1 on every side becomes 4x4 with 12
        // transparent pixels.
        return this.prependX(margin.getLeft()).appendX(margin.getRight())
                .prependY(margin.getTop()).appendY(margin.getBottom());
    }

    public ImageGrid prependX(int offset) {
        if (offset == 0)
            return this;
        // Existing keys are shifted right by offset, so the new transparent columns 0..offset-1
        // never collide with them in the merge.
        return new ImageGrid(this.width + offset, this.height,
                this.grid.mapKeys(p -> new Point(p.getX() + offset, p.getY()))
                        .merge(List.range(0, offset)
                                .flatMap(x -> List.range(0, this.height)
                                        .map(y -> new Point(x, y)))
                                .toMap(p -> Tuple.of(p, Pixel.TRANSPARENT))),
                path);
    }

    public ImageGrid appendX(int offset) {
        if (offset == 0)
            return this;

        // New columns start at the current width, so appending after prependX lands past the
        // shifted content.
        return new ImageGrid(this.width + offset, this.height,
                this.grid.merge(List.range(this.width, this.width + offset)
                        .flatMap(x -> List.range(0, this.height)
                                .map(y -> new Point(x, y)))
                        .toMap(p -> Tuple.of(p, Pixel.TRANSPARENT))),
                path);
    }

    public ImageGrid prependY(int offset) {
        if (offset == 0)
            return this;

        return new ImageGrid(this.width, this.height + offset,
                this.grid.mapKeys(p -> new Point(p.getX(), p.getY() + offset))
                        .merge(List.range(0, offset)
                                .flatMap(y -> List.range(0, this.width)
                                        .map(x -> new Point(x, y)))
                                .toMap(p -> Tuple.of(p, Pixel.TRANSPARENT))),
                path);
    }

    public ImageGrid appendY(int offset) {
        if (offset == 0)
            return this;

        return new ImageGrid(this.width, this.height + offset,
                this.grid.merge(List.range(this.height, this.height + offset)
                        .flatMap(y -> List.range(0, this.width)
                                .map(x -> new Point(x, y)))
                        .toMap(p -> Tuple.of(p, Pixel.TRANSPARENT))),
                path);
    }

    /**
     * Conserve les lignes strictement comprises entre top et bottom.
     */
    public ImageGrid trimLines(int top, int bottom) {
        // Example: top 2 and bottom 6 keep rows 3, 4 and 5 and renumber them 0 to 2.
        val newGrid = this.grid.groupBy(t -> t._1.getY())
                .filterKeys(i -> i > top && i < bottom)
                .mapValues(m -> m.mapKeys(p -> new Point(p.getX(), p.getY() - top - 1)))
                .flatMap(t -> t._2.toList())
                .toMap(Function.identity());

        // The height comes from the highest kept row rather than bottom - top - 1, so a bottom
        // beyond the grid is clamped; when no row is kept, max() is empty and get() throws.
        return new ImageGrid(this.width, newGrid.keySet().map(Point::getY).max().get() + 1, newGrid, path);
    }

    /**
     * Conserve les colonnes strictement comprises entre left et right.
     */
    public ImageGrid trimColumns(int left, int right) {
        val newGrid = this.grid.groupBy(t -> t._1.getX())
                .filterKeys(i -> i > left && i < right)
                .mapValues(m -> m.mapKeys(p -> new Point(p.getX() - left - 1, p.getY())))
                .flatMap(t -> t._2.toList())
                .toMap(Function.identity());

        // As in trimLines, the width is the highest kept column plus one, and get() throws when no
        // column lies strictly between left and right.
        return new ImageGrid(newGrid.keySet().map(Point::getX).max().get() + 1, this.height, newGrid, path);
    }
}
