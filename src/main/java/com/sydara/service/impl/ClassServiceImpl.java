/*
 * Reads classes and class students from the local user_store.db and returns them as JSON. It also
 * records student attendance and forwards attendance to a remote endpoint. Every query is built as
 * a string, with text values passed through sqlLiteral. The class row's last-selected book, level
 * and lesson feed two things: the scene label written to the attendance log, and the parameters
 * posted remotely. The only outside state the class reads is Settings.UID, and it reads it only in
 * getClassProgress.
 */
package com.sydara.service.impl;

import com.sydara.pojo.ClassStudent;
import com.sydara.pojo.Clazz;
import com.sydara.service.IClassService;
import com.sydara.update.utils.HelperUtils;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.LogUtil;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ClassServiceImpl implements IClassService {

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal, for example
	 * O'Neil becomes O''Neil; a null comes back as null, which StringBuilder.append then writes as
	 * the text null.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Collects every class row whose t_uid equals uid, converts each with Clazz.toClazzJsonObject,
	 * and returns them under classList.
	 */
	@Override
	public JSONObject getClassList(String uid) {
		JSONObject result = new JSONObject();
		JSONArray classArr = new JSONArray();
		
		// 全部班级
		String selSql = new StringBuilder("SELECT * FROM class where t_uid ='")
				.append(sqlLiteral(uid))
				.append("'")
				.toString();
		
		// 查询
		List<Clazz> list = SqliteUtil.getList(Clazz.class, selSql, "user_store.db");
		for (Clazz clazz : list) {
			classArr.add(clazz.toClazzJsonObject());
		}
		
		// 全部班级
		result.put("classList", classArr);
		return result;
	}

	@Override
	public JSONObject getClassProgress(String classId) {
		JSONObject result = new JSONObject();
		JSONArray classProgressArr = new JSONArray();
		
		// Unlike the other lookups, this one is limited to the teacher in Settings.UID rather than
		// a passed uid, so a class id held by another teacher gives an empty classProgressList.
		String selSql = new StringBuilder("SELECT * FROM class where  class_id = '")
				.append(sqlLiteral(classId))
				.append("' and t_uid = '")
				.append(Settings.UID)
				.append("'")
				.toString();
		
		// 查询
		List<Clazz> list = SqliteUtil.getList(Clazz.class, selSql, "user_store.db");
		for (Clazz clazz : list) {
			classProgressArr.add(clazz.toClassProgressJsonObject());
		}
		
		result.put("classProgressList", classProgressArr);
		return result;
	}

	@Override
	public JSONObject getClassStudent(String classId) {
		JSONObject result = new JSONObject();
		JSONArray classStudentArr = new JSONArray();
		
		// Starts at 0 and is set to 1 once any student's icon needs refreshing; nothing in the
		// loop resets it.
		int showUpdateIconBtnStatus = 0;
		
		String selSql = new StringBuilder("SELECT * FROM class_student where  class_id = '")
				.append(sqlLiteral(classId))
				.append("'")
				.toString();
		
		// 查询
		List<ClassStudent> list = SqliteUtil.getList(ClassStudent.class, selSql, "user_store.db");
		
		// 获取本地已下载的头像
		Map<String, String> localUserIcons = ClassStudent.getLocalUserIcons(classId);
		
		for (ClassStudent classStudent : list) {
			JSONObject studentObj = new JSONObject();
			// Reduces the stored icon path to a bare file name without any query part, so
			// dir/photo.png?v=3 becomes photo.png, the form used as the key into localUserIcons.
			String iconName = new File(classStudent.getS_icon()).getName().split("\\?")[0];
			
			String icon;
			// A student whose icon file is not held locally gets an empty sIcon, not the stored
			// path.
			if (localUserIcons.containsKey(iconName)) icon = localUserIcons.get(iconName);
			else icon = "";
			
			// Raises the flag when the stored icon differs from the new one, or when a new icon is
			// set but no local file exists for it.
			if (!classStudent.getS_icon().equals(classStudent.getNew_s_icon()) 
					|| (!StringUtils.isEmpty(classStudent.getNew_s_icon()) && !localUserIcons.containsKey(iconName))) {
				showUpdateIconBtnStatus = 1;
			}
			
			studentObj.put("suid", classStudent.getS_uid());
			studentObj.put("classId", classStudent.getClass_id());
			studentObj.put("sName", classStudent.getS_name());
			studentObj.put("sSex", classStudent.getS_sex());
			studentObj.put("sIcon", icon);
			
			classStudentArr.add(studentObj);
		}
		
		result.put("classStudentList", classStudentArr);
		result.put("showUpdateIconBtnStatus", showUpdateIconBtnStatus);
		
		return result;
	}

	@Override
	public int addStudentAttendance(String classId, String recordInfo) {
		String timeStamp = String.valueOf(System.currentTimeMillis());
		
		// 获取班级进度
		String scene = "";
		// Only the first matching class row is used; if no row matches, scene stays empty and the
		// attendance is still logged.
		String progressSql = new StringBuilder("SELECT * FROM class where  class_id = '")
				.append(sqlLiteral(classId))
				.append("'")
				.toString();
		List<Clazz> progressList = SqliteUtil.getList(Clazz.class, progressSql, "user_store.db");
		if (!CollectionUtils.isEmpty(progressList)) {
			Clazz clazz = progressList.get(0);
			
			int last_select_book = clazz.getLast_select_book();
			int last_select_level = clazz.getLast_select_level();
			int last_select_lesson = clazz.getLast_select_lesson();
			
			// With book 1, level 5 and lesson 3 the scene is Talk-Level-5_Lesson3; with book 1 and
			// level 18 it is Starter-Level-18_Lesson3; book 2 uses Phonics; any other book leaves
			// scene empty.
			if (last_select_book == 1 && last_select_level < 17)
				scene = new StringBuilder("Talk-Level-")
						.append(last_select_level)
						.append("_Lesson")
						.append(last_select_lesson)
						.toString();
			else if (last_select_book == 1 && last_select_level >= 17)
				scene = new StringBuilder("Starter-Level-")
						.append(last_select_level)
						.append("_Lesson")
						.append(last_select_lesson)
						.toString();
			else if (last_select_book == 2)
				scene = new StringBuilder("Phonics-Level-")
						.append(last_select_level)
						.append("_Lesson")
						.append(last_select_lesson)
						.toString();
		}
		
		// The same millisecond timestamp goes into the log entry and into saveData, so the saved
		// data and the entry share one key.
		LogUtil log = new LogUtil ( 2, Settings.UID, timeStamp, classId, recordInfo, scene ) ;
		log.saveData ( timeStamp ) ;
		
		// Always returns 0, whatever the query or the log save did.
		return 0;
	}

	@Override
	public int sendToParentWX(String classId, String recordInfo) {
		// Returns 0 when no class row matches, because no request is sent in that case.
		int result = 0;
		
		// 获取班级进度
		String progressSql = new StringBuilder("SELECT * FROM class where  class_id = '")
				.append(sqlLiteral(classId))
				.append("'")
				.toString();
		List<Clazz> progressList = SqliteUtil.getList(Clazz.class, progressSql, "user_store.db");
		if (!CollectionUtils.isEmpty(progressList)) {
			Map<String, String> params = new HashMap<>();
			
			Clazz clazz = progressList.get(0);
			// recordInfo is sent unchanged as the uids parameter, alongside the class's
			// last-selected book, level and lesson.
			params.put("uids", recordInfo);
			params.put("bookId", String.valueOf(clazz.getLast_select_book()));
			params.put("levelId", String.valueOf(clazz.getLast_select_level()));
			params.put("lessonId", String.valueOf(clazz.getLast_select_lesson()));
			
			String respData = HttpRequestUtil.httpPostReq("http://api.service.example/teacher/sendSignIntoWXParent", params);
			JSONObject respJson = HelperUtils.resToJsonObj(respData);
			// Returns 1 only when HelperUtils.resToJsonObj gives null for the reply; any JSON
			// reply, whatever its content, leaves 0.
			if (respJson == null) result = 1;
		}
		
		return result;
	}

}
