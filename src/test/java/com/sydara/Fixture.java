package com.sydara;

import static org.junit.Assert.assertTrue;

import cloud.CloudStub;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

/** What the tests share: the cloud's stand-in on stubs/data, and calls to the program. */
class Fixture {

    /**
     * The stub's sample data, also copied by tests as downloaded packages.
     */
    static File cloudData;
    static CloudStub cloud;
    static int cloudPort;

    // the cloud's stand-in on its sample data; the JVM reaches it as its proxy
    static void startCloud() throws Exception {
        cloudData = new File("stubs/data").getAbsoluteFile();
        cloudPort = freePort();
        cloud = new CloudStub(cloudPort, cloudData);
        // Every later HttpURLConnection in this JVM opened without an explicit Proxy now goes
        // through the stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloudPort));
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port, which is read back before the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void copy(Path from, Path to) throws Exception {
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each target folder exists before
            // its files are copied. A file that already exists at the target makes Files.copy
            // throw.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    static void makeFlashDb(File db, String dataName, String content) throws Exception {
        db.getParentFile().mkdirs();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement st = conn.createStatement()) {
            // CREATE TABLE fails if the table already exists, so db must be a new file.
            st.executeUpdate("CREATE TABLE flash_data (data_name varchar(50), data_content text)");
            // Both values go in as SQL literals, so neither may contain a single quote.
            st.executeUpdate("INSERT INTO flash_data VALUES ('" + dataName + "', '" + content + "')");
        }
    }

    // GET /courseware?api=NAME&key=value...
    static JSONObject api(String name, String... keyValues) throws Exception {
        return JSONObject.fromObject(get(query(name, keyValues)).trim());
    }

    static String query(String name, String... keyValues) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:8088/courseware?api=" + name);
        for (int i = 0; i < keyValues.length; i += 2) {
            // Values are encoded and keys are not, so password "p+1&x" becomes password=p%2B1%26x.
            // An odd count of arguments throws ArrayIndexOutOfBoundsException.
            url.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return url.toString();
    }

    static String get(String url) throws Exception {
        // NO_PROXY is needed because the proxy properties point at the stub, while 8088 is on this
        // host.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        conn.setRequestProperty("Connection", "close");
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // a request to the cloud, as another client of it would send
    static JSONObject cloud(String path, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The request goes through the program's own HttpRequestUtil, so it travels through the
        // proxy properties to the stub, as the program's requests do.
        return JSONObject.fromObject(HttpRequestUtil.httpPostReq("http://service.example" + path, params));
    }

    // the first column of each row, from a database in the program's folder
    static List<String> rows(String db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // The file is opened under the current Settings.PROJECT_PATH, so tests point that field at
        // the program's folder first.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(Settings.PROJECT_PATH, db).getPath());
                Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 100 ms. After 20 seconds the assertion fails and names
        // what was awaited. A condition that throws ends the wait at once with that exception.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
