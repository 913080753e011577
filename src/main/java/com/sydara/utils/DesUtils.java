/*
 * Turns a database name into its file name. The name's UTF-8 bytes are DES-encrypted in ECB mode
 * with the Settings key and written as lowercase hex, so the same name always maps to the same
 * file.
 */
package com.sydara.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密工具类
 */
public class DesUtils {

    // 课程数据库的文件名: 名称 DES 加密后的十六进制
    public static String getStrEncryptName(String name) {
        try {
            // DESKeySpec uses the first 8 key bytes and throws if there are fewer.
            DESKeySpec keySpec = new DESKeySpec(Settings.DES_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            StringBuilder hex = new StringBuilder();
            // PKCS5 padding adds 1 to 8 bytes to reach a multiple of 8. A 10-byte name gives 16
            // bytes, which is 32 hex characters.
            for (byte b : cipher.doFinal(name.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, the plain name is used as the file name.
            return name;
        }
    }
}
