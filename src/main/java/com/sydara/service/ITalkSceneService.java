package com.sydara.service;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Book, level and lesson lookup, keyed by int ids. unlockLevel returns a string Map and
 * getLessonNameList returns a plain List rather than a JSONObject, so callers read these two
 * differently from the other methods.
 */
public interface ITalkSceneService {

    /**
     * 
     * <p>
     * Title: getBookList
     * </p>
     * <p>
     * Description: 获取书本列表
     * </p>
     * 
     * @return
     */
    public JSONObject getBookList();

    /**
     * 
     * <p>
     * Title: getLevelList
     * </p>
     * <p>
     * Description: 根据bookId获取等级列表
     * </p>
     * 
     * @param book_id
     * @param uid
     * @return
     */
    public JSONObject getLevelList(int book_id, String uid);

    /**
     * 
     * <p>
     * Title: getLessonList
     * </p>
     * <p>
     * Description: 根据levelId获取课列表
     * </p>
     * 
     * @param book_id
     * @param level_id
     * @param uid
     * @return
     */
    public JSONObject getLessonList(int book_id, int level_id, String uid);

    /**
     * 
     * <p>
     * Title: unlockLevel
     * </p>
     * <p>
     * Description: 解锁等级
     * </p>
     * 
     * @param book_id
     * @param level_id
     * @param uid
     * @param status
     * @return
     */
    public Map<String, String> unlockLevel(int book_id, int level_id, String uid, String status);

    /**
     * 
     * <p>
     * Title: getLessonNameList
     * </p>
     * <p>
     * Description: 获取课的名称
     * </p>
     * 
     * @param book_id
     * @param level_id
     * @return
     */
    public List<String> getLessonNameList(int book_id, int level_id);
}
