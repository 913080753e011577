/*
 * Sends GET and form-POST requests through HttpURLConnection with 5-second connect and read
 * timeouts and reads the whole reply as UTF-8 text. Both request methods print any failure,
 * including an HTTP error status, and return an empty string, so a failed call and an empty reply
 * look alike. isReachable probes the cloud host with shorter timeouts.
 */
package com.sydara.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * http 请求工具类(java.net,遵循 JVM 的代理设置)
 */
public class HttpRequestUtil {

    /**
     * In milliseconds, used for both the connect and read timeouts by open.
     */
    private static final int TIMEOUT = 5 * 1000;

    // POST 表单请求,失败返回 ""
    public static String httpPostReq(String url, Map<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Keys and values are URL-encoded, so a:"x y&z" becomes a=x+y%26z. A null value is
                // sent as an empty one, and the pairs follow the map's iteration order.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(conn);
        } catch (Exception e) {
            System.out.println("请求失败:" + url + " " + e);
            return "";
        }
    }

    // GET 请求,失败返回 ""
    public static String httpGetReq(String url) {
        try {
            return read(open(url));
        } catch (Exception e) {
            System.out.println("请求失败:" + url + " " + e);
            return "";
        }
    }

    // 云端是否可以访问
    public static boolean isReachable() {
        try {
            HttpURLConnection conn = open("http://service.example/");
            conn.setConnectTimeout(3 * 1000);
            conn.setReadTimeout(3 * 1000);
            // Any response counts as reachable, even an error status. Only a connection failure or
            // a timeout gives false.
            conn.getResponseCode();
            conn.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        // Calling openConnection without a Proxy lets the default ProxySelector, and so the
        // http.proxyHost and http.proxyPort properties, choose the route.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws Exception {
        // getInputStream throws for status 400 and above, and the public methods catch that.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
