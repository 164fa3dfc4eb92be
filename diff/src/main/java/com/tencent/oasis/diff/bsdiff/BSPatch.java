package com.tencent.oasis.diff.bsdiff;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;
import org.apache.commons.compress.compressors.CompressorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Rebuilds a file from the old file and a diff written by BSDiff; the patch itself is applied by
 * jbsdiff.
 */
public class BSPatch {

    /**
     * The diff data starts at offset extLen of diffFile.
     */
    public static void patchLessMemory(RandomAccessFile oldFile, File newFile, File diffFile, int extLen)
            throws IOException, CompressorException, InvalidHeaderException {
        // Reads the whole old file from offset 0, whatever its current position; the caller owns
        // oldFile and closes it.
        byte[] oldBytes = new byte[(int) oldFile.length()];
        oldFile.seek(0);
        oldFile.readFully(oldBytes);
        byte[] diffBytes;
        try (RandomAccessFile diff = new RandomAccessFile(diffFile, "r")) {
            // Reads everything after the first extLen bytes, e.g. a 1000-byte file with extLen 16
            // gives 984 bytes starting at offset 16.
            diffBytes = new byte[(int) (diff.length() - extLen)];
            diff.seek(extLen);
            diff.readFully(diffBytes);
        }
        // newFile is created or truncated before Patch.patch runs, so a failed patch can leave a
        // partial output file.
        try (OutputStream out = new FileOutputStream(newFile)) {
            Patch.patch(oldBytes, diffBytes, out);
        }
    }
}
