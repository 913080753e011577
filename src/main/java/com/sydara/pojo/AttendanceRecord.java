/*
 * Plain data holder for one class attendance record: id, class id, record info text and creation
 * time, all kept as strings with getters and setters named after the snake_case fields.
 */
package com.sydara.pojo;

/**
 * 上课考勤记录
 *
 */
public class AttendanceRecord {

    private String id;
    private String class_id;
    private String record_info;
    private String create_time;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getClass_id() {
        return class_id;
    }
    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }
    public String getRecord_info() {
        return record_info;
    }
    public void setRecord_info(String record_info) {
        this.record_info = record_info;
    }
    public String getCreate_time() {
        return create_time;
    }
    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * Stores the four values as given with no checks or conversion; the no-argument constructor
     * leaves all of them null.
     */
    public AttendanceRecord(String id, String class_id, String record_info, String create_time) {
        this.id = id;
        this.class_id = class_id;
        this.record_info = record_info;
        this.create_time = create_time;
    }

    public AttendanceRecord() {
    }
    @Override
    public String toString() {
        return "AttendanceRecord [id=" + id + ", class_id=" + class_id + ", record_info=" + record_info
                + ", create_time=" + create_time + "]";
    }

}
