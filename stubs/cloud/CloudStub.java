/*
 * Each request goes through handle. A path under /files/ that names a file in the data folder is
 * sent back as raw bytes. Any other path has its query string and form body merged into one map,
 * where a body field overrides a query field of the same name, and answer picks the reply by path.
 * An unknown path gets a 404 with no body. The in-memory maps change only inside synchronized
 * methods.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stand-in for the company's cloud (service.example, api.service.example, api.example,
 * english.talk.lessonhub.example, portal.example, collector.example), which can't be had here.
 * The program reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so it answers by
 * path, whatever the host. It keeps teachers, sessions, codes and logs in memory and reads its
 * sample data (legacy accounts, classes, books, lesson packages by level, updates) from a data folder.
 * Unlocking a level is a licence server: it always refuses. Only a test's own call, in its JVM,
 * adds an unlocked level (grantLevel).
 *
 * Run: java -cp target/sydara.jar stubs/cloud/CloudStub.java PORT DATA_FOLDER
 */
public class CloudStub {

    static class Teacher {
        String uid = UUID.randomUUID().toString().replace("-", "");
        String phone;
        String name = "";
        String teacherNumber = "";
        int sex = 1;
        int perfectStatus = 0;
        JSONArray levels = new JSONArray();
    }

    private final File data;
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, String[]> legacy = new HashMap<>();
    private final Set<String> legacyBound = new HashSet<>();
    private final Map<String, String> legacyUid = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Teacher> teachers = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String[]> classes = new ArrayList<>();
    private final List<String[]> students = new ArrayList<>();
    public final List<JSONObject> lockRecords = new ArrayList<>();
    public final List<JSONObject> parentMessages = new ArrayList<>();
    public final List<JSONObject> clientLogs = new ArrayList<>();

    public CloudStub(int port, File data) throws Exception {
        this.data = data;
        for (String[] line : lines("legacy.txt", 3)) {
            legacy.put(line[0], line);
        }
        for (String[] line : lines("classes.txt", 6)) {
            (line[0].equals("class") ? classes : students).add(line);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new CloudStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("cloud stand-in on 127.0.0.1:" + args[0] + ", data " + args[1]);
    }

    public void stop() {
        server.stop(0);
    }

    // the last SMS code sent to a phone
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    // unlocks a level for a teacher: for a test's own call only
    public synchronized void grantLevel(String uid, int bookId, int levelId, String expireTime) {
        JSONObject level = new JSONObject();
        level.put("bookId", bookId);
        level.put("levelId", levelId);
        level.put("expireTime", expireTime);
        teachers.get(uid).levels.add(level);
    }

    // the data file's lines split on blanks, the last field taking the rest of the line
    private List<String[]> lines(String name, int fields) throws Exception {
        List<String[]> result = new ArrayList<>();
        File file = new File(data, name);
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    result.add(line.trim().split("\\s+", fields));
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/") && new File(data, path.substring(7)).isFile()) {
                byte[] body = Files.readAllBytes(new File(data, path.substring(7)).toPath());
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
                return;
            }
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            JSONObject answer = answer(path, params);
            byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static JSONObject ok(Object result) {
        JSONObject json = error(200, "");
        if (result != null) {
            json.put("result", result);
        }
        return json;
    }

    private static JSONObject error(int code, String error) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("error", error);
        return json;
    }

