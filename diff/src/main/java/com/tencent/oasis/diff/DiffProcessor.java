/*
 * Builds a patch folder from an old and a new zip archive. The constructor checks that both
 * archives exist, records the MD5 of the old archive as the baseline, and prepares the working
 * folders. diff() unzips both archives and walks the new tree. It records added files, counts
 * unchanged ones, writes a bsdiff file for each changed one, lists deleted files, copies the added
 * files, and writes the Describe JSON as oasis.des. getOutput zips the patch folder and is meant
 * to follow a diff() that returned ERR_OK.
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

public class DiffProcessor extends AbstractProcessor {

    private File mOldApkFilesRoot;
    private File mNewApkFilesRoot;
    private File mPatchFilesRoot;
    private File mOldApk;
    private File mNewApk;
    private Describe mDescribe;
    private IBsDiff mDiffFunc;

    /**
     * Throws RuntimeException if either archive is missing; it then creates workPath/<old name>,
     * workPath/<new name> and workPath/<old name>-<new name> as the unzip and patch folders.
     */
    public DiffProcessor(String workPath, String oldApk, String newApk) {
        mOldApk = new File(oldApk);
        mNewApk = new File(newApk);
        if (!mOldApk.exists()) {
            throw new RuntimeException("DiffProcessor oldApk not exists");
        }
        if (!mNewApk.exists()) {
            throw new RuntimeException("DiffProcessor newApk not exists");
        }
        mDescribe = new Describe();
        // The baseline is the hash of the whole old archive, taken before anything is unzipped.
        mDescribe.baseline = MD5Util.md5(mOldApk);
        FileUtil.ensureDir(workPath);
        mOldApkFilesRoot = FileUtil.ensureDir(workPath, mOldApk.getName());
        mNewApkFilesRoot = FileUtil.ensureDir(workPath, mNewApk.getName());
        mPatchFilesRoot = FileUtil.ensureDir(workPath, mOldApk.getName() + "-" + mNewApk.getName());
        mDiffFunc = new BsDiffJavaImp();

    }

    /**
     * Runs the steps in order and returns the first error code; oasis.des is written only once
     * every earlier step has succeeded.
     */
    public int diff() {

        //解压
        try {
            ZipUtil.unzipToFolder(mOldApk.getAbsolutePath(), mOldApkFilesRoot.getAbsolutePath());
            ZipUtil.unzipToFolder(mNewApk.getAbsolutePath(), mNewApkFilesRoot.getAbsolutePath());
        } catch (Exception e) {
            return ERR_UNZIP;
        }

        //查找差异
        final int[] code = {ERR_OK};
        FileTraversal.traversal(mNewApkFilesRoot, new FileTraversal.Visitor() {
            @Override
            public void onVisit(File file) {
                // all counts every file in the new tree, so it includes added, unchanged and
                // changed files alike.
                mDescribe.all++;
                // Derives the relative path: with root /w/new.apk and file /w/new.apk/res/a.xml,
                // the replace gives "/res/a.xml" and substring(1) leaves "res/a.xml".
                String fileName = file.getAbsolutePath().replace(mNewApkFilesRoot.getAbsolutePath(), "")
                        .substring(1);
                File fileInOld = new File(mOldApkFilesRoot.getAbsolutePath() + File.separator + fileName);
                if (!fileInOld.exists()) {
                    mDescribe.adds.add(fileName);
                    return;
                }
                //md5匹配
                if (MD5Util.md5(file).equals(MD5Util.md5(fileInOld))) {
                    mDescribe.eq++;
                    return;
                }

                //生成差异文件
                String diffFilePath = fileName + ".diff";
                File diffFile = FileUtil.ensureFileDir(mPatchFilesRoot.getAbsolutePath()
                        + File.separator + diffFilePath);
                int res = mDiffFunc.bsDiff(fileInOld.getAbsolutePath(), file.getAbsolutePath(),
                        diffFile.getAbsolutePath());
                // A failed bsDiff does not stop the traversal; later files are still visited, and
                // the error is acted on only after the walk finishes.
                if (res < 0) {
                    code[0] = ERR_DIFF_FILE_BINARY;
                } else {
                    mDescribe.rules.put(fileName, diffFilePath);
                }
            }
        });
        // Returning here skips the delete scan, the copying and oasis.des, so no description file
        // is produced for a failed diff.
        if (code[0] != ERR_OK) {
            return code[0];
        }

        //查找已删除文件
        FileTraversal.traversal(mOldApkFilesRoot, new FileTraversal.Visitor() {
            @Override
            public void onVisit(File file) {
                //查找已删除文件
                String fileName = file.getAbsolutePath().replace(mOldApkFilesRoot.getAbsolutePath(), "")
                        .substring(1);
                File fileInNew = new File(mNewApkFilesRoot.getAbsolutePath() + File.separator + fileName);
                if (!fileInNew.exists()) {
                    mDescribe.deletes.add(fileName);
                }
            }
        });

        //拷贝新增文件到差量包
        for (String fileName : mDescribe.adds) {
            File from = FileUtil.ensureFileDir(mNewApkFilesRoot.getAbsolutePath(), fileName);
            File dest = FileUtil.ensureFileDir(mPatchFilesRoot.getAbsolutePath(), fileName);
            if (!FileUtil.copy(from, dest)) {
                return ERR_COPY_FILE;
            }
        }

        //输出描述文件
        try {
            // The file name oasis.des must match the name PatchProcessor reads from the unzipped
            // patch.
            File desFile = FileUtil.ensureFileDir(mPatchFilesRoot.getAbsolutePath(), "oasis.des");
            if (!FileUtil.writeTo(desFile.getAbsolutePath(), new Gson().toJson(mDescribe))) {
                return ERR_DIFF_WRITE_DESCRIBE;
            }
        } catch (Exception e) {
            return ERR_DIFF_WRITE_DESCRIBE;
        }
        return ERR_OK;
    }

    /**
     * Zips the whole patch folder, including the .diff files, the added files and oasis.des, into
     * path; any exception becomes ERR_ZIP after the stack trace is printed.
     */
    public int getOutput(String path) {
        FileUtil.ensureFileDir(path);
        try {
            ZipUtil.zipFolder(mPatchFilesRoot.getAbsolutePath(), path);
        } catch (Exception e) {
            e.printStackTrace();
            return ERR_ZIP;
        }
        return ERR_OK;
    }
}
