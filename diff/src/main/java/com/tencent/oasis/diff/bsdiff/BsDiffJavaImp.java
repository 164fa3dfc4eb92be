/*
 * Implements IBsDiff by delegating to BSDiff.bsdiff and BSPatch.patchLessMemory. Missing inputs
 * and thrown exceptions are turned into this class's own codes, all of them negative, which is why
 * the processors only test for res < 0 and then substitute their own codes.
 */
package com.tencent.oasis.diff.bsdiff;

import com.tencent.oasis.common.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * BsDiffJavaImp
 * Java实现的BsDiff
 */


public class BsDiffJavaImp implements IBsDiff {
    @Override
    public int bsDiff(String oldFilePath, String newFilePath, String diffFilePath) {
        File oldFile = new File(oldFilePath);
        if (!oldFile.exists()) {
            return ERR_OLD_FILE_NOT_EXISTS;
        }

        File newFile = new File(newFilePath);
        if (!newFile.exists()) {
            return ERR_NEW_FILE_NOT_EXISTS;
        }

        // Prepares the diff file's location before BSDiff writes the diff file.
        FileUtil.ensureFileDir(diffFilePath);
        File diffFile = new File(diffFilePath);

        try {
            BSDiff.bsdiff(oldFile, newFile, diffFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from bsdiff is printed and reported as ERR_DIFF_BINARY rather than
            // being thrown to the caller.
            return ERR_DIFF_BINARY;
        }
        return ERR_OK;
    }

    @Override
    public int bsPatch(String oldFilePath, String newFilePath, String diffFilePath) {
        RandomAccessFile rafOld;
        try {
            // Opened for reading only; closed on every return below.
            rafOld = new RandomAccessFile(oldFilePath, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ERR_OLD_FILE_NOT_EXISTS;
        }

        FileUtil.ensureFileDir(newFilePath);
        File newFile = new File(newFilePath);
        File diffFile = new File(diffFilePath);

        // This check comes after the old file is already open, so this return path must close it
        // itself.
        if (!diffFile.exists()) {
            close(rafOld);
            return ERR_PATCH_FILE_NOT_EXISTS;
        }
        try {
            BSPatch.patchLessMemory(rafOld, newFile, diffFile, 0);
        } catch (Exception e) {
            // Unlike bsDiff, this path does not print the exception; the caller sees only
            // ERR_PATCH_BINARY.
            return ERR_PATCH_BINARY;
        } finally {
            close(rafOld);
        }
        return ERR_OK;
    }

    /**
     * Swallows and prints the IOException so that closing inside finally or before a return cannot
     * replace the method's result code.
     */
    private static void close(RandomAccessFile file) {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These codes overlap in meaning but not in value with AbstractProcessor's codes:
     * ERR_PATCH_BINARY is -101 here but -3004 there.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_OLD_FILE_NOT_EXISTS = -1;
    public static final int ERR_NEW_FILE_NOT_EXISTS = -2;
    public static final int ERR_PATCH_FILE_NOT_EXISTS = -3;
    public static final int ERR_DIFF_BINARY = -100;
    public static final int ERR_PATCH_BINARY = -101;
}
