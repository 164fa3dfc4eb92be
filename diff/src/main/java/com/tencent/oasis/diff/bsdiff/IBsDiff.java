package com.tencent.oasis.diff.bsdiff;

/**
 * 差量计算的接口
 * <p>
 * Java实现详见BsDiffJavaImp
 */


public interface IBsDiff {
    /**
     * 二进制差量计算
     *
     * @param oldFilePath  旧文件路径 必须存在
     * @param newFilePath  新文件路径 必须存在
     * @param diffFilePath 差量文件的路径
     * @return 错误码 0表示计算成功
     */
    int bsDiff(String oldFilePath, String newFilePath, String diffFilePath);

    /**
     * 二进制差量的Patch
     *
     * @param oldFilePath  旧文件 必须存在
     * @param newFilePath  新文件
     * @param diffFilePath 差量数据
     * @return 错误码 0表示计算成功
     */
    int bsPatch(String oldFilePath, String newFilePath, String diffFilePath);
}
