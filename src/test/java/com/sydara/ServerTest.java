package com.sydara;

import static com.sydara.Fixture.api;
import static com.sydara.Fixture.await;
import static com.sydara.Fixture.cloud;
import static com.sydara.Fixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydara.jetty.server.JettyServerUtil;
import com.sydara.utils.DesUtils;
import com.sydara.utils.NetUtil;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs, through the program's server started in this JVM as Startup starts it. */
public class ServerTest {

    /**
     * The program's res folder, into which tests copy packages or from which they delete them.
     */
    static File res;

    @BeforeClass
    public static void startProgram() throws Exception {
        File tmp = Files.createTempDirectory("sydara").toFile();
        // Set before the server starts, so every database and package the server opens lands under
        // this temporary folder.
        Settings.PROJECT_PATH = new File(tmp, "app").getPath();
        res = new File(Settings.PROJECT_PATH, Settings.RES_PATH);
        res.mkdirs();
        Fixture.startCloud();
        // Started the way Startup starts it, on a thread of this JVM, so the Settings seen here
        // are the server's own.
        new Thread(new JettyServerUtil()).start();
        await("the server", () -> NetUtil.isLocalPortUsing(8088));
    }

    // signs a teacher in by phone, completing the profile at the first sign-in; gives the uid
    static String signIn(String phone) throws Exception {
        api("getCode", "phone", phone);
        // The stub records the code it sent to each phone, so the test reads it back instead of
        // receiving a text message.
        JSONObject login = api("checkCode", "phone", phone, "code", Fixture.cloud.smsCode(phone)).getJSONObject("result");
        // perfectStatus 0 marks a profile not yet completed. It is completed once here, and later
        // sign-ins of the same phone skip this step.
        if (login.getInt("perfectStatus") == 0) {
            api("perfectInformation", "name", "Teacher " + phone, "teacherNumber", "N" + phone, "phone", phone, "sex", "1");
        }
        return login.getString("uid");
    }

    /**
     * Collects one int field from each object of a JSON array, keeping their order.
     */
    static List<Integer> ints(JSONArray array, String key) {
        List<Integer> list = new ArrayList<>();
        for (Object o : array) {
            list.add(((JSONObject) o).getInt(key));
        }
        return list;
    }

    /**
     * Like Runnable but allowed to throw, so test bodies can make checked calls.
     */
    interface Calls {
        void run() throws Exception;
    }

