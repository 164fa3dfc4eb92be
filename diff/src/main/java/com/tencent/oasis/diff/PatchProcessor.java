/*
 * Rebuilds a new archive from an old archive and a patch zip made by DiffProcessor. The
 * constructor checks that both inputs exist and prepares three working folders. patch() unzips
 * both inputs and parses oasis.des into a Describe. It rejects the old archive unless its MD5
 * equals the baseline. It then walks the old tree: files with a rule are bsPatched, and other
 * files are copied unless listed as deleted. Finally it copies the added files out of the patch.
 * getOutput zips the result folder and is meant to follow a patch() that returned ERR_OK.
 */
package com.tencent.oasis.diff;

import com.google.gson.Gson;
import com.tencent.oasis.common.FileTraversal;
import com.tencent.oasis.common.FileUtil;
import com.tencent.oasis.common.MD5Util;
import com.tencent.oasis.common.ZipUtil;
import com.tencent.oasis.diff.bsdiff.BsDiffJavaImp;
import com.tencent.oasis.diff.bsdiff.IBsDiff;

import java.io.File;
import java.io.IOException;

public class PatchProcessor extends AbstractProcessor {

    private File mOldApk;
    private File mPatchFile;
    private File mOldApkFilesRoot;
    private File mPatchFilesRoot;
    private File mNewApkFilesRoot;
    private IBsDiff mDiffFunc;
    private Describe mDescribe;
    /**
     * The prefix keeps the result folder apart from the patch's unzip folder, which uses the bare
     * patch file name.
     */
    private final static String TEMP_RESULT_DIR = "patchResult_";


    public PatchProcessor(String workingDir, String oldApkPath, String patchPath) {
        mOldApk = new File(oldApkPath);
        mPatchFile = new File(patchPath);
        if (!mOldApk.exists()) {
            throw new RuntimeException("PatchProcessor oldApk not exists");
        }
        if (!mPatchFile.exists()) {
            throw new RuntimeException("PatchProcessor patchFile not exists");
        }
        FileUtil.ensureDir(workingDir);
        mOldApkFilesRoot = FileUtil.ensureDir(workingDir, mOldApk.getName());
        mPatchFilesRoot = FileUtil.ensureDir(workingDir, mPatchFile.getName());
        mNewApkFilesRoot = FileUtil.ensureDir(workingDir, TEMP_RESULT_DIR + mPatchFile.getName());
        mDiffFunc = new BsDiffJavaImp();
    }

    public int patch() {

        //解压
        try {
            ZipUtil.unzipToFolder(mOldApk.getAbsolutePath(), mOldApkFilesRoot.getAbsolutePath());
            ZipUtil.unzipToFolder(mPatchFile.getAbsolutePath(), mPatchFilesRoot.getAbsolutePath());
        } catch (Exception e) {
            return ERR_UNZIP;
        }

        //读取描述文件
        String jsonStr = FileUtil.readFrom(mPatchFilesRoot + File.separator + "oasis.des");
        // An empty read result is reported as ERR_PATCH_READ_DESCRIBE before any parsing is
        // attempted.
        if (jsonStr.equals("")) {
            return ERR_PATCH_READ_DESCRIBE;
        }
        try {
            mDescribe = new Gson().fromJson(jsonStr, Describe.class);
        } catch (Exception e) {
            return ERR_PATCH_PARSE_DESCRIBE;
        }
        // The patch applies only to the old archive it was made from.
        if (!MD5Util.md5(mOldApk).equals(mDescribe.baseline)) {
            return ERR_PATCH_BASELINE_MISMATCH;
        }
        //查找并拷贝避免删除的文件
        final int[] code = {ERR_OK};
        FileTraversal.traversal(mOldApkFilesRoot, new FileTraversal.Visitor() {
            @Override
            public void onVisit(File file) {
                // Uses the same relative-path derivation as DiffProcessor, e.g. "res/a.xml", so
                // the keys match those in rules and deletes.
                String fileName = file.getAbsolutePath().replace(mOldApkFilesRoot.getAbsolutePath(), "")
                        .substring(1);


                if (mDescribe.rules.containsKey(fileName)) {
                    //合并文件
                    File diffFile = new File(mPatchFilesRoot + File.separator + mDescribe.rules.get(fileName));
                    // A rule whose path resolves outside the patch folder, such as "../x.diff",
                    // fails with ERR_PATCH_BINARY, and that file is not written.
                    if (!isInside(mPatchFilesRoot, diffFile)) {
                        code[0] = ERR_PATCH_BINARY;
                        return;
                    }
                    File newFile = FileUtil.ensureFileDir(mNewApkFilesRoot + File.separator + fileName);
                    int res = mDiffFunc.bsPatch(file.getAbsolutePath(),
                            newFile.getAbsolutePath(),
                            diffFile.getAbsolutePath());
                    // A failure does not stop the traversal; the remaining files are still
                    // processed, and the code is checked after the walk.
                    if (res < 0) {
                        //todo 提升鲁棒性 路径不存在
                        code[0] = ERR_PATCH_BINARY;
                    }
                } else {
                    //拷贝未变动并且没删除的文件
                    for (String s : mDescribe.deletes) {
                        if (fileName.equals(s)) {
                            return;
                        }
                    }
                    File from = new File(mOldApkFilesRoot + File.separator + fileName);
                    File dest = FileUtil.ensureFileDir(mNewApkFilesRoot + File.separator + fileName);
                    if (!FileUtil.copy(from, dest)) {
                        code[0] = ERR_COPY_FILE;
                    }
                }
            }
        });

        // Returning here leaves whatever was already written in the result folder, and the added
        // files are not copied.
        if (code[0] != ERR_OK) {
            return code[0];
        }

        //copy新增文件
        for (String fileName : mDescribe.adds) {
            File from = new File(mPatchFilesRoot + File.separator + fileName);
            // Both the source inside the patch folder and the target inside the result folder must
            // resolve within their roots; a name like "../../a" is refused with ERR_COPY_FILE.
            if (!isInside(mPatchFilesRoot, from)
                    || !isInside(mNewApkFilesRoot, new File(mNewApkFilesRoot + File.separator + fileName))) {
                return ERR_COPY_FILE;
            }
            File dest = FileUtil.ensureFileDir(mNewApkFilesRoot + File.separator + fileName);
            if (!FileUtil.copy(from, dest)) {
                return ERR_COPY_FILE;
            }
        }
        return ERR_OK;
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops a sibling from
     * matching, so base /w/p does not contain /w/p2/x. The base folder itself, and any
     * IOException, give false.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Zips the rebuilt folder into path; any exception becomes ERR_ZIP after the stack trace is
     * printed.
     */
    public int getOutput(String path) {
        FileUtil.ensureFileDir(path);
        try {
            ZipUtil.zipFolder(mNewApkFilesRoot.getAbsolutePath(), path);
        } catch (Exception e) {
            e.printStackTrace();
            return ERR_ZIP;
        }
        return ERR_OK;
    }
}
