/*
 * Opens the user's home folder with the platform's open command when type is 1; any other type
 * does nothing. exec starts the command and does not wait for it to finish.
 */
package com.sydara.utils;

/**
 * 打开系统文件
 */
public class SystemUtil implements Runnable {

    private int type;

    public SystemUtil(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        try {
            if (type == 1) {
                // 在访达中打开用户目录
                Runtime.getRuntime().exec(new String[] { "open", System.getProperty("user.home") });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
