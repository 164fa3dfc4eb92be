package com.tencent.oasis.diff;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manifest written as "oasis.des" into the patch; paths in it are relative to the unpacked archive
 * root and use the platform separator.
 */
public class Describe {
    /**
     * Maps each changed file's relative path to its ".diff" entry, e.g. "a/b.so" to "a/b.so.diff".
     */
    public Map<String, String> rules = new HashMap<>();
    public List<String> adds = new ArrayList<>();
    public List<String> deletes = new ArrayList<>();
    public int all = 0;
    public int eq = 0;
    /**
     * MD5 of the whole old archive; PatchProcessor refuses an old archive with another MD5.
     */
    public String baseline = "";

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
