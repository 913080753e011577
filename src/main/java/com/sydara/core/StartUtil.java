/*
 * Starts the bundled application as a separate process: main takes the code location cut off after
 * its "Contents" segment and runs the Java binary under its PlugIns folder on start.jar with
 * -XstartOnFirstThread, without reading the child's output.
 */
package com.sydara.core;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * mac 系统启动
 */
public class StartUtil {

    public static void main(String[] args) {
        Runtime rt=Runtime.getRuntime();
        String appPath = getFilePath();
        try {
            rt.exec(new String[] { appPath + "/PlugIns/jdk1.8.0_122.jdk/Contents/Home/jre/bin/java", "-jar", "-XstartOnFirstThread", appPath + "/start.jar" });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getFilePath(){
        String basicpath = StartUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String returnPath = "";
        try {
            // Plus signs become %2B first so URLDecoder keeps a literal "+" instead of turning it
            // into a space.
            basicpath = URLDecoder.decode(basicpath.replace("+", "%2B"), "UTF-8");
            String[] basicPathArr = basicpath.split("/");
            // For "/A/X.app/Contents/Java/s.jar" the parts "", "A", "X.app", "Contents" give
            // "/A/X.app/Contents/"; with no "Contents" part the whole path plus a trailing slash
            // comes back.
            for (String path : basicPathArr) {
                returnPath += path + "/";
                if(path.equals("Contents")){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(returnPath);
        return returnPath;
    }
}