    // the calls, with the cloud unreachable
    static void unreachable(Calls calls) throws Exception {
        String port = System.getProperty("http.proxyPort");
        // With nothing listening on a free port, every proxied connection is refused, as if the
        // machine were offline. The old port comes back in finally, so a failing call does not
        // leave the cloud cut off for later tests.
        System.setProperty("http.proxyPort", String.valueOf(Fixture.freePort()));
        try {
            calls.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    static void downloaded(String... names) throws Exception {
        for (String name : names) {
            // REPLACE_EXISTING lets several tests copy the same package.
            Files.copy(new File(Fixture.cloudData, "packages/1-3/" + name).toPath(), new File(res, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // threads of fixed pools waiting for work
    static long idlePoolThreads() {
        // Counts the threads parked in LinkedBlockingQueue.take, which is where idle workers of
        // fixed pools wait. Comparing the count before and after shows whether download pools were
        // left behind.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.toString(stack).contains("LinkedBlockingQueue.take")).count();
    }

    static void awaitDownload() throws Exception {
        await("the download's progress", () -> {
            JSONObject progress = api("getDownloadProgress").getJSONObject("result");
            // Done when the reported progress equals the total, which also holds at 0 of 0.
            return progress.getInt("progress") == progress.getInt("totalNum");
        });
    }

    @Test
    public void signInByPhoneStoresClassesAndStudents() throws Exception {
        assertEquals(0, api("getCode", "phone", "13800000001").getInt("status"));
        JSONObject login = api("checkCode", "phone", "13800000001", "code", Fixture.cloud.smsCode("13800000001"));
        assertEquals(0, login.getInt("status"));
        String uid = login.getJSONObject("result").getString("uid");
        // Phone sign-in fetches the teacher's classes from the cloud and stores them, with their
        // students, in user_store.db.
        assertEquals(List.of("1001", "1002"), rows("user_store.db", "SELECT class_id FROM class WHERE t_uid = '" + uid + "' ORDER BY class_id"));
        assertEquals(List.of("Tom", "Lucy"), rows("user_store.db", "SELECT s_name FROM class_student WHERE class_id = '1001'"));
        // Tom, left in class 1002 while the cloud has him in class 1001 only, leaves 1002 at the next sign-in
        SqliteUtil.update("INSERT INTO class_student (class_id,s_uid,s_name,s_sex) VALUES ('1002','s1001','Tom',1)", "user_store.db");
        // A second sign-in syncs the students again, dropping rows the cloud does not have.
        signIn("13800000001");
        assertEquals(List.of("s1003"), rows("user_store.db", "SELECT s_uid FROM class_student WHERE class_id = '1002'"));
        assertEquals(List.of("s1001", "s1002"), rows("user_store.db", "SELECT s_uid FROM class_student WHERE class_id = '1001' ORDER BY s_uid"));
    }

    @Test
    public void legacyTeacherBindsAPhoneThenSignsInDirectly() throws Exception {
        // A legacy account signs in by number and password. bindPhoneStatus 0 means no phone is
        // bound yet.
        JSONObject first = api("login", "userNo", "T1001", "password", "pass1001").getJSONObject("result");
        assertEquals(0, first.getInt("bindPhoneStatus"));
        api("getCode", "phone", "13900000002");
        // Passing userNo along with the code binds the phone to that legacy account.
        JSONObject bound = api("checkCode", "phone", "13900000002", "code", Fixture.cloud.smsCode("13900000002"), "userNo", "T1001");
        assertEquals(1, bound.getJSONObject("result").getInt("bindStatus"));
        JSONObject second = api("login", "userNo", "T1001", "password", "pass1001").getJSONObject("result");
        assertEquals(1, second.getInt("bindPhoneStatus"));
        // The bound account keeps one uid across both ways of signing in.
        assertEquals(bound.getJSONObject("result").getString("uid"), second.getString("uid"));
        // a password with the characters that a query would break on
        assertEquals(0, api("login", "userNo", "T1002", "password", "pass+1002&x").getJSONObject("result").getInt("bindPhoneStatus"));
    }

    @Test
    public void completingTheProfileStoresTheTeacher() throws Exception {
        api("getCode", "phone", "13900000003");
        JSONObject login = api("checkCode", "phone", "13900000003", "code", Fixture.cloud.smsCode("13900000003")).getJSONObject("result");
        // A new phone account starts with perfectStatus 0.
        assertEquals(0, login.getInt("perfectStatus"));
        JSONObject info = api("perfectInformation", "name", "Zhang Wei", "teacherNumber", "N3", "phone", "13900000003", "sex", "0").getJSONObject("result");
        assertEquals(1, info.getInt("perfectStatus"));
        // The profile's name ends up in the teacher table under the account's uid.
        assertEquals(List.of("Zhang Wei"), rows("user_store.db", "SELECT t_name FROM teacher WHERE t_uid = '" + login.getString("uid") + "'"));
    }

    @Test
    public void anotherComputerTakesTheSession() throws Exception {
        String uid = signIn("13900000004");
        // Another computer as the cloud sees it: the same uid with a different cpu and computer
        // name.
        String[] other = { "cpu", "OTHER", "computerName", "other-mac", "uid", uid, "appid", "1", "type", "2" };
        cloud("/teacher/getClientLoginStatus", other);
        // loginStatus 0 only asks, and gets -1 because the other computer holds the session.
        // loginStatus 1 then takes the session back, with status 0.
        assertEquals(-1, api("getLoginInfo", "uid", uid, "loginStatus", "0").getInt("status"));
        assertEquals(0, api("getLoginInfo", "uid", uid, "loginStatus", "1").getInt("status"));
        // The other computer takes the session again, so the next window check reports -2, pushed
        // out by another computer.
        cloud("/teacher/getClientLoginStatus", other);
        assertEquals(-2, api("testWindowStatus").getInt("status"));
    }

    @Test
    public void localAccountsAreListedAndDeleted() throws Exception {
        String uid = signIn("13900000005");
        // The account appears in the local list after sign-in and leaves it after deleteLocalUser
        // with its uid.
        assertTrue(api("getLocalUserList").toString().contains(uid));
        api("deleteLocalUser", "ids", uid);
        assertFalse(api("getLocalUserList").toString().contains(uid));
    }

    @Test
    public void classesStudentsAndProgress() throws Exception {
        String uid = signIn("13800000001");
        assertEquals("Sunflower Class", api("getClassList", "uid", uid).getJSONObject("result").getJSONArray("classList").getJSONObject(0).getString("className"));
        JSONArray students = api("getClassStudent", "classId", "1001").getJSONObject("result").getJSONArray("classStudentList");
        assertEquals("s1001", students.getJSONObject(0).getString("suid"));
        // The class's last progress is stored and then read back as level and lesson.
        api("updateClassLastProgress", "uid", uid, "classId", "1001", "bookId", "1", "levelId", "3", "lessonId", "7");
        JSONObject progress = api("getClassProgress", "classId", "1001").getJSONObject("result").getJSONArray("classProgressList").getJSONObject(0);
        assertEquals(3, progress.getInt("levelId"));
        assertEquals(7, progress.getInt("lessonId"));
    }

    @Test
    public void studentIconsAreDownloadedAndServed() throws Exception {
        signIn("13800000001");
        // The download runs in the background, and its progress is polled until it reports 100
        // percent.
        api("updateStudentIcon", "classId", "1001");
        await("the icons", () -> api("getUpdateStudentIconProgress").getJSONObject("result").getInt("percentage") == 100);
        String icon = api("getClassStudent", "classId", "1001").getJSONObject("result").getJSONArray("classStudentList").getJSONObject(0).getString("sIcon");
        assertEquals("http://127.0.0.1:8088/icons/1001/s1001.svg", icon);
        assertEquals(Files.readString(new File(Fixture.cloudData, "icons/s1001.svg").toPath()), Fixture.get(icon));
        // stopUpdateStudentIcon leaves STOP_DOWNLOAD_THREAD false, which is the value that ends
        // UpdateStudentIconUtils's loop.
        api("stopUpdateStudentIcon");
        assertFalse(Settings.STOP_DOWNLOAD_THREAD);
    }

    @Test
    public void rollCallIsLoggedWithItsSceneAndSentToParents() throws Exception {
        String uid = signIn("13800000001");
        // Sets the class's lesson, so the attendance log can name its scene.
        api("updateClassLastProgress", "uid", uid, "classId", "1001", "bookId", "1", "levelId", "3", "lessonId", "5");
        api("addStudentAttendance", "classId", "1001", "recordInfo", "s1001,s1002");
        // Other tests may log the same students, so the last matching row is the one for this
        // call.
        List<String> logs = rows("log.db", "SELECT data FROM user_record_log WHERE data LIKE '%s1001,s1002%'");
        // Level 3 and lesson 5 from the progress above make up the scene text.
        assertEquals("Talk-Level-3_Lesson5", JSONObject.fromObject(logs.get(logs.size() - 1)).getString("scene"));
        assertEquals(0, api("sendToParentWX", "classId", "1001", "recordInfo", "s1001").getInt("status"));
        // The stub keeps every message sent to parents, and the last one belongs to this call.
        JSONObject message = Fixture.cloud.parentMessages.get(Fixture.cloud.parentMessages.size() - 1);
        assertEquals("s1001", message.getString("uids"));
        assertEquals("5", message.getString("lessonId"));
    }

    @Test
    public void rewardsAreStored() throws Exception {
        // No other test uses this class id, so the single row is this call's.
        api("saveUserSydaraCoin", "classId", "1009", "recordInfo", "{\"group1\":3}");
        assertEquals(List.of("{\"group1\":3}"), rows("data_record.db", "SELECT record_info FROM group_ranking_record WHERE class_id = '1009'"));
    }

    @Test
    public void menuClicksAreLoggedButTheSkippedMenus() throws Exception {
        api("addonLineTimeRecord", "type", "5", "menuId", "300", "uid", "u10");
        // Menu 279 is one of the skipped menus, so only the menu 300 click leaves a row for u10.
        api("addonLineTimeRecord", "type", "5", "menuId", "279", "uid", "u10");
        assertEquals(1, rows("log.db", "SELECT data FROM user_record_log WHERE data LIKE '%\"uid\":\"u10\"%'").size());
    }

    @Test
    public void booksLevelsAndLessons() throws Exception {
        // The book list is read once with the cloud up and once with it cut off, and gives the
        // same ids both times.
        assertEquals(List.of(1, 2), ints(api("getBookList").getJSONObject("result").getJSONArray("bookList"), "bookId"));
        unreachable(() -> {
            assertEquals(List.of(1, 2), ints(api("getBookList").getJSONObject("result").getJSONArray("bookList"), "bookId"));
        });
        String uid = signIn("13900000012");
        // Level 3 is granted until a future date and level 21 until a past one.
        Fixture.cloud.grantLevel(uid, 1, 3, "2099-01-01 00:00:00");
        Fixture.cloud.grantLevel(uid, 1, 21, "2000-01-01 00:00:00");
        // Signing in again lets the program pick up the new grants.
        signIn("13900000012");
        JSONArray levels = api("getLevelList", "bookId", "1", "uid", uid).getJSONObject("result").getJSONArray("levelList");
        // Levels come in the program's order rather than by id, and only level 3, whose grant is
        // still running, is unlocked.
        assertEquals(List.of(3, 0, 21, 17, 1), ints(levels, "levelId"));
        assertEquals(List.of(1, 0, 0, 0, 0), ints(levels, "levelStatus"));
        downloaded("2-3-1-1.zip", "2-3-1-2.zip");
        // Lesson 1's two parts are on disk, and lesson 2's package is removed.
        new File(res, "2-3-2-1.zip").delete();
        JSONObject lessons = api("getLessonList", "bookId", "1", "levelId", "3", "uid", uid).getJSONObject("result");
        assertEquals(List.of(0, 1, 2), ints(lessons.getJSONArray("lessonList"), "lessonId"));
        // Only lesson 1, whose packages were just copied in, reports status 1.
        assertEquals(List.of(0, 1, 0), ints(lessons.getJSONArray("lessonList"), "lessonStatus"));
        // The level's grant runs to a future date, so expireTime is positive.
        assertTrue(lessons.getLong("expireTime") > 0);
    }

    @Test
    public void unlockingALevelIsRefused() throws Exception {
        JSONObject answer = api("unlockLevel", "bookId", "1", "levelId", "3", "unlockCode", "ABCD-1234", "uid", "u13");
        // An unknown code is refused with status 4 and an English message.
        assertEquals(4, answer.getInt("status"));
        assertEquals("Invalid authorization code!", answer.getString("englishMsg"));
    }

    @Test
    public void lessonsAreDownloadedPausedAndResumed() throws Exception {
        // Removes packages left by other tests, so the download has to fetch them.
        for (String name : new String[] { "2-3.zip", "2-3-1-1.zip", "2-3-1-2.zip", "2-3-2-1.zip" }) {
            new File(res, name).delete();
        }
        String[] lesson = { "bookId", "1", "levelId", "3", "uid", "u14" };
        // The idle pool threads before the downloads, compared with the count at the end.
        long pools = idlePoolThreads();
        unreachable(() -> {
            // With the cloud cut off, the request answers with its no-network message.
            assertEquals("无网络", api("downlownLesson", "bookId", "1", "levelId", "3", "uid", "u14", "lessonIds", "1").getString("msg"));
        });
        // status 1 records a paused download for this book, level and user, which getLastDownload
        // then reports with its lesson ids.
        api("stopDownload", "status", "1", "bookId", "1", "levelId", "3", "uid", "u14");
        JSONObject last = api("getLastDownload", lesson).getJSONObject("result");
        assertEquals(1, last.getInt("lastDownloadStatus"));
        assertEquals("1", last.getString("lessonIds"));
        // status 0 resumes the download, and lastDownloadStatus returns to 0 once it ends.
        api("stopDownload", "status", "0", "bookId", "1", "levelId", "3", "uid", "u14");
        await("the download's end", () -> api("getLastDownload", lesson).getJSONObject("result").getInt("lastDownloadStatus") == 0);
        awaitDownload();
        // The level's own package and lesson 1's two parts are fetched. Lesson 2's package is not,
        // because only lesson 1 was asked for.
        assertTrue(new File(res, "2-3.zip").exists() && new File(res, "2-3-1-1.zip").exists() && new File(res, "2-3-1-2.zip").exists());
        assertFalse(new File(res, "2-3-2-1.zip").exists());
        // a whole level: that level's packages and no other's
        api("downlownLesson", "bookId", "2", "levelId", "1", "uid", "u14");
        awaitDownload();
        // Asking with no lessonIds fetched book 2 level 1's package and its lessons' packages.
        assertTrue(new File(res, "3-1.zip").exists() && new File(res, "3-1-1-1.zip").exists());
        assertFalse(new File(res, "2-3-2-1.zip").exists());
        // Download pools must end their threads, bringing the idle count back to where it started.
        await("the end of the downloads' threads", () -> idlePoolThreads() <= pools);
    }

    @Test
    public void lessonDataIsReadFromThePackages() throws Exception {
        downloaded("2-3-1-1.zip");
        JSONObject part = api("getFlashData", "bookId", "1", "levelId", "3", "lessonId", "1", "partId", "1", "dataName", "wordList");
        assertEquals("words of Talk Level 3 Lesson 1 Part 1", part.getJSONObject("result").getString("dataInfo"));
        // The unpacked folder is listed for deletion when the program exits.
        assertTrue(Settings.DEL_FILE_LIST.contains(new File(res, "2-3-1-1").getPath()));
        // Builds a level database at res/2/frameData under the encrypted name, where the program
        // looks for book 1's level data.
        Fixture.makeFlashDb(new File(res, "2/frameData/" + DesUtils.getStrEncryptName(Settings.SQLITE_DATA_FLASH_LEVEL_NAME)), "getUnitDataArr_3", "units of level 3");
        // With lessonId 0 and partId 0, level data is read, and the dataName prefix with the level
        // id appended matches getUnitDataArr_3.
        JSONObject unit = api("getFlashData", "bookId", "1", "levelId", "3", "lessonId", "0", "partId", "0", "dataName", "getUnitDataArr_");
        assertEquals("units of level 3", unit.getJSONObject("result").getString("dataInfo"));
    }

    @Test
    public void resourceUpdateReplacesTheFilesAndMovesTheVersionOn() throws Exception {
        String uid = signIn("13900000016");
        // A resource file that the update is expected to replace.
        Files.writeString(new File(res, "myResData.txt").toPath(), "old data");
        assertEquals(Settings.DEFAULT_VERSION, api("getLocalVersion").getJSONObject("result").getString("version"));
        // The update runs in the background, so the version and the files are polled.
        api("updateRes", "uid", uid);
        await("the update", () -> "2.1.0".equals(api("getLocalVersion").getJSONObject("result").getString("version")));
        // The version's download folder, res/2.1.0, disappears once its files have been moved over
        // the old ones.
        await("the moved file", () -> !new File(res, "2.1.0").exists());
        assertEquals("resource data 2.1.0\n", Files.readString(new File(res, "myResData.txt").toPath()));
    }

    @Test
    public void logOutLogsAndFreesTheSession() throws Exception {
        String uid = signIn("13900000018");
        // Sign-out writes a log row holding loginOutTime and the uid, and frees the cloud session.
        api("loginOut", "type", "0");
        assertEquals(1, rows("log.db", "SELECT data FROM user_record_log WHERE data LIKE '%\"loginOutTime\"%" + uid + "%'").size());
        JSONObject other = cloud("/teacher/getClientLoginStatus", "cpu", "OTHER", "computerName", "other-mac", "uid", uid, "appid", "1", "type", "0");
        // Another computer can now sign in with status 0.
        assertEquals(0, other.getJSONObject("result").getInt("status"));
    }

    @Test
    public void openSystemFileOpensTheHomeFolder() throws Exception {
        // OPEN_LOG names the file where the open command found on the tests' PATH records its
        // arguments.
        File log = new File(System.getenv("OPEN_LOG"));
        api("openSystemFile");
        await("open", () -> log.exists() && Files.readAllLines(log.toPath()).contains(System.getProperty("user.home")));
    }

    @Test
    public void testDataIsTheResourceFile() throws Exception {
        // Written as UTF-8. Getting back the same characters shows the encoding holds from file to
        // reply.
        Files.write(new File(res, "myResData.txt").toPath(), "测试数据".getBytes(StandardCharsets.UTF_8));
        assertEquals("测试数据", Fixture.get(Fixture.query("getTestData")).trim());
    }

    @Test
    public void errorPaths() throws Exception {
        // Missing parameters are refused with their own messages.
        assertEquals("phone is empty", api("getCode").getString("msg"));
        assertEquals("code is empty", api("checkCode", "phone", "13900000020").getString("msg"));
        assertEquals("password is empty", api("login", "userNo", "T1001").getString("msg"));
        api("getCode", "phone", "13900000021");
        // A wrong code, a wrong password and an unknown account each get their own English
        // message.
        assertEquals("Verification code error.", api("checkCode", "phone", "13900000021", "code", "000000x").getString("englishMsg"));
        assertEquals("User password error.", api("login", "userNo", "T1001", "password", "wrong").getString("englishMsg"));
        assertEquals("User account error.", api("login", "userNo", "T9999", "password", "x").getString("englishMsg"));
        // With the cloud cut off, the phone calls report a network error, and password sign-in
        // asks for an internet connection.
        unreachable(() -> {
            assertEquals("网络错误", api("getCode", "phone", "13900000021").getString("msg"));
            assertEquals("网络错误", api("checkCode", "phone", "13900000021", "code", "123456").getString("msg"));
            assertEquals("请连接互联网", api("login", "userNo", "T1001", "password", "pass1001").getString("msg"));
            assertEquals("网络错误", api("getLoginInfo", "uid", "u20", "loginStatus", "0").getString("msg"));
        });
        // the legacy accounts' host answering, the binding service not
        ProxySelector proxies = ProxySelector.getDefault();
        // A proxy on a free port refuses every connection routed to it.
        Proxy refused = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Fixture.freePort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the cloud host goes to the refused proxy. Every other host keeps its usual
                // route.
                return "service.example".equals(uri.getHost()) ? List.of(refused) : proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Password sign-in still needs the cloud host, so it gives the same message as when
            // fully offline.
            assertEquals("请连接互联网", api("login", "userNo", "T1001", "password", "pass1001").getString("msg"));
        } finally {
            // The default selector is restored in finally, so later tests reach the cloud host
            // again.
            ProxySelector.setDefault(proxies);
        }
    }
}
