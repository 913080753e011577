/*
 * Treats a port as in use when a TCP connection to it on the loopback address succeeds.
 */
package com.sydara.utils;

import java.net.Socket;

/**
 * 网络工具类
 */
public class NetUtil {

    // 本机端口是否被占用
    public static boolean isLocalPortUsing(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
