/*
 * Loops forever on its own thread. Every 3 seconds it asks the account service to push logs. Once
 * a heartbeat has been seen and more than HEARTBEAT_TIMEOUT has passed since the last one, it
 * deletes each path in DEL_FILE_LIST and exits the JVM. With a 30-second timeout, the exit comes
 * at the first check after 30 seconds of silence.
 */
package com.sydara.utils;

import com.sydara.service.IAccountService;
import com.sydara.service.impl.AccountServiceImpl;

/**
 * 守护线程: 定时推送日志; 客户端心跳超时后清理解压的课程并退出程序
 */
public class ThreadKeepTools implements Runnable {

    @Override
    public void run() {
        IAccountService service = new AccountServiceImpl();
        while (true) {
            try {
                Thread.sleep(3 * 1000);
                // A failed push is printed and retried on the next pass.
                service.pushLogToServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 已收到过心跳,且超时未再收到: 客户端已关闭
            if (Settings.LAST_HEARTBEAT_TIME > 0
                    && System.currentTimeMillis() - Settings.LAST_HEARTBEAT_TIME > Settings.HEARTBEAT_TIMEOUT) {
                for (String path : Settings.DEL_FILE_LIST) {
                    HelperUtil.deleteFile(path);
                }
                System.exit(0);
            }
        }
    }
}
