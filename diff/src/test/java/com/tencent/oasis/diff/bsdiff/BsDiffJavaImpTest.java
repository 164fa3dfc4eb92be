/*
 * Tests the bsdiff implementation through its int result codes: a diff and then a patch must
 * reproduce the new file, and missing or corrupt inputs must give their own codes without leaving
 * file handles open.
 */
package com.tencent.oasis.diff.bsdiff;

import com.tencent.oasis.diff.DiffFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BsDiffJavaImpTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private String write(String name, String text) throws Exception {
        File file = new File(mTemp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void diffThenPatchGivesNewBytes() throws Exception {
        String oldFile = write("old", "the quick brown fox jumps over the lazy dog");
        String newFile = write("new", "the quick red fox jumped over the lazy dogs");
        // The diff and output paths sit in folders that do not exist yet, so ERR_OK here shows
        // that bsDiff and bsPatch create them.
        String diff = mTemp.getRoot() + "/sub/file.diff";
        String out = mTemp.getRoot() + "/out/new";
        IBsDiff imp = DiffFactory.getInstance().getImplement();
        assertEquals(BsDiffJavaImp.ERR_OK, imp.bsDiff(oldFile, newFile, diff));
        assertEquals(BsDiffJavaImp.ERR_OK, imp.bsPatch(oldFile, out, diff));
        assertArrayEquals(Files.readAllBytes(new File(newFile).toPath()), Files.readAllBytes(new File(out).toPath()));
    }

    @Test
    public void missingOrCorruptFilesGiveCodes() throws Exception {
        String oldFile = write("old", "old");
        String missing = mTemp.getRoot() + "/missing";
        String out = mTemp.getRoot() + "/out";
        BsDiffJavaImp imp = new BsDiffJavaImp();
        assertEquals(BsDiffJavaImp.ERR_OLD_FILE_NOT_EXISTS, imp.bsDiff(missing, oldFile, out));
        assertEquals(BsDiffJavaImp.ERR_NEW_FILE_NOT_EXISTS, imp.bsDiff(oldFile, missing, out));
        // bsPatch takes old, output, then diff, so the missing path given first is the old file.
        assertEquals(BsDiffJavaImp.ERR_OLD_FILE_NOT_EXISTS, imp.bsPatch(missing, out, oldFile));
        String corrupt = write("corrupt", "not a diff");
        // A readable file that is not a diff fails while patching with ERR_PATCH_BINARY, not a
        // missing-file code.
        assertEquals(BsDiffJavaImp.ERR_PATCH_BINARY, imp.bsPatch(oldFile, out, corrupt));
        // Classes are loaded by now, so any new open file is a handle bsPatch left open.
        int openFiles = new File("/proc/self/fd").list().length;
        // The missing-diff and corrupt-diff calls run again after the count, so each of these
        // paths must close what it opened.
        assertEquals(BsDiffJavaImp.ERR_PATCH_FILE_NOT_EXISTS, imp.bsPatch(oldFile, out, missing));
        assertEquals(BsDiffJavaImp.ERR_PATCH_BINARY, imp.bsPatch(oldFile, out, corrupt));
        // /proc/self/fd lists this process's open descriptors, so the check needs a Linux-like
        // system.
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
    }
}
