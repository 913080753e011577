/*
 * Carries out teacher account work for a client by posting form parameters to remote HTTP services
 * and keeping teachers, versions and records in local SQLite files. Session state lives in static
 * Settings fields shared across calls: login and getLoginInfo set UID, getLoginInfo stamps
 * LOGIN_TIME, and loginOut writes a session log from both before clearing them. A legacy login
 * with no linked uid parks its reply in Settings.OLD_UNLOCK_LEVEL_JSON, and checkCode later uses
 * it to grant levels. Most remote replies go through HelperUtils.resToJsonObj, and a null result
 * from it is treated as failure.
 */
package com.sydara.service.impl;

import com.sydara.pojo.BookRecord;
import com.sydara.pojo.Clazz;
import com.sydara.pojo.ClientVersion;
import com.sydara.pojo.ClientVersionTemp;
import com.sydara.pojo.LogPojo;
import com.sydara.pojo.Teacher;
import com.sydara.service.IAccountService;
import com.sydara.update.utils.HelperUtils;
import com.sydara.utils.HelperUtil;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.LogUtil;
import com.sydara.utils.Result;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AccountServiceImpl implements IAccountService {

    public AccountServiceImpl() {
    }

    // 转义SQL字符串中的单引号
    private static String sqlText(String value) {
        // For example O'Neil becomes O''Neil, so the value stays inside one quoted literal; null
        // stays null, and string concatenation then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns 0 when the legacy account is linked to a uid, -1 when the legacy login succeeded but
     * no uid is linked, the legacy status itself when it is non-zero, and -4 when a reply cannot
     * be parsed or has no status.
     */
    @Override
    public int login(String user, String pass) {
        String oldAccountUrl = "http://portal.example/legacy-teacher/login";
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("userNo", user);
        loginParams.put("password", pass);
        String loginReq = HttpRequestUtil.httpPostReq(oldAccountUrl, loginParams);
        JSONObject result = null;
        try {
            // A reply that is not a JSON object makes fromObject throw; result is then null and
            // the method ends with -4.
            result = JSONObject.fromObject(loginReq);
        } catch (Exception e1) {
            result = null;
        }
        if (result != null) {
            Map<String, String> params = new HashMap<>();
            // Only userNo is sent to the uid lookup; the password goes to the legacy service
            // alone.
            params.put("userNo", user);
            if (result.containsKey("status")) {
                int status = result.getInt("status");
                if (status == 0) {
                    String uidByOldUserNoUrl = "http://service.example/teacher/getUidByOldUserNo";
                    String postReq = HttpRequestUtil.httpPostReq(uidByOldUserNoUrl, params);
                    JSONObject uidJson = HelperUtils.resToJsonObj(postReq);
                    if (uidJson == null) {
                        return -4;
                    }
                    int code = uidJson.getInt("code");
                    if (code == -1) {
                        // The whole legacy reply is kept so that checkCode can grant its levels
                        // once a phone login yields a uid.
                        Settings.OLD_UNLOCK_LEVEL_JSON = result;
                        return -1;
                    } else {
                        String uid = uidJson.getString("result");
                        // The uid becomes the current session user before the levels are granted.
                        Settings.UID = uid;
                        addOldUnlockLevel(result, uid, user);
                        return 0;
                    }
                } else {
                    return status;
                }
            }
        }
        return -4;
    }

    /**
     * 
     * @Desc: 老账号绑定新账号并且赠送解锁等级
     * @Param:@param result
     * @Param:@param uid
     * @Param:@param user
     * @Return:int
     */
    public int addOldUnlockLevel(JSONObject result, String uid, String user) {
        // Returns 1 when the server stored the record and the bind call threw nothing, -1 when the
        // record was stored but the bind call threw, and 0 when the reply was unparsable or its
        // code was not 200.
        int status = 0;
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        // The full legacy login reply is sent as recordInfo.
        params.put("recordInfo", result.toString());
        String addOldUserLockRecordUrl = "http://service.example/teacher/addOldUserLockRecord";
        String postReq = HttpRequestUtil.httpPostReq(addOldUserLockRecordUrl, params);
        JSONObject resTeacher = HelperUtils.resToJsonObj(postReq);
        if (resTeacher != null) {
            int code = resTeacher.getInt("code");
            if (code == 200) {
                status = 1;
                // The user number is URL-encoded as UTF-8, so characters such as & or spaces stay
                // inside the single userNo query value.
                String bindOldUserNoUrl = "http://portal.example/legacy-teacher/bindOldUserNo?userNo=" + URLEncoder.encode(user, StandardCharsets.UTF_8);
                try {
                    // The bind response is ignored; only an exception changes the status.
                    HttpRequestUtil.httpGetReq(bindOldUserNoUrl);
                } catch (Exception e) {
                    status = -1;
                }
            }
        }
        return status;
    }

    @Override
    public JSONObject getCode(String phone) {
        String url = "http://service.example/account/getLoginSMSCode";
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("appid", "YOUR_APP_ID");
        String httpPostReq = HttpRequestUtil.httpPostReq(url, params);
        // Returns whatever resToJsonObj yields for the reply, null included.
        return HelperUtils.resToJsonObj(httpPostReq);
    }

    @Override
    public JSONObject checkCode(String phone, String code, String userNo) {
        // Stays null when the login reply cannot be parsed, so callers get null instead of an
        // object.
        JSONObject resultObj = null;
        Map<String, String> params = new HashMap<>();
        String loginUrl = "http://service.example/account/login";
        params.put("phone", phone);
        params.put("appid", "YOUR_APP_ID");
        params.put("code", code);
        String httpPostReq = HttpRequestUtil.httpPostReq(loginUrl, params);
        JSONObject result = HelperUtils.resToJsonObj(httpPostReq);
        if (result != null) {
            resultObj = new JSONObject();
            // Stays 0 unless a legacy binding runs below; it then takes addOldUnlockLevel's 1, -1
            // or 0.
            int bindStatus = 0;
            int resultCode = result.getInt("code");
            String errorMsg = result.getString("error");
            String uid = "";
            int perfectStatus = 0;
            if (resultCode == 200) {
                JSONObject respResultObj = result.getJSONObject("result");
                uid = respResultObj.getString("uid");
                perfectStatus = respResultObj.getInt("perfectStatus");
                // The text "null" counts as no user number, just like an empty one.
                if (!StringUtils.isEmpty(userNo) && !"null".equals(userNo)) {
                    String url = "http://service.example/teacher/oldUserBindingPhone";
                    params = new HashMap<>();
                    params.put("uid", uid);
                    params.put("userNo", userNo);
                    // The binding response is ignored; the level grant below runs no matter what
                    // it returns.
                    HttpRequestUtil.httpPostReq(url, params);
                    // 如果是老教师,则需要增加解锁等级
                    JSONObject unlockLevelJson = Settings.OLD_UNLOCK_LEVEL_JSON;
                    // Levels are granted only when login parked a legacy reply; clearing it
                    // afterwards stops a second checkCode from granting them again.
                    if (unlockLevelJson != null) {
                        bindStatus = addOldUnlockLevel(unlockLevelJson, uid, userNo);
                        Settings.OLD_UNLOCK_LEVEL_JSON = null;// 清空老的json
                    }
                }
            }
            // For a code other than 200, the server's code and error are still passed on, with uid
            // "" and perfectStatus 0.
            resultObj.put("bindStatus", bindStatus);
            resultObj.put("code", resultCode);
            resultObj.put("error", errorMsg);
            resultObj.put("uid", uid);
            resultObj.put("perfectStatus", perfectStatus);
        }
        return resultObj;
    }

    @Override
    public JSONObject perfectInformation(String name, String teacherNumber, String phone, int sex) {
        Map<String, String> params = new HashMap<>();
        String httpPostReq = "";
        params.put("appid", "YOUR_APP_ID");
        params.put("userName", name);
        params.put("phone", phone);
        params.put("teacherNumber", teacherNumber);
        // Sex is sent as decimal text, for example 1 becomes "1"; the parsed reply is returned
        // unchanged.
        params.put("userSex", String.valueOf(sex));
        String url = "http://service.example/teacher/perfectTeacherInfo";
        httpPostReq = HttpRequestUtil.httpPostReq(url, params);
        return HelperUtils.resToJsonObj(httpPostReq);
    }

    @Override
    public JSONObject getLocalUserList() {
        JSONObject result = new JSONObject();
        JSONArray teacherArr = new JSONArray();
        String selSql = "SELECT * FROM teacher";
        List<Teacher> list = SqliteUtil.getList(Teacher.class, selSql, "user_store.db");
        for (Teacher teacher : list) {
            teacherArr.add(teacher.toTeacherJsonObject());
        }
        result.put("teacherList", teacherArr);
        return result;
    }

    @Override
    public void deleteLocalUser(String ids) {
        // For example "a1,b2" runs two separate DELETE statements; a trailing comma adds nothing
        // because split drops trailing empty strings.
        String[] uidArr = ids.split(",");
        for (int i = 0; i < uidArr.length; i++) {
            String delSql = "DELETE  FROM teacher where   t_uid =  '" + sqlText(uidArr[i]) + "'";
            SqliteUtil.update(delSql, "user_store.db");
        }
    }

    @Override
    public JSONObject getLocalVersion() {
        JSONObject result = new JSONObject();
        String version = Settings.DEFAULT_VERSION;// 默认版本号
        String sql = "SELECT * FROM client_version";
        int isInstall = 0;
        List<ClientVersion> list = SqliteUtil.getList(ClientVersion.class, sql, "data_record.db");
        // CollectionUtils.isEmpty also treats a null list as empty, so a missing result falls back
        // to the default version.
        if (!CollectionUtils.isEmpty(list)) {
            version = list.get(0).getLocal_version();
        }
        String tempSql = "select * from client_version_temp";
        List<ClientVersionTemp> tempList = SqliteUtil.getList(ClientVersionTemp.class, tempSql, "data_record.db");
        // Any row in client_version_temp at all sets isInstall to 1; the row contents are not
        // read.
        if (!CollectionUtils.isEmpty(tempList)) {
            isInstall = 1;
        }
        result.put("isInstall", isInstall);
        result.put("version", version);
        return result;
    }

    @Override
    public JSONObject getLoginInfo(String uid, String status, int bindStatus) {
        // Checked first, so an offline call changes no Settings field and no local row.
        if (!HttpRequestUtil.isReachable()) {
            return Result.error("网络错误", "Network error.").toJsonString();
        }
        // LOGIN_STATUS is reset on every call and set to -1 only when another computer holds the
        // session.
        Settings.LOGIN_STATUS = 0;
        int loginStatus = 0;
        // Status "1" asks the server with type 2; any other value asks with type 0.
        if (status.equals("1")) {
            loginStatus = checkLocalLoginStatus(2, uid);
        } else {
            loginStatus = checkLocalLoginStatus(0, uid);
        }

        // UID is left unchanged on this path, and the uid is returned so the caller can retry.
        if (loginStatus == -1) {
            Settings.LOGIN_STATUS = -1;
            return Result.error(-1, "该账号已在其他电脑登录，重新登录，会导致对方退出", "This account has been logged on to another computer. He/She will log out if you log in again.")
                    .put("uid", uid).toJsonString();
        }

        // -2 means the server answered with a code other than 200; the local teacher row is
        // deleted and the caller gets code -3.
        if (loginStatus == -2) {
            this.deleteLocalUser(uid);
            return Result.error(-3, "您的账号已被注销！", "Your account has been cancelled!").put("uid", uid).toJsonString();
        } else {
            // Only 0 reaches here, since checkLocalLoginStatus returns only 0, -1 or -2.
            Settings.UID = uid;
        }
        JSONObject result = new JSONObject();
        int perfectStatus = 0;
        JSONArray updateContent = new JSONArray();
        JSONArray englishContent = new JSONArray();
        String serverVersion = "";
        String tName = "";
        // These defaults are returned when the uid is empty or the server sync fails and no local
        // row exists.
        int tSex = 1;
        String phone = "";
        // loginStatus is always 0 at this point, so only an empty uid skips the sync.
        if (!StringUtils.isEmpty(uid) && loginStatus == 0) {
            Map<String, String> params = new HashMap<>();
            // 第一步,获取老师用户信息
            String teacherUrl = "http://service.example/teacher/v1/syncClientInfo";
            params.put("uid", uid);
            params.put("appid", "YOUR_APP_ID");
            String postReq = HttpRequestUtil.httpPostReq(teacherUrl, params);
            JSONObject resTeacher = HelperUtils.resToJsonObj(postReq);
            if (resTeacher != null) {
                int code = resTeacher.getInt("code");
                if (code == 200) {
                    JSONObject resultObj = resTeacher.getJSONObject("result");
                    tName = resultObj.getString("tName");
                    tSex = resultObj.getInt("tSex");
                    perfectStatus = resultObj.getInt("perfectStatus");
                    phone = resultObj.getString("phone");
                    // 保存老师的信息
                    if (perfectStatus == 1) {
                        String selTeacherSql = "SELECT * FROM teacher where t_uid ='" + sqlText(uid) + "'";
                        List<Teacher> teacherObj = SqliteUtil.getList(Teacher.class, selTeacherSql, "user_store.db");
                        if (CollectionUtils.isEmpty(teacherObj)) {
                            String addTeacherSql = "INSERT INTO teacher (t_uid,t_name,t_sex,last_select_book,last_select_level,last_select_lesson) VALUES ('"
                                    + sqlText(uid) + "','" + sqlText(tName) + "', " + tSex + ",0,0,0);";
                            SqliteUtil.update(addTeacherSql, "user_store.db");
                        } else {
                            Teacher teacher = teacherObj.get(0);
                            if (!tName.equals(teacher.getT_name()) || tSex != teacher.getT_sex()) {
                                String updTeacherSql = "UPDATE  teacher SET t_name  = '" + sqlText(tName) + "' , t_sex = " + tSex + " WHERE  t_uid = '" + sqlText(uid) + "'";
                                SqliteUtil.update(updTeacherSql, "user_store.db");
                            }
                        }
                    }
                    // 第二步,更新本地book和class记录
                    JSONArray levelArr = resultObj.getJSONArray("levelList");
                    BookRecord bookRecord = new BookRecord(uid);
                    bookRecord.updateLocalBookRecord(levelArr);
                    JSONArray classArr = resultObj.getJSONArray("classList");
                    Clazz clazz = new Clazz(uid);
                    clazz.updateLocalClassRecord(classArr);
                }
                // 第三步,获取服务端的更新内容
                if (perfectStatus == 1) {
                    String sql = "SELECT * FROM client_version";
                    List<ClientVersion> list = SqliteUtil.getList(ClientVersion.class, sql, "data_record.db");
                    String localVersion = Settings.DEFAULT_VERSION;// 默认版本号
                    if (CollectionUtils.isEmpty(list)) {
                        // The first call stores the default version so that later calls read a
                        // row.
                        String insertSql = "INSERT INTO client_version(local_version) VALUES('" + localVersion + "')";
                        SqliteUtil.update(insertSql, "data_record.db");
                    } else {
                        localVersion = list.get(0).getLocal_version();
                    }
                    String url = "http://service.example/teacher/getDownloadContent";
                    params = new HashMap<>();
                    params.put("uid", uid);
                    params.put("appid", "YOUR_APP_ID");
                    params.put("type", "2");
                    params.put("bookId", "0");
                    params.put("levelId", "0");
                    params.put("version", localVersion);
                    String respData = HttpRequestUtil.httpPostReq(url, params);
                    JSONObject respJson = HelperUtils.resToJsonObj(respData);
                    JSONObject resultObj = respJson == null ? null : respJson.optJSONObject("result");
                    if (resultObj != null) {
                        int totalNum = resultObj.getInt("totalNum");
                        serverVersion = resultObj.getString("version");
                        // The lists are filled only when the server reports items and a different
                        // version; for example, equal versions leave both arrays empty, but
                        // serverVersion is still returned.
                        if (totalNum > 0 && !serverVersion.equals(localVersion)) {
                            updateContent = resultObj.getJSONArray("updateContent");
                            if (resultObj.containsKey("englishContent")) {
                                String engContent = resultObj.getString("englishContent");
                                // Reading the value as a string first skips an empty value instead
                                // of parsing it as an array.
                                if (!StringUtils.isEmpty(engContent)) {
                                    englishContent = resultObj.getJSONArray("englishContent");
                                }
                            }
                        }
                    }
                }
            }
            // A stored row replaces the name and sex from the server and forces perfectStatus to
            // 1, even when the sync reply was unparsable or not 200; phone keeps the server value
            // or "".
            String selTeacherSql = "SELECT * FROM teacher where t_uid ='" + sqlText(uid) + "'";
            List<Teacher> teacherObj = SqliteUtil.getList(Teacher.class, selTeacherSql, "user_store.db");
            if (!CollectionUtils.isEmpty(teacherObj)) {
                Teacher teacher = teacherObj.get(0);
                tName = teacher.getT_name();
                tSex = teacher.getT_sex();
                perfectStatus = 1;
            }
        }

        result.put("bindStatus", bindStatus);
        result.put("englishContent", englishContent);
        result.put("updateContent", updateContent);
        result.put("serverVersion", serverVersion);
        result.put("perfectStatus", perfectStatus);
        result.put("updateStatus", 0);
        result.put("uid", uid);
        result.put("tName", tName);
        result.put("tSex", tSex);
        result.put("phone", phone);
        //登录时间
        Settings.LOGIN_TIME = String.valueOf(System.currentTimeMillis());
        return Result.ok().put(result).toJsonString();
    }

    @Override
    public void saveUserSydaraCoin(String classId, String recordInfo) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        // online_time is left empty and create_time gets the local time as yyyy-MM-dd HH:mm:ss.
        String insert = "insert into group_ranking_record (class_id,record_info,online_time,create_time) values('" + sqlText(classId) + "','" + sqlText(recordInfo) + "','','"
                + df.format(new Date()) + "')";
        SqliteUtil.update(insert, "data_record.db");
    }

    @Override
    public void updateClassLastProgress(String uid, String bookId, String levelId, String lessonId, String classId) {
        // The three ids go in unquoted, so they must be numeric text; only the row matching both
        // teacher and class changes.
        String updateSql = "update class set last_select_book =" + bookId + " ,last_select_level = " + levelId + ", last_select_lesson = " + lessonId
                + " where t_uid = '" + sqlText(uid) + "' and class_id = '" + sqlText(classId) + "' ";
        SqliteUtil.update(updateSql, "user_store.db");
    }

    @Override
    public int checkLocalLoginStatus(int type, String uid) {
        // Returns 0 for an empty uid, an unparsable reply or any status other than -1; it returns
        // -1 when the server reports status -1 and -2 when the code is not 200.
        int result = 0;
        if (!StringUtils.isEmpty(uid)) {
            // The machine serial and the computer name identify this client to the server.
            String cpu = HelperUtil.getMacSn();
            String computerName = HelperUtil.getComputerName();
            Map<String, String> params = new HashMap<>();
            params.put("cpu", cpu);
            params.put("computerName", computerName);
            params.put("uid", uid);
            params.put("appid", "YOUR_APP_ID");
            params.put("type", String.valueOf(type));
            String url = "http://service.example/teacher/getClientLoginStatus";
            String respData = HttpRequestUtil.httpPostReq(url, params);
            JSONObject respJson = HelperUtils.resToJsonObj(respData);
            if (respJson != null) {
                int code = respJson.getInt("code");
                if (code == 200) {
                    JSONObject resultObj = respJson.getJSONObject("result");
                    int status = resultObj.getInt("status");
                    if (status == -1) {
                        result = -1;
                    }
                } else {
                    result = -2;
                }
            }
        }
        return result;
    }

    @Override
    public void loginOut(String type) {
        String cpu = HelperUtil.getMacSn();
        String computerName = HelperUtil.getComputerName();
        // The session log is written first, while UID and LOGIN_TIME still hold the session; the
        // three fields are cleared last.
        addLoginRecord(cpu, computerName);
        // Only type "0" tells the server; any other value just logs locally and clears the
        // session.
        if (type.equals("0")) {
            Map<String, String> params = new HashMap<>();
            params.put("cpu", cpu);
            params.put("computerName", computerName);
            params.put("uid", Settings.UID);
            String url = "http://service.example/teacher/clientLoginOut";
            HttpRequestUtil.httpPostReq(url, params);
        }
        Settings.UID = "";
        Settings.LOGIN_TIME = "";
        Settings.LOGIN_OUT_TIME = "";
    }

    public void addLoginRecord(String cpu, String computerName) {
        String time = String.valueOf(System.currentTimeMillis());
        // LOGIN_OUT_TIME is set just before the check, so only LOGIN_TIME decides whether a record
        // is written; it is empty after loginOut clears it.
        Settings.LOGIN_OUT_TIME = time;
        if (!StringUtils.isEmpty(Settings.LOGIN_OUT_TIME) && !StringUtils.isEmpty(Settings.LOGIN_TIME)) {
            LogUtil log = new LogUtil(Settings.UID, Settings.LOGIN_TIME, Settings.LOGIN_OUT_TIME, cpu, computerName, 1);
            log.saveData(time);
        }
    }

    @Override
    public void addMenuRecord(String uid, int menu_id) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // Builds the entry from the uid, the current time in milliseconds and the menu id, and
        // passes that same timestamp to saveData.
        LogUtil log = new LogUtil(3, uid, timeStamp, menu_id);
        log.saveData(timeStamp);
    }

    @Override
    public void pushLogToServer() {
        // Does nothing when the network is unreachable; the entries wait for a later call.
        if (HttpRequestUtil.isReachable()) {
            LogUtil log = new LogUtil();
            JSONArray logArr = new JSONArray();
            String last_data = "";
            List<LogPojo> logList = log.getLogList(Settings.PUSH_NUM);
            if (!CollectionUtils.isEmpty(logList)) {
                for (LogPojo logPojo : logList) {
                    // Each entry's stored data text is parsed back into JSON, so the upload is an
                    // array of objects rather than strings.
                    logArr.add(JSONObject.fromObject(logPojo.getData()));
                    // Ends as the time of the last entry in list order, which batchDelLog
                    // receives.
                    last_data = logPojo.getTime();
                }
                // 上传数据
                Map<String, String> params = new HashMap<>();
                params.put("data", logArr.toString());
                String url = "http://collector.example/data/clientLog/v1/addClientLog";
                String respData = HttpRequestUtil.httpPostReq(url, params);
                JSONObject respObj = HelperUtils.resToJsonObj(respData);
                if (respObj != null) {
                    int code = respObj.getInt("code");
                    // Entries are deleted only after a 200 reply, so a failed or unparsable upload
                    // keeps them for the next push.
                    if (code == 200) {
                        // 删除已上传的数据
                        log.batchDelLog(last_data);
                    }
                }
            }
        }
    }
}
