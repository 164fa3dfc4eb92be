/*
 * Produces a patch that turns one file's bytes into another's, for BSPatch to apply later.
 */
package com.tencent.oasis.diff.bsdiff;

import io.sigpipe.jbsdiff.Diff;
import io.sigpipe.jbsdiff.InvalidHeaderException;
import org.apache.commons.compress.compressors.CompressorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Writes the binary diff of two files; the diff itself is computed by jbsdiff.
 */
public class BSDiff {

    public static void bsdiff(File oldFile, File newFile, File diffFile)
            throws IOException, CompressorException, InvalidHeaderException {
        // Both files are read whole into memory, because Diff.diff takes byte arrays, so memory
        // use grows with the sum of their sizes.
        byte[] oldBytes = Files.readAllBytes(oldFile.toPath());
        byte[] newBytes = Files.readAllBytes(newFile.toPath());
        try (OutputStream out = new FileOutputStream(diffFile)) {
            Diff.diff(oldBytes, newBytes, out);
        }
    }
}
