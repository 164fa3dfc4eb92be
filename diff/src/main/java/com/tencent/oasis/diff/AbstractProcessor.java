/*
 * Holds the integer result codes shared by DiffProcessor and PatchProcessor, where ERR_OK means
 * success and every failure is negative.
 */
package com.tencent.oasis.diff;

public abstract class AbstractProcessor {

    public static final int ERR_OK = 0;

    /**
     * Codes from -1001 to -1003 cover archive and file handling, codes from -2001 upward cover
     * diffing, and codes from -3001 upward cover patching.
     */
    public static final int ERR_ZIP = -1001;
    public static final int ERR_UNZIP = -1002;
    public static final int ERR_COPY_FILE = -1003;
    public static final int ERR_DIFF_WRITE_DESCRIBE = -2001;
    public static final int ERR_DIFF_FILE_BINARY = -2002;
    public static final int ERR_PATCH_READ_DESCRIBE = -3001;
    public static final int ERR_PATCH_PARSE_DESCRIBE = -3002;
    public static final int ERR_PATCH_BASELINE_MISMATCH = -3003;
    public static final int ERR_PATCH_BINARY = -3004;
}
