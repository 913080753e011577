/*
 * Holds one teacher row: uid, name, sex and the ids of the last selected book, level and lesson.
 * It has getters, setters, an empty constructor and an all-field constructor. The field names
 * match the columns that AccountServiceImpl reads and writes in the teacher table of
 * user_store.db. toTeacherJsonObject gives the short JSON form used in the local user list.
 */
package com.sydara.pojo;

import net.sf.json.JSONObject;

public class Teacher {
    private String t_uid;// 老师uid
    private String t_name;// 老师名称
    private int t_sex;// 老师性别
    /**
     * These three ids start at 0 when AccountServiceImpl inserts a new teacher row.
     */
    private int last_select_book;// 上次选择的book_id
    private int last_select_level;// 上次选择的level_id
    private int last_select_lesson;// 上次选择的lesson_id;

    public String getT_uid() {
        return t_uid;
    }

    public void setT_uid(String t_uid) {
        this.t_uid = t_uid;
    }

    public String getT_name() {
        return t_name;
    }

    public void setT_name(String t_name) {
        this.t_name = t_name;
    }

    public int getT_sex() {
        return t_sex;
    }

    public void setT_sex(int t_sex) {
        this.t_sex = t_sex;
    }

    public int getLast_select_book() {
        return last_select_book;
    }

    public void setLast_select_book(int last_select_book) {
        this.last_select_book = last_select_book;
    }

    public int getLast_select_level() {
        return last_select_level;
    }

    public void setLast_select_level(int last_select_level) {
        this.last_select_level = last_select_level;
    }

    public int getLast_select_lesson() {
        return last_select_lesson;
    }

    public void setLast_select_lesson(int last_select_lesson) {
        this.last_select_lesson = last_select_lesson;
    }

    @Override
    public String toString() {
        return "Teacher [t_uid=" + t_uid + ", t_name=" + t_name + ", t_sex=" + t_sex + ", last_select_book="
                + last_select_book + ", last_select_level=" + last_select_level + ", last_select_lesson="
                + last_select_lesson + "]";
    }

    public Teacher() {
    }

    /**
     * Assigns all six fields in the same order as the teacher table's INSERT column list.
     */
    public Teacher(String t_uid, String t_name, int t_sex, int last_select_book, int last_select_level,
            int last_select_lesson) {
        this.t_uid = t_uid;
        this.t_name = t_name;
        this.t_sex = t_sex;
        this.last_select_book = last_select_book;
        this.last_select_level = last_select_level;
        this.last_select_lesson = last_select_lesson;
    }

    /**
     * Builds a new object with only uid, name and sex, under the keys uid, tName and tSex, and
     * leaves out the last-selected ids; getLocalUserList adds one of these per stored row.
     */
    public JSONObject toTeacherJsonObject() {
        JSONObject result = new JSONObject();
        result.put("uid", this.getT_uid());
        result.put("tName", this.getT_name());
        result.put("tSex", this.getT_sex());
        return result;
    }

}
