/*
 * Patches a fixed old archive with a fixed patch under oasis-diff/test, zips the result, and
 * prints "done" without checking either returned code.
 */
package com.tencent.oasis.diff;

public class Test {
    public static void main(String[] args) {
        PatchProcessor patchProcessor = new PatchProcessor("oasis-diff/test/work",
                "oasis-diff/test/plugin-libdeviceearn-1.2.2-x-1298.apk",
                "oasis-diff/test/plugin-libdeviceearn-debug-1.2.3-1316.apk-plugin-libdeviceearn-1.2.2-x-1298.apk");
        patchProcessor.patch();
        patchProcessor.getOutput("oasis-diff/test/result.apk");
        System.out.println("done");
    }

}
