/*
 * Models a row of download_record in data_record.db, keyed by uid together with an id of the form
 * bookId-levelId. addDownloadRecord looks up an existing row through getDownloadRecord, then
 * inserts a row or replaces its download_info. updateDownloadRecord sets progress and lesson, and
 * delDownloadRecord removes a row. Each lookup also stores the id in the shared static
 * Settings.DOWNLOAD_LEVEL.
 */
package com.sydara.pojo;

import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * 下载记录
 * 
 */
public class DownloadRecord {

	private String id;
	private String download_info;
	private String uid;
	private int progress;
	private int lesson_id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDownload_info() {
		return download_info;
	}

	public void setDownload_info(String download_info) {
		this.download_info = download_info;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getLesson_id() {
		return lesson_id;
	}

	public void setLesson_id(int lesson_id) {
		this.lesson_id = lesson_id;
	}

	// 转义单引号，用于拼接SQL字符串
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// 添加纪录
	public void addDownloadRecord(String bookId, String levelId, String lessonIds, String uid) {
		// Book "1" and level "3" give the id "1-3"; delDownloadRecord expects the id already in
		// this form.
		String id = bookId + "-" + levelId;
		DownloadRecord downloadRecord = this.getDownloadRecord(bookId, levelId, uid);
		if (downloadRecord == null) {
			// A new row starts with progress 0 and lesson_id 0. An existing row keeps both and
			// only has download_info replaced.
			String insertSql = "INSERT INTO download_record(id,download_info,progress,uid,lesson_id) values('" + escapeSql(id) + "','" + escapeSql(lessonIds) + "',0,'" + escapeSql(uid)
					+ "',0);";
			SqliteUtil.update(insertSql, "data_record.db");
		} else {
			String sql = "update download_record set download_info = '" + escapeSql(lessonIds) + "' WHERE  uid = '" + escapeSql(uid) + "' and id = '" + escapeSql(id) + "'";
			SqliteUtil.update(sql, "data_record.db");
		}
	}

	// 删除记录
	public void delDownloadRecord(String id, String uid) {
		String delSql = "DELETE FROM download_record WHERE id = '" + escapeSql(id) + "' AND uid = '" + escapeSql(uid) + "';";
		SqliteUtil.update(delSql, "data_record.db");
	}

	// 获取下载记录
	public DownloadRecord getDownloadRecord(String bookId, String levelId, String uid) {
		String id = bookId + "-" + levelId;
		// This side effect runs on every lookup, including the one inside addDownloadRecord, and
		// overwrites the shared static.
		Settings.DOWNLOAD_LEVEL = id;
		String sql = "select * from download_record where uid = '" + escapeSql(uid) + "' and id = '" + escapeSql(id) + "'";
		// Passing this.getClass() maps rows into the caller's runtime type; only the first row is
		// returned.
		List<? extends DownloadRecord> list = SqliteUtil.getList(this.getClass(), sql, "data_record.db");
		if (!CollectionUtils.isEmpty(list)) {
			return list.get(0);
		}
		return null;
	}

	// 更新记录
	public void updateDownloadRecord(String bookId, String levelId, String uid, int progress, int lessonId) {
		String id = bookId + "-" + levelId;
		// If no row matches, the UPDATE changes nothing and no row is created.
		String sql = "update download_record set progress = " + progress + " ,lesson_id = " + lessonId + " WHERE  uid = '" + escapeSql(uid) + "' and id = '" + escapeSql(id) + "'";
		SqliteUtil.update(sql, "data_record.db");
	}

}
