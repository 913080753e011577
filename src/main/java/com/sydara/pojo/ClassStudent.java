/*
 * Mirrors rows of the class_student table in user_store.db and brings them in line with per-class
 * student lists from JSON. updateLocalClassStudent first reads the local rows through
 * getLocalClassStudentRecord, which adds any missing icon columns before its query.
 * getLocalClassStudentMap then groups those rows by class and uid, and the method issues one
 * INSERT, UPDATE or DELETE per student. The static helpers map icon files on disk to local HTTP
 * URLs. updateUserIcon later copies the pending new_s_icon into s_icon.
 */
package com.sydara.pojo;

import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;

/**
 * 班级学生表
 * 
 */
public class ClassStudent {

	@Override
	public String toString() {
		return "ClassStudent [class_id=" + class_id + ", s_uid=" + s_uid
				+ ", s_name=" + s_name + ", s_sex=" + s_sex + ", s_icon="
				+ s_icon + ", new_s_icon=" + new_s_icon + "]";
	}

	private String class_id;
	private String s_uid;
	private String s_name;
	private int s_sex;
	private String s_icon;
	private String new_s_icon;

	public ClassStudent() {
		super();
	}

	public ClassStudent(String class_id, String s_uid, String s_name, int s_sex) {
		super();
		this.class_id = class_id;
		this.s_uid = s_uid;
		this.s_name = s_name;
		this.s_sex = s_sex;
	}

