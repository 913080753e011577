/*
 * Extracts a password-protected zip with zip4j into the folder that holds it. zip4j failures reach
 * the caller as ZipException.
 */
package com.sydara.utils;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * 压缩包工具类
 */
public class CompressUtil {

    // 解压加密的 zip 到其所在目录
    public static void unzip(String zipPath, String password) throws ZipException {
        File zip = new File(zipPath);
        // For res/2-3-1-1.zip, the entries land in res.
        new ZipFile(zip, password.toCharArray()).extractAll(zip.getParent());
    }
}
