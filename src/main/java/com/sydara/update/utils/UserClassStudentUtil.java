/*
 * Mirrors one class's student roster from the lessons server into the class_student table of
 * user_store.db. run posts the class id, loads the local rows for that class into a map keyed by
 * student uid, and walks the server's studentList. A changed name or sex is updated, an unknown
 * uid is inserted, and any local uid the server did not return is deleted at the end. As a
 * Runnable it can be started on its own thread.
 */
package com.sydara.update.utils;

import com.sydara.pojo.ClassStudent;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.SqliteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UserClassStudentUtil implements Runnable {

    /**
     * Class whose roster is synced. Only the one-argument constructor sets it, so an instance made
     * with the no-argument constructor sends a null classId.
     */
    private String classId;

    public UserClassStudentUtil() {

    }

    public UserClassStudentUtil(String classId) {
        this.classId = classId;
    }

    @Override
    public void run() {
        String getUserClassStudentUrl = "http://lessons.example/app/getClientClassStudent";
        Map<String, String> params = new HashMap<String, String>();
        params.put("classId", classId);
        params.put("appid", "YOUR_APP_ID");
        String res = HttpRequestUtil.httpPostReq(getUserClassStudentUrl, params);
        JSONObject respObj = HelperUtils.resToJsonObj(res);
        if (null != respObj && respObj.getInt("code") == 200) {
            JSONObject resultObj = respObj.getJSONObject("result");

            String selectClassStudent = "SELECT * FROM class_student where class_id = '" + escapeSql(classId) + "'";
            List<ClassStudent> localClassStudentList = SqliteUtil.getList(ClassStudent.class, selectClassStudent, "user_store.db");
            Map<String, ClassStudent> studentMap = new HashMap<String, ClassStudent>();

            for (ClassStudent classStudent : localClassStudentList) {
                studentMap.put(classStudent.getS_uid(), classStudent);
            }

            JSONArray studentList = resultObj.getJSONArray("studentList");
            // Starts as a copy of every local student, and each uid the server returns is removed,
            // so what remains are local students absent on the server. For example, local A and B
            // against server A and C keeps or updates A, inserts C and deletes B.
            Map<String, ClassStudent> localDelMap = new HashMap<String, ClassStudent>();
            localDelMap.putAll(studentMap);
            Iterator iterator = studentList.iterator();
            while (iterator.hasNext()) {
                JSONObject studentJsonObj = JSONObject.fromObject(iterator.next());
                String s_uid = studentJsonObj.getString("uid");
                String s_name = studentJsonObj.getString("name");
                int s_sex = studentJsonObj.getInt("sex");
                if (studentMap.containsKey(s_uid)) {
                    // A row is rewritten only when the name text or the sex value differs, so an
                    // unchanged student costs no write.
                    if (!s_name.equals(studentMap.get(s_uid).getS_name()) || s_sex != studentMap.get(s_uid).getS_sex()) {
                        String upClassSql = "UPDATE  class_student SET  s_name = '" + escapeSql(s_name) + "', s_sex =" + s_sex + " WHERE  s_uid = '" + escapeSql(s_uid) + "'";
                        SqliteUtil.update(upClassSql, "user_store.db");
                    }
                    localDelMap.remove(s_uid);
                } else {
                    String upClassSql = "INSERT INTO class_student (class_id,s_uid,s_name,s_sex) VALUES ('" + escapeSql(classId) + "',  '" + escapeSql(s_uid) + "','" + escapeSql(s_name) + "', " + s_sex + " );";
                    SqliteUtil.update(upClassSql, "user_store.db");
                }
            }

            Set<String> deleteKeys = localDelMap.keySet();
            for (String deleteKey : deleteKeys) {
                String upSql = "DELETE  from class_student where class_id = '" + escapeSql(classId) + "' and s_uid = '" + escapeSql(deleteKey) + "'";
                SqliteUtil.update(upSql, "user_store.db");
            }
        }
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubling each quote turns it's into it''s, which keeps the value inside its quoted SQL
        // literal; null comes back as null.
        return value == null ? null : value.replace("'", "''");
    }
}
