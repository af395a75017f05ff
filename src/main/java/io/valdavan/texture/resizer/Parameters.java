/*
 * Command-line options bound by JCommander; Lombok's @Data supplies the getters, setters and the
 * toString that EntryPoint logs, and EntryPoint rewrites several fields after parsing.
 */
package io.valdavan.texture.resizer;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.converters.PathConverter;

import java.nio.file.Path;

import lombok.Data;

@Data
public class Parameters {
    /**
     * Required; a relative path is later resolved against the working directory.
     */
    @Parameter(names = {"--inputFolder", "--input"}, required = true, converter = PathConverter.class,
            description = "R\u00c3\u00a9pertoire dans lequel se trouvent les images \u00c3\u00a0 traiter")
    private Path inputFolder;

    /**
     * Optional; when left out, validation sets it to the input folder.
     */
    @Parameter(names = {"--outputFolder", "--output"}, converter = PathConverter.class,
            description = "R\u00c3\u00a9pertoire dans lequel cr\u00c3\u00a9er les nouvelles images (les anciennes images sont remplac\u00c3\u00a9es sinon)")
    private Path outputFolder;

    /**
     * Both per-axis factors accept null or 0..100 and are replaced by --growFactor when that
     * option is set.
     */
    @Parameter(names = {"--heightGrowFactor", "--height"},
            validateValueWith = GrowFactorValidator.class,
            description = "Facteur d'augmentation de la hauteur de la plus grande image (avant traitement)")
    private Float heightGrowFactor;

    @Parameter(names = {"--widthGrowFactor", "--width"},
            validateValueWith = GrowFactorValidator.class,
            description = "Facteur d'augmentation de la largeur de la plus grande image (avant traitement)")
    private Float widthGrowFactor;

    @Parameter(names = "--growFactor",
            validateValueWith = GrowFactorValidator.class,
            description = "Facteur d'augmentation de la plus grande image (avant traitement)")
    private Float growFactor;

    @Parameter(names = "--first",
            description = "Flag pour indiquer s'il faut redimensionner par rapport \u00c3\u00a0 la premi\u00c3\u00a8re image de la s\u00c3\u00a9quence, " +
                    "ou la premi\u00c3\u00a8re plus grande. Par d\u00c3\u00a9faut, la plus grande est utilis\u00c3\u00a9e")
    private boolean useFirstImage = false;
}
