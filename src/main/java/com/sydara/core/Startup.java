/*
 * Entry point that passes port 8088 to KillServerUtil.killPort when NetUtil reports it in use,
 * starts the Jetty server and a ThreadKeepTools runnable on their own threads, then opens the
 * bundled macOS app. Settings.PROJECT_PATH is set first, because the Jetty setup reads it as its
 * resource base and the app path is built from it.
 */
package com.sydara.core;

import com.sydara.jetty.server.JettyServerUtil;
import com.sydara.utils.KillServerUtil;
import com.sydara.utils.NetUtil;
import com.sydara.utils.Settings;
import com.sydara.utils.ThreadKeepTools;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;

/**
 * 启动类
 */
public class Startup {
    public static void main(String[] args) {
        Settings.PROJECT_PATH = getFilePath();
        //先判断8088端口是否被占用
        //如果占用1.杀掉原进程
        int port = 8088;
        boolean flag = NetUtil.isLocalPortUsing(port);
        if(flag) {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name usually has the form "pid@host", so the part before "@" is this
            // JVM's process id, passed to killPort with the port.
            String pid = name.split("@")[0];
            KillServerUtil.killPort(new String[]{port + ""},pid);
        }
        //启动本地server
        JettyServerUtil jettyServer = new JettyServerUtil();
        Thread jettyThread = new Thread(jettyServer);
        jettyThread.start();

        //启动守护进程
        ThreadKeepTools thread = new ThreadKeepTools();
        new Thread(thread).start();

        //调用本地app程序
        Runtime rt = Runtime.getRuntime();
        try {
            rt.exec(new String[] { "open", Settings.PROJECT_PATH + "/mac-up/趣学英语.app" });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //获取根路径
    public static String getFilePath(){
        String basicpath = JettyServerUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            basicpath = URLDecoder.decode(basicpath.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The parent of the decoded code location, e.g. "/x/lib" for "/x/lib/app.jar".
        return new File(basicpath).getParent();
    }
}
