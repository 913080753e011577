/*
 * Holds one user action log row as two strings, its time and its data text, filled by column name.
 */
package com.sydara.pojo;

/**
 * 用户操作日志 user_record_log
 *
 */
public class LogPojo {
	private String time;
	private String data;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
}
