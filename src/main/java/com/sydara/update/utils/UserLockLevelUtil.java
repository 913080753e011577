/*
 * Syncs a teacher's unlocked levels and their expiry times from the lessons server into the
 * book_record table of data_record.db. run posts the teacher uid and groups the local rows into a
 * map from book id to a map of level id to expire time. It then walks the server's levelList: a
 * matched level is updated when its expire time string differs, and an unknown one is inserted.
 * Levels the server did not list are deleted afterwards.
 */
package com.sydara.update.utils;

import com.sydara.pojo.BookRecord;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.SqliteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UserLockLevelUtil implements Runnable {

    /**
     * Teacher uid, sent to the server and used as the t_uid filter on every book_record statement.
     */
    private String uid;

    public UserLockLevelUtil() {

    }

    public UserLockLevelUtil(String uid) {
        this.uid = uid;
    }

    @Override
    public void run() {
        String getLockLevelUrl = "http://lessons.example/app/getClientTeacherLockLevel";
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("appid", "YOUR_APP_ID");
        String res = HttpRequestUtil.httpPostReq(getLockLevelUrl, params);
        JSONObject respObj = HelperUtils.resToJsonObj(res);
        if (null != respObj && respObj.getInt("code") == 200) {
            Map<Integer, HashMap<Integer, String>> localBookRecordObjMap = new HashMap<Integer, HashMap<Integer, String>>();
                HashMap levelExpireTimeObj = null;
            JSONObject resultObj = respObj.getJSONObject("result");

            //本地已解锁的关卡
            String selectBookRecord = "SELECT * FROM book_record where  t_uid = '" + escapeSql(uid) + "'";
            List<BookRecord> bookRecords = SqliteUtil.getList(BookRecord.class, selectBookRecord, "data_record.db");
            for (BookRecord bookRecord : bookRecords) {
                int bookId=bookRecord.getBook_id();
                int levelId = bookRecord.getLevel_id();
                if (!localBookRecordObjMap.containsKey(bookId)) {
                    levelExpireTimeObj = new HashMap<Integer, String>();
                    localBookRecordObjMap.put(bookId, levelExpireTimeObj);
                }
                // Re-reads the inner map for this book on every row, so the variable points at the
                // right book whether or not it was just created. The first row seen for a given
                // book and level keeps its expire time.
                levelExpireTimeObj=localBookRecordObjMap.get(bookId);
                if(!levelExpireTimeObj.containsKey(levelId)){
                    levelExpireTimeObj.put(levelId,bookRecord.getExpire_time());
                }

            }
            Map<Integer, HashMap<Integer, String>> userbookRecords = new HashMap<Integer, HashMap<Integer, String>>();
            // putAll copies only the outer map, so both maps share the same inner level maps, and
            // the removal in the loop below changes both.
            userbookRecords.putAll(localBookRecordObjMap);

            JSONArray levelList = resultObj.getJSONArray("levelList");
            Iterator lockObj = levelList.iterator();

            while (lockObj.hasNext()) {
                JSONObject unlockObj = JSONObject.fromObject(lockObj.next());
                String expireTime = unlockObj.getString("expireTime");
                int bookId = unlockObj.getInt("bookId");
                int levelId = unlockObj.getInt("levelId");
                if (localBookRecordObjMap.containsKey(bookId) && localBookRecordObjMap.get(bookId).containsKey(levelId)) {
                    String oldExpireTime=localBookRecordObjMap.get(bookId).get(levelId);
                    // Expire times are compared as exact strings, so any textual difference
                    // triggers an update.
                    if (!expireTime.equals(oldExpireTime)) {
                        String upLevelSql = "UPDATE  book_record SET    expire_time = '" + escapeSql(expireTime) + "' WHERE  t_uid = '" + escapeSql(uid) + "' and  book_id  = " + bookId + " and  level_id  = " + levelId;
                        SqliteUtil.update(upLevelSql, "data_record.db");
                    }
                    userbookRecords.get(bookId).remove(levelId);
                } else {
                    String upLevelSql = "INSERT INTO book_record (t_uid,book_id,level_id,expire_time) VALUES ('" + escapeSql(uid) + "'," + bookId + "," + levelId + ",'" + escapeSql(expireTime) + "' );";
                    SqliteUtil.update(upLevelSql, "data_record.db");
                }
            }
            // The levels left here were not in the server list and are deleted. For example, local
            // book 2 with levels 3 and 4 against server entries for levels 3 and 5 keeps 3,
            // inserts 5 and deletes 4.
            Set<Integer> bookIdSet = userbookRecords.keySet();
            for (Integer bid: bookIdSet) {
                HashMap levelExpiretTimeMap=userbookRecords.get(bid);
                if(levelExpiretTimeMap.size()>0) {
                    Set<Integer> levelIdSet = levelExpiretTimeMap.keySet();
                    for (Integer lid : levelIdSet) {
                        String upLevelSql = "DELETE  from book_record where t_uid = '" + escapeSql(uid) + "' and  book_id  = " + bid + " and  level_id  = " + lid;
                        SqliteUtil.update(upLevelSql, "data_record.db");
                    }
                }
            }
        }
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubling quotes keeps a value such as it's inside its SQL literal; null stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
