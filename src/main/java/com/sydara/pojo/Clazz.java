/*
 * Represents a teacher's class row in the class table of user_store.db and syncs those rows from a
 * JSON class list. updateLocalClassRecord reads the teacher's local classes through
 * getLocalTeacherClassList and getLocalRecordMap. It filters the incoming classes by book and
 * level, inserts or renames them, and deletes local classes that were not kept. It then passes the
 * kept classes' student lists to ClassStudent.updateLocalClassStudent. toClassProgressJsonObject
 * reads book_record in data_record.db to report whether the last selected level has not yet
 * expired.
 */
package com.sydara.pojo;

import com.sydara.utils.DateUtil;
import com.sydara.utils.SqliteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 班级实体类
 * 
 */
public class Clazz {

	/**
	 * t_uid scopes both the local query and new inserts, so it must be set, for example through
	 * the one-argument constructor, before syncing.
	 */
	private String t_uid;
	private String class_id;
	private String class_name;
	private int last_select_book;
	private int last_select_level;
	private int last_select_lesson;

	@Override
	public String toString() {
		return "Clazz [t_uid=" + t_uid + ", class_id=" + class_id + ", class_name=" + class_name + ", last_select_book=" + last_select_book
				+ ", last_select_level=" + last_select_level + ", last_select_lesson=" + last_select_lesson + "]";
	}

	public Clazz() {
		super();
	}

	public Clazz(String t_uid, String class_id, String class_name, int last_select_book, int last_select_level, int last_select_lesson) {
		super();
		this.t_uid = t_uid;
		this.class_id = class_id;
		this.class_name = class_name;
		this.last_select_book = last_select_book;
		this.last_select_level = last_select_level;
		this.last_select_lesson = last_select_lesson;
	}

	public String getT_uid() {
		return t_uid;
	}

	public void setT_uid(String t_uid) {
		this.t_uid = t_uid;
	}

	public String getClass_id() {
		return class_id;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public String getClass_name() {
		return class_name;
	}

	public void setClass_name(String class_name) {
		this.class_name = class_name;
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

	// 转义单引号，用于拼接SQL字符串
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public JSONObject toClazzJsonObject() {
		JSONObject result = new JSONObject();
		result.put("uid", this.getT_uid());
		result.put("className", this.getClass_name());
		result.put("classId", this.getClass_id());
		return result;
	}

	public JSONObject toClassProgressJsonObject() {
		JSONObject result = new JSONObject();
		// levelStatus becomes 1 only when a matching book_record exists and DateUtil.expireDay
		// returns a positive day count. If no record exists, or the count is 0 or negative, it
		// stays 0.
		int levelStatus = 0;
		String selBookRecordSql = "SELECT * FROM book_record where  book_id =" + this.getLast_select_book() + " and level_id ="
				+ this.getLast_select_level() + " and t_uid\t = '" + escapeSql(this.getT_uid()) + "'";
		List<BookRecord> bookRecordList = SqliteUtil.getList(BookRecord.class, selBookRecordSql, "data_record.db");
		long day = 0;
		if (!CollectionUtils.isEmpty(bookRecordList)) {
			// Only the first matching record's expiry is used.
			String expireTime = bookRecordList.get(0).getExpire_time();
			day = DateUtil.expireDay(expireTime);
		}
		if (day > 0) {
			levelStatus = 1;
		}
		result.put("uid", this.getT_uid());
		result.put("bookId", this.getLast_select_book());
		result.put("lessonId", this.getLast_select_lesson());
		result.put("levelId", this.getLast_select_level());
		result.put("levelStatus", levelStatus);
		return result;
	}

	public Clazz(String t_uid) {
		super();
		this.t_uid = t_uid;
	}

	public List<Clazz> getLocalTeacherClassList() {
		String selSql = "SELECT * FROM class where t_uid = '" + escapeSql(this.getT_uid()) + "'";
		List<Clazz> classList = SqliteUtil.getList(Clazz.class, selSql, "user_store.db");
		return classList;
	}

	/**
	 * Maps class_id to class_name; on a duplicate class_id the last row wins.
	 */
	public Map<String, String> getLocalRecordMap(List<Clazz> recordlist) {
		Map<String, String> recordMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(recordlist)) {
			for (Clazz clazzRecord : recordlist) {
				String classId = clazzRecord.getClass_id();
				String className = clazzRecord.getClass_name();
				recordMap.put(classId, className);
			}
			return recordMap;
		} else {
			return recordMap;
		}

	}

	public void updateLocalClassRecord(JSONArray classArr) {
		Map<String, String> localRecordMap = this.getLocalRecordMap(this.getLocalTeacherClassList());
		Map<String, String> localDelMap = new HashMap<>();
		// Working on a copy keeps localRecordMap intact for the containsKey checks while kept
		// classes are struck from the deletion set.
		localDelMap.putAll(localRecordMap);
		Map<String, JSONArray> classStudentArr = new HashMap<>();
		String classIds = "";
		for (Object obj : classArr) {
			JSONObject classObj = JSONObject.fromObject(obj);
			// classId arrives as an int and is turned into text to match the stored class_id, so
			// 12 becomes "12".
			String classId = String.valueOf(classObj.getInt("classId"));
			String className = classObj.getString("className");
			int bookId = classObj.getInt("bookId");
			int levelId = classObj.getInt("levelId");
			// Book 2 is kept at any level, and book 1 is kept unless its level is 13 to 16. For
			// example, book 1 level 14 is skipped: its local row stays in localDelMap and is
			// deleted, and its students are not synced.
			if ((bookId == 1 && (levelId < 13 || levelId > 16)) || bookId == 2) {
				if (localRecordMap.containsKey(classId)) {
					String localClassName = localRecordMap.get(classId);
					// A write happens only when the name differs, so a changed book or level alone
					// is not stored.
					if (!className.equals(localClassName)) {
						String updSql = "UPDATE  class SET    class_name = '" + escapeSql(className) + "', last_select_book = " + bookId + " , last_select_level = "
								+ levelId + " WHERE   class_id = '" + escapeSql(classId) + "'";
						SqliteUtil.update(updSql, "user_store.db");
					}
					localDelMap.remove(classId);
				} else {
					// New classes start with last_select_lesson set to 1.
					String insertSql = "INSERT INTO class (t_uid,class_id,class_name,last_select_book,last_select_level,last_select_lesson) VALUES ('"
							+ escapeSql(t_uid) + "',  '" + escapeSql(classId) + "','" + escapeSql(className) + "'," + bookId + "," + levelId + ",1);";
					SqliteUtil.update(insertSql, "user_store.db");
				}
				classStudentArr.put(classId, classObj.getJSONArray("studentList"));
				// Builds a string like ,'12','15'; substring(1) below drops the leading comma to
				// give the IN list that ClassStudent expects.
				classIds += ",'" + classId + "'";
			}
		}
		// Only class rows are deleted here. The student sync sees just the kept classes, so
		// class_student rows of deleted classes are left as they are.
		Iterator<String> classIt = localDelMap.keySet().iterator();
		while (classIt.hasNext()) {
			String classId = classIt.next();
			String sql = "DELETE  from class where class_id = '" + escapeSql(classId) + "'";
			SqliteUtil.update(sql, "user_store.db");
		}
		// When no class passes the filter, the student sync is skipped entirely.
		if (!StringUtils.isEmpty(classIds)) {
			ClassStudent stu = new ClassStudent();
			stu.updateLocalClassStudent(classStudentArr, classIds.substring(1));
		}

	}
}
