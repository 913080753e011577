/*
 * Plain data holder for a class's ranking record. It holds the class id, record info text, online
 * time and creation time, all as strings, with accessors, an all-field constructor, a no-argument
 * constructor and a toString that lists every field.
 */
package com.sydara.pojo;

/**
 * 班级排名纪录
 * 
 */
public class GroupRankingRecord {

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

	public String getOnline_time() {
		return online_time;
	}

	public void setOnline_time(String online_time) {
		this.online_time = online_time;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	private String class_id;
	private String record_info;
	private String online_time;
	private String create_time;

	/**
	 * Arguments follow the order class_id, record_info, online_time, create_time, and all are
	 * Strings, so a swap still compiles.
	 */
	public GroupRankingRecord(String class_id, String record_info,
			String online_time, String create_time) {
		super();
		this.class_id = class_id;
		this.record_info = record_info;
		this.online_time = online_time;
		this.create_time = create_time;
	}

	public GroupRankingRecord() {
		super();
	}

	@Override
	public String toString() {
		return "GroupRankingRecord [class_id=" + class_id + ", record_info="
				+ record_info + ", online_time=" + online_time
				+ ", create_time=" + create_time + "]";
	}

}
