/*
 * Small file-system and host helpers: reading a UTF-8 text file, listing the file sizes in a
 * resource folder, moving downloaded files over old ones, deleting a tree, and reading the host's
 * hardware address and name. Most helpers catch their failures and return an empty result. The
 * move helper is the one that lets its exception reach the caller.
 */
package com.sydara.utils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 帮助类
 */
public class HelperUtil {

    // 读取文本文件
    public static String readTxtFile(File file) {
        try {
            // The bytes are decoded as UTF-8 whatever the platform default is. A missing or
            // unreadable file gives an empty string.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 本地资源目录(res + sub)中的文件名及大小
    public static Map<String, Long> getLocalLevel(String sub) {
        Map<String, Long> localLevel = new HashMap<>();
        // sub is appended directly after the res folder, so it needs a leading separator: "/2"
        // lists PROJECT_PATH/res/2. A missing folder gives an empty map.
        File[] files = new File(Settings.PROJECT_PATH + "/" + Settings.RES_PATH + sub).listFiles();
        if (files != null) {
            for (File file : files) {
                localLevel.put(file.getName(), file.length());
            }
        }
        return localLevel;
    }

    // 把更新下载到 dir 的文件移动到 savePath,覆盖旧文件
    public static void moveDataFile2Reject(String dir, String savePath) throws Exception {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Each entry is moved by its own name into savePath, replacing an existing file of
            // that name. A failure stops the loop, and the entries moved before it stay moved.
            Files.move(file.toPath(), new File(savePath, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // 删除文件或目录
    public static void deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a folder that is not empty.
                deleteFile(child.getPath());
            }
        }
        file.delete();
    }

    // 本机网卡的硬件地址
    public static String getMacSn() {
        try {
            // Interfaces are visited in the order the platform lists them. The first one with a
            // non-empty address wins, and "" is returned when none has one.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits with no separator, so bytes
                        // 0A 1B give "0A1B".
                        sb.append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 计算机名称
    public static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }
}
