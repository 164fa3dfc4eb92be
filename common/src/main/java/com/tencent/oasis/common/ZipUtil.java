/*
 * Unpacks a zip archive into a folder and packs a folder's files into a zip archive, using
 * FileUtil to create the folders each extracted file needs and FileTraversal to collect the files
 * to pack.
 */
package com.tencent.oasis.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Unpacks every entry into the folder; throws if the file is not a zip archive.
     */
    public static void unzipToFolder(String zipPath, String folder) throws IOException {
        // try-with-resources closes the archive even when an entry fails to copy, and the
        // IOException reaches the caller.
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    FileUtil.ensureDir(folder, entry.getName());
                    continue;
                }
                // Parent folders are made first because an archive may list a file with no
                // separate entry for its folder, and Files.copy would fail without them.
                File dest = FileUtil.ensureFileDir(folder, entry.getName());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // REPLACE_EXISTING lets an unpack over an earlier one overwrite its files
                    // instead of failing.
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Packs every file under the folder by its path relative to the folder, with '/' separators.
     */
    public static void zipFolder(String folder, String zipPath) throws IOException {
        final File root = new File(folder);
        final List<File> files = new ArrayList<>();
        FileTraversal.traversal(root, new FileTraversal.Visitor() {
            @Override
            public void onVisit(File file) {
                files.add(file);
            }
        });
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : files) {
                // For root out/app and file out/app/res/a.png the entry name is res/a.png; on
                // Windows the backslash becomes '/'.
                String name = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
