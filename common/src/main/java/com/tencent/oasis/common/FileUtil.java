package com.tencent.oasis.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Folder creation, copy and UTF-8 text read/write; failures are reported by the return value.
 */
public class FileUtil {

    /**
     * Creates the folder if it is missing and returns it.
     */
    public static File ensureDir(String path) {
        File dir = new File(path);
        // The result of mkdirs is not checked; it is false both on failure and when the folder
        // already exists, so the folder is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static File ensureDir(String parent, String name) {
        return ensureDir(new File(parent, name).getPath());
    }

    /**
     * Creates the folders the file needs and returns the file; the file itself is not created.
     */
    public static File ensureFileDir(String path) {
        File file = new File(path);
        // getAbsoluteFile gives a bare name such as "a.txt" a parent, the working folder; on the
        // relative file getParentFile would return null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file;
    }

    public static File ensureFileDir(String parent, String name) {
        return ensureFileDir(new File(parent, name).getPath());
    }

    /**
     * Overwrites an existing target; any failure, including a missing source, gives false.
     */
    public static boolean copy(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates or truncates the file; the parent folder must already exist, otherwise this returns
     * false.
     */
    public static boolean writeTo(String path, String text) {
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns "" when the file is missing or cannot be read.
     */
    public static String readFrom(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