	public String getClass_id() {
		return class_id;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public String getS_uid() {
		return s_uid;
	}

	public void setS_uid(String s_uid) {
		this.s_uid = s_uid;
	}

	public String getS_name() {
		return s_name;
	}

	public void setS_name(String s_name) {
		this.s_name = s_name;
	}

	public int getS_sex() {
		return s_sex;
	}

	public void setS_sex(int s_sex) {
		this.s_sex = s_sex;
	}

	public String getS_icon() {
		return s_icon;
	}

	public void setS_icon(String s_icon) {
		this.s_icon = s_icon;
	}

	public String getNew_s_icon() {
		return new_s_icon;
	}

	public void setNew_s_icon(String new_s_icon) {
		this.new_s_icon = new_s_icon;
	}

	// 转义单引号，用于拼接SQL字符串
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside its quoted literal, so O'Neil becomes
		// O''Neil; null passes through and concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Output keys differ from the column names (suid, classId, sName, sSex), and neither icon
	 * field is included.
	 */
	public JSONObject toClassStudentJsonObject() {
		JSONObject result = new JSONObject();
		result.put("suid", this.getS_uid());
		result.put("classId", this.getClass_id());
		result.put("sName", this.getS_name());
		result.put("sSex", this.getS_sex());
		return result;
	}

	public void updateLocalClassStudent(Map<String, JSONArray> classStudentArr, String classIds) {
		// classIds is pasted into an IN clause, so it must already be a quoted, comma-separated
		// list such as '12','15'.
		Map<String, Map<String, ClassStudent>> localClassStuMap = this.getLocalClassStudentMap(this.getLocalClassStudentRecord(classIds));
		Iterator<String> iterator = classStudentArr.keySet().iterator();
		// Keys have the form classId,uid. Every local student of each incoming class is added
		// here, matched ones are removed, and whatever remains is deleted after the loop. Classes
		// in classIds that are missing from classStudentArr are never added, so their rows
		// survive.
		Map<String, ClassStudent> localDelMap = new HashMap<>();
		while (iterator.hasNext()) {
			String classId = iterator.next();
			JSONArray classStuArr = classStudentArr.get(classId);
			if (localClassStuMap.containsKey(classId)) {
				Map<String, ClassStudent> classStuMap = localClassStuMap.get(classId);
				for (ClassStudent local : classStuMap.values()) {
					localDelMap.put(classId + "," + local.getS_uid(), local);
				}
				for (Object obj : classStuArr) {
					JSONObject classObj = JSONObject.fromObject(obj);
					ClassStudent student = null;
					// json-lib's getString and getInt throw when the key is absent, which stops
					// the sync partway through with the earlier statements already run.
					String uid = classObj.getString("uid");
					String sName = classObj.getString("name");
					String icon = classObj.getString("icon");
					int sex = classObj.getInt("sex");
					if (classStuMap.containsKey(uid)) {
						student = classStuMap.get(uid);
						// The icon is compared with new_s_icon, not s_icon, so a changed icon is
						// written only as pending until updateUserIcon promotes it.
						if (!sName.equals(student.getS_name()) || sex != student.getS_sex() || !icon.equals(student.getNew_s_icon())) {
							// The WHERE clause matches on s_uid alone, so every class_student row
							// with that uid, in any class, gets the new values.
							String updSql = "UPDATE  class_student SET  s_name = '" + escapeSql(sName) + "', s_sex =" + sex + ",new_s_icon = '"
									+ escapeSql(icon) + "' WHERE  s_uid = '" + escapeSql(uid) + "'";
							SqliteUtil.update(updSql, "user_store.db");
						}
						localDelMap.remove(classId + "," + uid);
						continue;
					} else {
						// A new student in a class that already has local rows gets an empty
						// s_icon, with the icon stored only in new_s_icon.
						String insertSql = "INSERT INTO class_student (class_id,s_uid,s_name,s_sex,s_icon,new_s_icon) VALUES ('" + escapeSql(classId) + "','"
								+ escapeSql(uid) + "','" + escapeSql(sName) + "'," + sex + ",'','" + escapeSql(icon) + "');";
						SqliteUtil.update(insertSql, "user_store.db");
					}
				}
			} else {
				for (Object obj : classStuArr) {
					JSONObject classObj = JSONObject.fromObject(obj);
					String uid = classObj.getString("uid");
					String sName = classObj.getString("name");
					String icon = classObj.getString("icon");
					int sex = classObj.getInt("sex");
					// A class with no local rows takes the icon straight into s_icon and leaves
					// new_s_icon to its column default.
					String insertSql = "INSERT INTO class_student (class_id,s_uid,s_name,s_sex,s_icon) VALUES ('" + escapeSql(classId) + "','" + escapeSql(uid) + "','" + escapeSql(sName) + "',"
							+ sex + ",'" + escapeSql(icon) + "');";
					SqliteUtil.update(insertSql, "user_store.db");
				}
			}
		}
		// Only leftovers remain here: local students of an incoming class that the incoming list
		// no longer contains.
		Iterator<String> classIt = localDelMap.keySet().iterator();
		while (classIt.hasNext()) {
			String key = classIt.next();
			ClassStudent classStudent = localDelMap.get(key);
			String sql = "DELETE  from class_student where class_id = '" + escapeSql(classStudent.getClass_id()) + "' and s_uid = '" + escapeSql(classStudent.getS_uid()) + "'";
			SqliteUtil.update(sql, "user_store.db");
		}
	}

	public List<ClassStudent> getLocalClassStudentRecord(String classIds) {
		// Adding s_icon and new_s_icon when absent, before the SELECT, means the row mapping can
		// fill both fields. The check runs on every read.
		List<String> tableColumn = SqliteUtil.getTableColumn("class_student", "user_store.db");
		if (!tableColumn.contains("s_icon")) {
			String updateTableColumnSql = "alter table class_student add column s_icon varchar(100) default '';";
			SqliteUtil.update(updateTableColumnSql, "user_store.db");
		}
		if (!tableColumn.contains("new_s_icon")) {
			String updateTableColumnSql = "alter table class_student add column new_s_icon varchar(100) default '';";
			SqliteUtil.update(updateTableColumnSql, "user_store.db");
		}
		// An empty classIds would produce IN (), so callers pass at least one id.
		String sql = "SELECT * FROM class_student where class_id in (" + classIds + ")";
		List<ClassStudent> classStudentlist = SqliteUtil.getList(ClassStudent.class, sql, "user_store.db");
		return classStudentlist;
	}

	/**
	 * Builds class_id to (s_uid to row). A uid repeated within one class keeps the last row, and a
	 * null or empty list yields an empty map.
	 */
	public Map<String, Map<String, ClassStudent>> getLocalClassStudentMap(List<ClassStudent> classStudentList) {
		Map<String, Map<String, ClassStudent>> result = new HashMap<>();
		Map<String, ClassStudent> userMap = null;
		if (!CollectionUtils.isEmpty(classStudentList)) {
			for (ClassStudent classStudent : classStudentList) {
				String classId = classStudent.getClass_id();
				if (!result.containsKey(classId)) {
					userMap = new HashMap<>();
					result.put(classId, userMap);
				}
				// Fetching again covers both a freshly created map and one made for an earlier row
				// of the same class.
				userMap = result.get(classId);
				userMap.put(classStudent.getS_uid(), classStudent);
			}
			return result;
		} else {
			return result;
		}
	}
	
	public static Map<String, String> getLocalUserIcons(String classId) {
    	Map<String, String> localUserIconMap = new HashMap<>();
    	File baseDir = new File(getUserIconDir(classId));
    	if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
    	File[] listFiles = baseDir.listFiles();
    	for (File file : listFiles) {
    		localUserIconMap.put(file.getName(), "http://127.0.0.1:8088/"+Settings.STUDENT_ICON_PATH+"/"+classId+"/"+file.getName());
		}
    	return localUserIconMap;
    }
    
    /**
     * The trailing slash lets callers append a file name directly.
     */
    public static String getUserIconDir(String classId) {
    	return Settings.PROJECT_PATH +"/"+ Settings.STUDENT_ICON_PATH + "/" + classId + "/";
    }
    
    public void updateUserIcon() {
    	// Sets both columns to new_s_icon, so the next sync sees no pending icon change for every
    	// row with this uid.
    	String updSql = "UPDATE  class_student SET s_icon = '"+escapeSql(getNew_s_icon())+"',new_s_icon = '"+escapeSql(getNew_s_icon())+"' WHERE  s_uid = '" + escapeSql(getS_uid()) + "'";
        SqliteUtil.update(updSql, "user_store.db");
    }

}
