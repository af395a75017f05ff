/*
 * Command-line entry point: it writes the bundled log configuration into the working directory if
 * absent, parses arguments into Parameters with JCommander, normalises and checks them in
 * validateParameters, and hands them to BatchManager while timing the run. validateParameters
 * mutates the Parameters object in place, so BatchManager receives absolute folders, a filled
 * output folder and per-axis factors already overridden by --growFactor when it is given.
 */
package io.valdavan.texture.resizer;

import com.beust.jcommander.JCommander;
import com.google.common.base.Preconditions;

import io.valdavan.texture.resizer.manager.BatchManager;
import io.vavr.collection.List;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;

import lombok.val;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryPoint {
    private static final Logger log = LoggerFactory.getLogger(EntryPoint.class);

    private static final String LOGBACK_EXT = "logging-ext.xml";

    public static void main(String[] args) throws IOException {
        // Runs before argument parsing, so the config file is produced even when parsing or
        // validation then fails.
        generateExternalizedConfigFile();

        val parameters = new Parameters();
        JCommander.newBuilder().addObject(parameters).build().parse(args);
        validateParameters(parameters);

        log.info(parameters.toString());

        val start = Instant.now();
        new BatchManager().execute(parameters);
        val duration = Duration.between(start, Instant.now());

        // Example: a run of 3725.042 s logs 01:02:05.042; only the hours part of the duration is
        // printed, so whole days are dropped.
        log.info("Ex\u00c3\u00a9cution en {}:{}:{}.{}",
                String.format("%02d", duration.toHoursPart()),
                String.format("%02d", duration.toMinutesPart()),
                String.format("%02d", duration.toSecondsPart()),
                String.format("%03d", duration.toMillisPart())
        );
    }

    /**
     * Copie la configuration de log embarquée dans le répertoire courant si elle n'y est pas déjà.
     */
    private static void generateExternalizedConfigFile() throws IOException {
        val logbackExtPath = Paths.get(LOGBACK_EXT);
        // An existing copy is never overwritten, so local edits to it persist across runs.
        if (logbackExtPath.toFile().exists())
            return;

        try (FileOutputStream fos = new FileOutputStream(logbackExtPath.toFile());
                InputStream is = EntryPoint.class.getResourceAsStream("/" + LOGBACK_EXT)) {
            IOUtils.copy(is, fos);
        }
    }

    private static void validateParameters(Parameters parameters) {
        // Relative paths are resolved against the working directory and normalised, e.g. ../in
        // from /work/run gives /work/in.
        val currentDirPath = Paths.get(System.getProperty("user.dir"));
        if (!parameters.getInputFolder().isAbsolute()) {
            parameters.setInputFolder(currentDirPath.resolve(parameters.getInputFolder()).normalize());
        }

        val inputFolderFile = parameters.getInputFolder().toFile();
        Preconditions.checkArgument(inputFolderFile.isDirectory(), "Doit \u00c3\u00aatre un r\u00c3\u00a9pertoire");

        // Without --output the resulting images are written back into the input folder.
        if (parameters.getOutputFolder() == null) {
            parameters.setOutputFolder(parameters.getInputFolder());
        } else {
            if (!parameters.getOutputFolder().isAbsolute()) {
                parameters.setOutputFolder(currentDirPath.resolve(parameters.getOutputFolder()).normalize());
            }

            // The result of mkdirs is not checked; the isDirectory check below rejects a path that
            // could not be created or that names a regular file.
            if (!parameters.getOutputFolder().toFile().exists()) {
                parameters.getOutputFolder().toFile().mkdirs();
            }
            val outputFolderFile = parameters.getOutputFolder().toFile();
            Preconditions.checkArgument(outputFolderFile.isDirectory(), "Doit \u00c3\u00aatre un r\u00c3\u00a9pertoire");
        }

        // File.list returns null on an I/O error, treated here as empty; the match is
        // case-sensitive, so a folder holding only .PNG files is rejected.
        val inputFolderContent = inputFolderFile.list();
        Preconditions.checkArgument((inputFolderContent == null ? List.<String>empty() : List.of(inputFolderContent))
                .exists(s -> s.endsWith(".png")), "Doit contenir des images");

        // The shared factor wins over --height and --width whenever both are given.
        if (parameters.getGrowFactor() != null) {
            parameters.setHeightGrowFactor(parameters.getGrowFactor());
            parameters.setWidthGrowFactor(parameters.getGrowFactor());
        }
    }
}
