package com.sydara.utils;

import com.sydara.pojo.LogPojo;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * 日志类
 *
 */
public class LogUtil {
	/**
	 * 数据
	 */
	private String data;

	/**
	 * 默认构造函数
	 */
	public LogUtil() {}

	/**
	 * 保存登录/登出日志
	 *
	 * @param uid 用户uid
	 * @param loginTime 登录时间
	 * @param loginOutTime 登出时间
	 * @param cpu cpu序列号
	 * @param computerName 计算机名称
	 * @param id 日志类型
	 */
	public LogUtil(String uid, String loginTime, String loginOutTime, String cpu, String computerName, int id) {
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("loginTime", loginTime);
		data.put("loginOutTime", loginOutTime);
		data.put("uid", uid);
		data.put("cpu", cpu);
		data.put("computerName", computerName);
		// Only the JSON text is kept. saveData writes it as the data column of the row.
		this.data = data.toString();
	}

	/**
	 * 条目日志
	 *
	 * @param id 日志类型
	 * @param uid 用户uid
	 * @param time 记录时间
	 * @param itemId 条目id
	 */
	public LogUtil(int id, String uid, String time, int itemId) {
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("uid", uid);
		data.put("time", time);
		data.put("itemId", itemId);
		this.data = data.toString();
	}
	
	/**
	 * 批量添加点名日志
	 *
	 * @param id 日志类型
	 * @param uid 老师uid
	 * @param time 记录时间
	 * @param classId 班级id
	 * @param recordInfo 学生uid
	 * @param scene 场景id
	 */
	public LogUtil(int id, String uid, String time, String classId, String recordInfo, String scene) {
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("uid", uid);
		data.put("time", time);
		data.put("classId", classId);
		// The recordInfo argument is stored under the key studentUids.
		data.put("studentUids", recordInfo);
		data.put("scene", scene);
		this.data = data.toString();
	}

	/**
	 * 保存日志
	 *
	 * @param time 记录时间
	 */
	public void saveData(String time){
		String sql = "INSERT INTO user_record_log(time,data)VALUES('"+  escapeSql(time) +"','"+escapeSql(data)+"')";
		SqliteUtil.update(sql,"log.db");
	}

	/**
	 * 删除指定时间及之前的日志
	 *
	 * @param time 截止时间
	 */
	public void batchDelLog(String time){
		// The row with exactly this time is deleted too, not only earlier ones.
		String delSql = "DELETE FROM user_record_log WHERE time <= '"+ escapeSql(time) +"'";
		SqliteUtil.update(delSql,"log.db");
	}

	/**
	 * 按时间从早到晚返回日志列表
	 *
	 * @param num 返回条数，不大于0时不限制
	 */
	public List<LogPojo> getLogList(int num){
		String sql = "SELECT * FROM user_record_log ORDER BY time ASC";
		// A num of zero or less adds no LIMIT, so every row is returned.
		if (num > 0){
			sql += " LIMIT " + num;
		}
		List<LogPojo> list = SqliteUtil.getList(LogPojo.class, sql,"log.db");
		return list;
	}

	/**
	 * 转义sql字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubling single quotes keeps the value inside its quoted SQL literal. A null passes
		// through and is concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Test
	public void testLog(){
		
		
		
	}
}
