/*
 * Runs the resizer's main method end to end on PNG crops of one fixed random picture, then reads
 * the written files back to check their size and where each crop landed. Each test writes its
 * inputs under a JUnit temporary folder through crop, calls run with command-line flags and checks
 * results with assertCropAt. Only the logging test touches the working directory.
 */
package io.valdavan.texture.resizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.ParameterException;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import javax.imageio.ImageIO;

import lombok.val;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryPointTest {
    /**
     * Filled once with seeded random opaque colours, so every crop is repeatable and no pixel has
     * zero alpha.
     */
    private static final BufferedImage PICTURE = new BufferedImage(30, 24, BufferedImage.TYPE_INT_ARGB);

    static {
        val random = new Random(7);
        for (int y = 0; y < PICTURE.getHeight(); y++)
            for (int x = 0; x < PICTURE.getWidth(); x++)
                PICTURE.setRGB(x, y, 0xff000000 | random.nextInt(0x1000000));
    }

    @TempDir
    Path dir;

    /** Writes the part of PICTURE at (x, y) of size w x h as an 8-bit RGBA PNG. */
    private Path crop(String name, int x, int y, int w, int h) throws IOException {
        val image = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        image.setRGB(0, 0, w, h, PICTURE.getRGB(x, y, w, h, null, 0, w), 0, w);
        val file = dir.resolve("in").resolve(name);
        // Creates the in folder on first use; later crops reuse it.
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static void run(String... args) throws IOException {
        EntryPoint.main(args);
    }

    /** Asserts the file's size and that the crop (x, y, w, h) stands at (ox, oy) in it. */
    private static void assertCropAt(Path file, int width, int height, int ox, int oy, int x, int y, int w, int h)
            throws IOException {
        val image = ImageIO.read(file.toFile());
        // Width and height are joined into one string so that a mismatch reports both, with the
        // file path as the failure message.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight(), file.toString());
        assertArrayEquals(PICTURE.getRGB(x, y, w, h, null, 0, w), image.getRGB(ox, oy, w, h, null, 0, w), file.toString());
    }

    @Test
    void alignsFramesIntoACreatedOutputFolder() throws IOException {
        crop("a.png", 2, 2, 24, 18);
        crop("b.png", 6, 5, 14, 10);
        crop("c.png", 7, 6, 10, 7);
        Files.writeString(dir.resolve("in/notes.txt"), "not an image");
        val out = dir.resolve("out/sub");

        run("--input", dir.resolve("in").toString(), "--output", out.toString());

        // a is the largest crop, so it stays at 0, 0; b and c land at their crop origin minus a's,
        // for b (6-2, 5-2) = (4, 3) and for c (7-2, 6-2) = (5, 4), while the text file is not
        // copied.
        assertCropAt(out.resolve("a.png"), 24, 18, 0, 0, 2, 2, 24, 18);
        assertCropAt(out.resolve("b.png"), 24, 18, 4, 3, 6, 5, 14, 10);
        assertCropAt(out.resolve("c.png"), 24, 18, 5, 4, 7, 6, 10, 7);
        assertFalse(Files.exists(out.resolve("notes.txt")));
    }

    @Test
    void firstImageIsCentredInsteadOfMatched() throws IOException {
        crop("a.png", 3, 3, 10, 8);
        crop("b.png", 2, 2, 24, 18);
        val out = dir.resolve("out");

        run("--input", dir.resolve("in").toString(), "--output", out.toString(), "--first");

        // With --first, the 10x8 crop is centred in the 24x18 frame at ((24-10)/2, (18-8)/2) = (7,
        // 5).
        assertCropAt(out.resolve("a.png"), 24, 18, 7, 5, 3, 3, 10, 8);
        assertCropAt(out.resolve("b.png"), 24, 18, 0, 0, 2, 2, 24, 18);
    }

    @Test
    void frameReachingPastTheLargestIsPlacedOnlyWhenWidened() throws IOException {
        crop("a.png", 4, 4, 16, 12);
        crop("b.png", 8, 4, 14, 12);
        val in = dir.resolve("in").toString();

        run("--input", in, "--output", dir.resolve("plain").toString());
        // b starts 4 columns right of a and ends at column 22, past a's edge at 20, yet the plain
        // run still gives it a's width of 16.
        assertEquals(16, ImageIO.read(dir.resolve("plain/b.png").toFile()).getWidth());

        // A fixed width and a grow factor must both give the same 18-wide frame holding b at 8-4 =
        // 4; the folder name uses the list size, 2 or 4, so the two runs write to different
        // folders.
        for (val factors : List.of(List.of("--width", "25"), List.of("--width", "0", "--growFactor", "25"))) {
            val out = dir.resolve("grown" + factors.size());
            run(List.of("--input", in, "--output", out.toString()).appendAll(factors).toJavaArray(String[]::new));
            assertCropAt(out.resolve("a.png"), 18, 12, 0, 0, 4, 4, 16, 12);
            assertCropAt(out.resolve("b.png"), 18, 12, 4, 0, 8, 4, 14, 12);
        }
    }

    @Test
    void withoutOutputTheInputsAreReplaced() throws IOException {
        crop("a.png", 2, 2, 24, 18);
        val b = crop("b.png", 6, 5, 14, 10);

        run("--input", dir.resolve("in").toString());

        // With no --output, b itself is rewritten as a 24x18 image holding its crop at (4, 3).
        assertCropAt(b, 24, 18, 4, 3, 6, 5, 14, 10);
    }

    @Test
    void loggingConfigurationIsWrittenOnceAndKept() throws IOException {
        val config = Paths.get("logging-ext.xml");
        Files.deleteIfExists(config);
        try (val resource = EntryPoint.class.getResourceAsStream("/logging-ext.xml")) {
            // The call fails for lack of arguments, yet the config written beforehand must match
            // the bundled resource byte for byte.
            assertThrows(ParameterException.class, () -> run());
            assertArrayEquals(resource.readAllBytes(), Files.readAllBytes(config));

            // A config already present must be left as it is by the next run.
            Files.writeString(config, "<included/>");
            assertThrows(ParameterException.class, () -> run());
            assertEquals("<included/>", Files.readString(config));
        } finally {
            Files.deleteIfExists(config);
        }
    }

    @Test
    void refusedStartsWriteNoImage() throws IOException {
        val png = crop("a.png", 0, 0, 4, 4).toString();
        val empty = Files.createDirectories(dir.resolve("empty")).toString();
        val out = dir.resolve("out").toString();

        // The refused starts are no --input, a grow factor above 100, a negative height, a file
        // given as input and a folder with no image; the messages of the last two are compared
        // exactly.
        assertThrows(ParameterException.class, () -> run("--output", out));
        assertThrows(ParameterException.class, () -> run("--input", empty, "--growFactor", "100.5"));
        assertThrows(ParameterException.class, () -> run("--input", empty, "--height", "-0.5"));
        assertEquals("Doit \u00c3\u00aatre un r\u00c3\u00a9pertoire",
                assertThrows(IllegalArgumentException.class, () -> run("--input", png, "--output", out)).getMessage());
        // The bounds 0 and 100 pass the validator, so the folder check is what stops this start.
        assertEquals("Doit contenir des images", assertThrows(IllegalArgumentException.class,
                () -> run("--input", empty, "--output", out, "--height", "0", "--width", "100")).getMessage());
        // The output folder exists, but none of the refused runs put a file in it.
        assertArrayEquals(new String[0], new File(out).list());
    }

    @Test
    void widerButLessTallPairStopsNamingBothFiles() throws IOException {
        val a = crop("a.png", 0, 0, 6, 6);
        val b = crop("b.png", 1, 1, 4, 7);

        val error = assertThrows(NotImplementedError.class, () -> run("--input", dir.resolve("in").toString()));

        // a is wider than b (6 against 4) but less tall (6 against 7), and the message must name
        // both paths joined by " et ".
        assertTrue(error.getMessage().contains(a + " et " + b), error.getMessage());
    }
}
