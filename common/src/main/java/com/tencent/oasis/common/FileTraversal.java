/*
 * Recursively walks a file tree depth-first and passes each regular file to the visitor;
 * directories are only descended into and are never visited themselves.
 */
package com.tencent.oasis.common;

import java.io.File;

public class FileTraversal {

    public interface Visitor {
        void onVisit(File file);
    }

    public static void traversal(File file, Visitor visitor) {
        // A null or missing path is ignored without error.
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            visitor.onVisit(file);
            return;
        }
        // Entries that are neither files nor directories are skipped.
        if (file.isDirectory()) {
            File[] childs = file.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (childs == null) {
                return;
            }
            for (File child : childs) {
                traversal(child, visitor);
            }
        }
    }
}
