/*
 * Syncs a teacher's class list from the lessons server into the class table of user_store.db. run
 * posts the teacher uid, counts local class_student rows per class, and snapshots each local class
 * into a ClassStudentNum. It then reconciles the server's classList against those snapshots:
 * differing fields are updated, new classes are inserted, and unmatched local classes are deleted.
 * Roster syncs are handed to UserClassStudentUtil on separate threads, so run can return before
 * they finish.
 */
package com.sydara.update.utils;

import com.sydara.pojo.ClassStudent;
import com.sydara.pojo.Clazz;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.SqliteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UserClassUtil implements Runnable {

    /**
     * Teacher uid, sent as the request parameter and used as the t_uid filter on each local class
     * query and insert.
     */
    private String uid;

    public UserClassUtil() {

    }

    public UserClassUtil(String uid) {
        this.uid = uid;
    }

    @Override
    public void run() {
        String getUserClassUrl = "http://lessons.example/app/getClientTeacherClass";
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("appid", "YOUR_APP_ID");
        String res = HttpRequestUtil.httpPostReq(getUserClassUrl, params);
        JSONObject resultObj = HelperUtils.resToJsonObj(res);
        if (null != resultObj && resultObj.getInt("code") == 200) {
            JSONArray classList = resultObj.getJSONObject("result").getJSONArray("classList");
            String classStudentSql = "SELECT * FROM class_student where class_id in (SELECT class_id FROM class WHERE t_uid = '" + escapeSql(uid) + "')";
            List<ClassStudent> classStudentList = SqliteUtil.getList(ClassStudent.class, classStudentSql, "user_store.db");

            // Counts local students per class id, so three rows for class X give X -> 3. A class
            // with no student rows gets no entry and is read as 0 below.
            Map<String, Integer> localClassStudentNum = new HashMap<String, Integer>();

            for (ClassStudent classStudent : classStudentList) {
                String classId = classStudent.getClass_id();
                if (!localClassStudentNum.containsKey(classId)) {
                    localClassStudentNum.put(classId, 0);
                }
                localClassStudentNum.put(classId, localClassStudentNum.get(classId) + 1);
            }

            String classSql = "SELECT * FROM class where t_uid = '" + escapeSql(uid) + "'";
            List<Clazz> clazzList = SqliteUtil.getList(Clazz.class, classSql, "user_store.db");
            Map<String, ClassStudentNum> localClassStudentNumMap = new HashMap<String, ClassStudentNum>();
            for (Clazz clazz : clazzList) {
                String classId = clazz.getClass_id();
                int studentNum = 0;
                if (localClassStudentNum.containsKey(classId)) {
                    studentNum = localClassStudentNum.get(classId);
                }
                ClassStudentNum classStudentNum = new ClassStudentNum();
                classStudentNum.className = clazz.getClass_name();
                classStudentNum.studentNum = studentNum;
                classStudentNum.bookId = clazz.getLast_select_book();
                classStudentNum.levelId = clazz.getLast_select_level();

                localClassStudentNumMap.put(classId, classStudentNum);
            }

            // Copy of the snapshots; each matched server class is removed, so the leftovers are
            // the local classes deleted after the loop.
            Map<String, ClassStudentNum> localDelMap = new HashMap<String, ClassStudentNum>();
            localDelMap.putAll(localClassStudentNumMap);

            Iterator<Object> iterator = classList.iterator();
            while (iterator.hasNext()) {
                JSONObject jsonObject = JSONObject.fromObject(iterator.next());
                String classId = jsonObject.getString("classId");
                String className = jsonObject.getString("className");
                int classStudentCount = jsonObject.getInt("classStudentCount");
                int bookId = jsonObject.getInt("bookId");
                int levelId = jsonObject.getInt("levelId");
                //跳过第1册第13至16关
                if(bookId == 1 && levelId>12 && levelId<=16)
                {
                    // With book 1, levelId 12 or 17 passes and 13 through 16 are skipped. A
                    // skipped class is never removed from localDelMap, so if it exists locally it
                    // is deleted below.
                    continue;
                }
                if (localClassStudentNumMap.containsKey(classId)) {
                    ClassStudentNum localClass = localClassStudentNumMap.get(classId);
                    if (!className.equals(localClass.className) || bookId != localClass.bookId || levelId != localClass.levelId) {
                        String upClassSql = "UPDATE  class SET    class_name = '" + escapeSql(className) + "', last_select_book = " + bookId + " , last_select_level = " + levelId + " WHERE   class_id = '" + escapeSql(classId) + "'";
                        SqliteUtil.update(upClassSql, "user_store.db");
                    }
                    // An existing class's roster is re-synced only when the server's
                    // classStudentCount differs from the local row count.
                    if (classStudentCount != localClass.studentNum) {
                        addServerStudentToLocal(classId);
                    }
                    localDelMap.remove(classId);

                } else {
                    // New classes start at lesson 1. The class row is written before the roster
                    // thread is started for it.
                    String upClassSql = "INSERT INTO class (t_uid,class_id,class_name,last_select_book,last_select_level,last_select_lesson) VALUES ('" + escapeSql(uid) + "',  '" + escapeSql(classId) + "','" + escapeSql(className) + "'," + bookId + "," + levelId + ",1);";
                    SqliteUtil.update(upClassSql, "user_store.db");
                    addServerStudentToLocal(classId);
                }
            }

            Set<String> deleteKeys = localDelMap.keySet();
            for (String deleteKey : deleteKeys) {
                String upSql = "DELETE  from class where class_id = '" + escapeSql(deleteKey) + "'";
                SqliteUtil.update(upSql, "user_store.db");
            }
        }
    }

    /**
     * Mutable holder for one local class's name, student count and last selected book and level.
     * As a non-static inner class, its instances belong to an enclosing UserClassUtil.
     */
    public class ClassStudentNum {
        public String className;
        public int studentNum;
        public int bookId;
        public int levelId;
    }

    /**
     * Starts a fresh thread on each call and does not wait for it, so several roster syncs can
     * write user_store.db concurrently with each other and with the rest of run.
     */
    public void addServerStudentToLocal(String classId) {
        UserClassStudentUtil studentUtil = new UserClassStudentUtil(classId);
        new Thread(studentUtil).start();
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // For example, it's becomes it''s inside the quoted literal; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

}