    private static boolean empty(Map<String, String> params, String... names) {
        for (String name : names) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Teacher byPhone(String phone) {
        for (Teacher t : teachers.values()) {
            if (t.phone.equals(phone)) {
                return t;
            }
        }
        return null;
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
        String uid = p.get("uid");
        Teacher teacher = uid == null ? null : teachers.get(uid);
        switch (path) {
        case "/legacy-teacher/login": {
            String[] account = legacy.get(p.get("userNo"));
            JSONObject json = new JSONObject();
            if (account == null) {
                json.put("status", -2);
            } else if (!account[1].equals(p.get("password"))) {
                json.put("status", -3);
            } else {
                json.put("status", 0);
                json.put("userNo", account[0]);
                json.put("name", account[2]);
                json.put("bound", legacyBound.contains(account[0]) ? 1 : 0);
            }
            return json;
        }
        case "/legacy-teacher/bindOldUserNo": {
            legacyBound.add(p.get("userNo"));
            JSONObject json = new JSONObject();
            json.put("status", 0);
            return json;
        }
        case "/teacher/getUidByOldUserNo": {
            String bound = legacyUid.get(p.get("userNo"));
            return bound == null ? error(-1, "该账号未绑定手机") : ok(bound);
        }
        case "/teacher/oldUserBindingPhone":
            if (teacher == null || !legacy.containsKey(p.get("userNo"))) {
                return error(-1, "教师账号不存在");
            }
            legacyUid.put(p.get("userNo"), uid);
            return ok(null);
        case "/teacher/addOldUserLockRecord": {
            JSONObject record = new JSONObject();
            record.put("uid", uid);
            record.put("recordInfo", p.get("recordInfo"));
            lockRecords.add(record);
            return ok(null);
        }
        case "/account/getLoginSMSCode": {
            String phone = p.get("phone");
            if (empty(p, "phone", "appid")) {
                return error(-1, "参数不能为空");
            }
            if (!phone.matches("\\d{11}")) {
                return error(-1, "手机号码格式错误!");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            System.out.println("SMS " + phone + " " + code);
            return ok(null);
        }
        case "/account/login": {
            if (empty(p, "phone", "appid", "code")) {
                return error(-1, "参数不能为空");
            }
            String phone = p.get("phone");
            if (!p.get("code").equals(smsCodes.get(phone))) {
                return error(-1, "验证码错误");
            }
            smsCodes.remove(phone);
            Teacher t = byPhone(phone);
            if (t == null) {
                t = new Teacher();
                t.phone = phone;
                teachers.put(t.uid, t);
            }
            JSONObject result = new JSONObject();
            result.put("uid", t.uid);
            result.put("perfectStatus", t.perfectStatus);
            return ok(result);
        }
        case "/teacher/perfectTeacherInfo": {
            Teacher t = byPhone(String.valueOf(p.get("phone")));
            if (t == null) {
                return error(-1, "教师账号不存在");
            }
            t.name = p.get("userName");
            t.teacherNumber = p.get("teacherNumber");
            t.sex = Integer.parseInt(p.get("userSex"));
            t.perfectStatus = 1;
            JSONObject result = new JSONObject();
            result.put("uid", t.uid);
            return ok(result);
        }
        case "/teacher/v1/syncClientInfo": {
            if (teacher == null) {
                return error(-1, "教师账号不存在");
            }
            JSONObject result = new JSONObject();
            result.put("tName", teacher.name);
            result.put("tSex", teacher.sex);
            result.put("perfectStatus", teacher.perfectStatus);
            result.put("phone", teacher.phone);
            result.put("levelList", teacher.levels);
            JSONArray classList = new JSONArray();
            for (String[] c : classes) {
                if (c[1].equals(teacher.phone)) {
                    JSONObject clazz = new JSONObject();
                    clazz.put("classId", Integer.parseInt(c[2]));
                    clazz.put("bookId", Integer.parseInt(c[3]));
                    clazz.put("levelId", Integer.parseInt(c[4]));
                    clazz.put("className", c[5]);
                    JSONArray studentList = new JSONArray();
                    for (String[] s : students) {
                        if (s[1].equals(c[2])) {
                            JSONObject student = new JSONObject();
                            student.put("uid", s[2]);
                            student.put("sex", Integer.parseInt(s[3]));
                            student.put("icon", s[4]);
                            student.put("name", s[5]);
                            studentList.add(student);
                        }
                    }
                    clazz.put("studentList", studentList);
                    classList.add(clazz);
                }
            }
            result.put("classList", classList);
            return ok(result);
        }
        case "/teacher/getClientLoginStatus": {
            if (teacher == null) {
                return error(-1, "教师账号不存在");
            }
            String computer = p.get("cpu") + "|" + p.get("computerName");
            String holder = sessions.get(uid);
            int type = Integer.parseInt(p.get("type"));
            int status = 0;
            if (type != 2 && holder != null && !holder.equals(computer)) {
                status = -1;
            } else if (type != 1) {
                sessions.put(uid, computer);
            }
            JSONObject result = new JSONObject();
            result.put("status", status);
            return ok(result);
        }
        case "/teacher/clientLoginOut":
            sessions.remove(uid, p.get("cpu") + "|" + p.get("computerName"));
            return ok(null);
        case "/teacher/getDownloadContent":
            return ok(downloadContent(p.get("type"), p.get("bookId") + "-" + p.get("levelId"), p.get("version")));
        case "/teacher/getClientBookList": {
            JSONArray bookList = new JSONArray();
            for (String[] b : lines("books.txt", 6)) {
                JSONObject book = new JSONObject();
                book.put("bookId", Integer.parseInt(b[0]));
                book.put("levelId", Integer.parseInt(b[1]));
                book.put("lessonId", Integer.parseInt(b[2]));
                book.put("partId", Integer.parseInt(b[3]));
                book.put("status", Integer.parseInt(b[4]));
                book.put("bookName", b[5]);
                bookList.add(book);
            }
            JSONObject result = new JSONObject();
            result.put("bookList", bookList);
            return ok(result);
        }
        case "/teacher/unlockClientLevel":
            return error(-1, "授权码不存在");
        case "/teacher/sendSignIntoWXParent":
            parentMessages.add(JSONObject.fromObject(p));
            return ok(null);
        case "/data/clientLog/v1/addClientLog":
            for (Object entry : JSONArray.fromObject(p.get("data"))) {
                clientLogs.add(JSONObject.fromObject(entry));
            }
            return ok(null);
        default:
            return null;
        }
    }

    // type 1: the asked level's lesson packages; type 2: the newest resource update for an older version
    private JSONObject downloadContent(String type, String level, String version) {
        JSONObject result = new JSONObject();
        JSONArray updateContent = new JSONArray();
        JSONArray englishContent = new JSONArray();
        String folder = "packages/" + level;
        String newest = version;
        if ("2".equals(type)) {
            String[] versions = new File(data, "updates").list((dir, name) -> new File(dir, name).isDirectory());
            for (String v : versions == null ? new String[0] : versions) {
                if (compareVersion(v, newest) > 0) {
                    newest = v;
                }
            }
            folder = "updates/" + newest;
        }
        String[] files = newest.equals(version) && "2".equals(type) ? null : new File(data, folder).list();
        files = files == null ? new String[0] : files;
        Arrays.sort(files);
        if (files.length > 0 && "2".equals(type)) {
            try {
                for (String[] note : lines("updates/" + newest + ".txt", 2)) {
                    (note[0].equals("en") ? englishContent : updateContent).add(note[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        result.put("version", newest);
        result.put("downloadUrl", "http://service.example/files/" + folder + "/");
        result.put("totalNum", files.length);
        result.put("downloadFileList", JSONArray.fromObject(files));
        result.put("updateContent", updateContent);
        result.put("englishContent", englishContent);
        return result;
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
