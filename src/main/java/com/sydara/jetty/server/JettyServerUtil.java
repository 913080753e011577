/*
 * Runnable that starts the Jetty server through JettyServerInit.init on the running thread,
 * printing any exception instead of rethrowing it.
 */
package com.sydara.jetty.server;

/**
 * jetty 工具类,用于启动jetty
 */
public class JettyServerUtil implements Runnable {

    @Override
    public void run() {
        try {
            new JettyServerInit().init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
