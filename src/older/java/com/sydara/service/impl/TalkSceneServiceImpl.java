/*
 * Serves the book, level and lesson lists for the talk scenes and handles level unlocking. Book
 * lists come from a remote service and fall back to the local book table when the reply cannot be
 * parsed. Level and lesson lists are read from user_store.db, while unlock records with expiry
 * times are read from and written to data_record.db. Levels are ordered first by unlock status and
 * then by a fixed display order for book 1. Lessons and flash data share the folder naming from
 * Book.getOldBookIdAndLevelId.
 */
package com.sydara.service.impl;

import com.sydara.pojo.Book;
import com.sydara.pojo.BookRecord;
import com.sydara.service.ITalkSceneService;
import com.sydara.update.utils.HelperUtils;
import com.sydara.utils.CompressUtil;
import com.sydara.utils.DateUtil;
import com.sydara.utils.HelperUtil;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lingala.zip4j.exception.ZipException;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;

public class TalkSceneServiceImpl implements ITalkSceneService {

	/**
	 * Doubles single quotes so text values can sit inside quoted SQL literals; numeric ids are
	 * appended directly.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public JSONObject getBookList() {
		JSONObject bookResult = new JSONObject();
		JSONArray bookArr = new JSONArray();
		
		
		String url = "http://api.service.example/teacher/getClientBookList";
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_APP_ID");
		params.put("version", "2.0.8");
		String respResult = HttpRequestUtil.httpPostReq(url, params); 
		JSONObject respObj = HelperUtils.resToJsonObj(respResult);
		// An unparseable reply falls back to local books with status 0, one row per book_id.
		if (respObj == null) {
			String selSql = "SELECT * FROM book where status = 0 group by book_id";
			List<Book> list = SqliteUtil.getList(Book.class, selSql, "user_store.db");
			for (Book book : list) bookArr.add(book.toBookJsonObject());
		} else {
			int code = respObj.getInt("code");
			// A parsed reply whose code is not 200 leaves bookList empty; there is no local
			// fallback in that case.
			if (code == 200) {
				JSONObject resultObj = respObj.getJSONObject("result");
				bookArr = resultObj.getJSONArray("bookList");
				Book book = new Book();
				// The server list is passed through Book.updateBookData, and its return value
				// replaces bookArr.
				bookArr = book.updateBookData(bookArr);
			}
		}
		
		bookResult.put("bookList", bookArr);
		
		return bookResult;
	}

	@Override
	public JSONObject getLevelList(int bookId, String uid) {
		JSONObject result = new JSONObject();
		JSONArray levelArr = new JSONArray();
		
		String selSql = new StringBuilder("SELECT * FROM book where  book_id = ")
				.append(bookId)
				.append(" and status = 0 GROUP BY level_id ORDER BY level_id ASC")
				.toString();
		
		// 全部等级
		List<Book> list = SqliteUtil.getList(Book.class, selSql, "user_store.db");
		
		String selRecordSql = new StringBuilder("SELECT * FROM book_record where  t_uid = '")
				.append(sqlLiteral(uid))
				.append("' and book_id = ")
				.append(bookId)
				.toString();
		// 解锁记录
		List<BookRecord> recordList = SqliteUtil.getList(BookRecord.class, selRecordSql, "data_record.db");
		
		// Maps level_id to expire_time for this teacher and book; if there are several records for
		// one level, the last one read wins.
		Map<Integer, String> recordMap = new HashMap<Integer, String>();
		for (BookRecord bookRecord : recordList) {
			recordMap.put(bookRecord.getLevel_id(), bookRecord.getExpire_time());
		}
		
		// Outer keys are sort groups in ascending order, so group 0 is emitted before group 1;
		// inner keys are display positions within a group.
		Map<Integer, TreeMap<Integer, JSONObject>> orderLevelMap = new TreeMap<Integer, TreeMap<Integer,JSONObject>>();
		TreeMap<Integer, JSONObject> levelMap = null;
		JSONObject levelObj = null;
		
		for (Book book : list) {
			levelObj = book.toLevelJsonStr(recordMap);
			int levelStatus = levelObj.getInt("levelStatus");
			int mapOrderStatus = 0;
			
			// levelStatus 0 goes to group 1, listed last; status 1, and any other value, stays in
			// group 0 and is listed first.
			if (levelStatus == 0) mapOrderStatus = 1;
			else if (levelStatus == 1) mapOrderStatus = 0;
			
			// Creates each group's inner map the first time that group appears; the following get
			// then returns it either way.
			if (!orderLevelMap.containsKey(mapOrderStatus)) {
				levelMap = new TreeMap<Integer, JSONObject>();
				orderLevelMap.put(mapOrderStatus, levelMap);
			}
			
			levelMap = orderLevelMap.get(mapOrderStatus);
			
			int levelId = book.getLevel_id();
			// 新教材等级顺序重新排序
			if (book.getBook_id() == 1) {
				Map<Integer, Integer> levelSortMap = getSortMap();
				levelId = levelSortMap.get(levelId);
			}
			levelMap.put(levelId, levelObj);
		}
		
		// Walks the groups and then the positions in ascending order, flattening them into
		// levelList.
		for (Iterator<Integer> orderIt = orderLevelMap.keySet().iterator(); orderIt.hasNext();) {
			Integer order = orderIt.next();
			levelMap = orderLevelMap.get(order);
			
			for (Iterator<Integer> iterator = levelMap.keySet().iterator(); iterator.hasNext();) {
				Integer levelId = iterator.next();
				levelArr.add(levelMap.get(levelId));
			}
		}
		
		result.put("levelList", levelArr);
		
		return result;
	}
	
	/**
	 * Maps each book 1 level id to its display position. Ids 0 and 21 come first (positions 1 and
	 * 2), then 17 to 20 (positions 3 to 6), then 1 to 16 (positions 7 to 22). For example, level
	 * 18 maps to 4 and appears before level 1 at 7.
	 */
	public Map<Integer, Integer> getSortMap () {
		Map<Integer, Integer> sortMap = new HashMap<Integer, Integer>() ;
		
		sortMap.put ( 0, 1 ) ;
		sortMap.put ( 1, 7 ) ;
		sortMap.put ( 2, 8 ) ;
		sortMap.put ( 3, 9 ) ;
		sortMap.put ( 4, 10 ) ;
		sortMap.put ( 5, 11 ) ;
		sortMap.put ( 6, 12 ) ;
		sortMap.put ( 7, 13 ) ;
		sortMap.put ( 8, 14 ) ;
		sortMap.put ( 9, 15 ) ;
		sortMap.put ( 10, 16 ) ;
		sortMap.put ( 11, 17 ) ;
		sortMap.put ( 12, 18 ) ;
		sortMap.put ( 13, 19 ) ;
		sortMap.put ( 14, 20 ) ;
		sortMap.put ( 15, 21 ) ;
		sortMap.put ( 16, 22 ) ;
		sortMap.put ( 17, 3 ) ;
		sortMap.put ( 18, 4 ) ;
		sortMap.put ( 19, 5 ) ;
		sortMap.put ( 20, 6 ) ;
		sortMap.put ( 21, 2 ) ;
		
		return sortMap ;
	}

	@Override
	public JSONObject getLessonList(int bookId, int levelId, String uid) {
		try {
			// Makes sure the level's resource folder is unzipped before lessons are listed,
			// recording it in Settings.DEL_FILE_LIST even if it already existed; a ZipException is
			// printed and listing continues.
			String bl = new Book().getOldBookIdAndLevelId ( bookId, levelId ) ;
			String delPath = Settings.PROJECT_PATH + "/" + Settings.RES_PATH + "/" + bl ;
			if ( !new File ( delPath ).exists () ) CompressUtil.unzip ( delPath + ".zip", Settings.ZIP_PASSWORD ) ;
			Settings.DEL_FILE_LIST.add ( delPath ) ;
		} catch ( ZipException e ) { e.printStackTrace () ; }
		
		JSONObject result = new JSONObject();
		JSONArray lessonArr = new JSONArray();
		long day = 0;
		
		String selSql = new StringBuilder("SELECT * FROM book where  book_id =")
				.append(bookId)
				.append(" and status = 0 and level_id =")
				.append(levelId)
				.append(" group by lesson_id order by lesson_id asc ")
				.toString();
		
		// 获取所有课程
		List<Book> list = SqliteUtil.getList(Book.class, selSql, "user_store.db");
		
		// Each lesson's JSON is built with the map from HelperUtil.getLocalLevel, called here with
		// an empty argument.
		Map<String, Long> localLevel = HelperUtil.getLocalLevel("");
		
		for (Book book : list) {
			lessonArr.add(book.toLessonJsonStr(localLevel));
		}
		
		// 获取解锁信息
		String selBookRecordSql = new StringBuilder("SELECT * FROM book_record where  book_id =")
				.append(bookId)
				.append(" and level_id =")
				.append(levelId)
				.append(" and t_uid\t = '")
				.append(sqlLiteral(uid))
				.append("'")
				.toString();
		
		List<BookRecord> bookRecordList = SqliteUtil.getList(BookRecord.class, selBookRecordSql, "data_record.db");
		// expireTime holds the value DateUtil.expireDay gives for the first matching unlock
		// record, and 0 when the teacher has no record for this level.
		if (!CollectionUtils.isEmpty(bookRecordList)) {
			String expireTime = bookRecordList.get(0).getExpire_time();
			day = DateUtil.expireDay(expireTime);
		}
		
		result.put("expireTime", day);
		result.put("lessonList", lessonArr);
		
		return result;
	}

	@Override
	public Map<String, String> unlockLevel(int bookId, int levelId, String unlockCode, String uid) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		// status stays 0 when the server returns code 200 with an unlockStatus other than 0 or -4;
		// only unlockStatus 0 saves a record.
		String status = "0";
		String msg = "";
		String enMsg = "";
		
		boolean reachable = HttpRequestUtil.isReachable();
		
		if (reachable) { // 远程服务器可用
			String url = "http://api.service.example/teacher/unlockClientLevel";
			Map<String, String> params = new HashMap<String, String>();
			params.put("bookId", new StringBuilder().append(bookId).toString());
			params.put("levelId", new StringBuilder().append(levelId).toString());
			params.put("unlockCode", unlockCode);
			params.put("uid", uid);
			params.put("appid", "YOUR_APP_ID");
			String httpPostReq = HttpRequestUtil.httpPostReq(url, params); 
			JSONObject fromObject = HelperUtils.resToJsonObj(httpPostReq);
			if (fromObject != null) { // 服务器响应
				int code = fromObject.getInt("code");
				if (code == 200) { // 请求使用成功
					JSONObject resultObject = fromObject.getJSONObject("result");
					int unlockStatus = resultObject.getInt("unlockStatus");
					String expireTime = resultObject.getString("expireTime");
					if (unlockStatus == 0) { // 解锁成功
						// 保存解锁信息
						String insertSql = new StringBuilder ( "INSERT INTO book_record (t_uid\t,book_id,level_id,expire_time) VALUES " )
								.append( "('" ).append( sqlLiteral( uid ) ).append( "', " )
								.append( bookId ).append( ", " )
								.append( levelId ).append( ",'" )
								.append( sqlLiteral( expireTime ) ).append( "')" )
								.toString () ;
						SqliteUtil.update( insertSql, "data_record.db" );
					} else if (unlockStatus == -4) { // 卡有出入
						String content = "";
						int cardBookId = resultObject.getInt("bookId");
						int cardLevelId = resultObject.getInt("levelId");
						// Reports which level the card actually unlocks. Book 1 level 5 gives
						// Talk-Level 5, book 1 levels 17 to 20 give Starter-Level N minus 16 (18
						// gives Starter-Level 2), and book 2 keeps its level number.
						if (cardBookId == 1 && (cardLevelId < 17 || cardLevelId > 20)) content = new StringBuilder("Talk-Level ").append(cardLevelId).toString();
						else if (cardBookId == 1 && cardLevelId >= 17) content = new StringBuilder("Starter-Level ").append(cardLevelId - 16).toString();
						else if (cardBookId == 2) content = new StringBuilder("Phonics-Level ").append(cardLevelId).toString();
						
						status = "6";
						msg = new StringBuilder("又调皮了,这是").append(content).append("的解锁码").toString();
						enMsg = new StringBuilder("This is the authorization code of ").append(content).toString();
					}
				} else { // 请求使用失败
					// The server code becomes the status unless the error text matches a known
					// case; statuses 5 and 6 keep the server's text as msg and set only enMsg.
					status = new StringBuilder().append(code).toString();
					msg = fromObject.getString("error");
					if (msg.contains("教师账号不存在")) {
						status = "3";
						msg = "请先注册账号";
						enMsg = "Please register your account first!";
					} else if (msg.contains("授权码不存在")) {
						status = "4";
						msg = "授权码错误";
						enMsg = "Invalid authorization code!";
					} else if (msg.contains("授权码已经使用或作废")) {
						status = "5";
						enMsg = "This authorization code has been used or became void.";
					} else if (msg.contains("请联系趣学客服人员申请教师编码")) {
						status = "6";
						enMsg = "Your account has not been added into any training institutions or schools. Please contact Lumo Customer Services to apply Teacher ID!";
					} else if (msg.contains("不是该机构")) {
						status = "6";
						// Copies the text between the first 【 and 】 in the server message into the
						// English message.
						enMsg = new StringBuilder("This authorization code is not generated by [").append(msg.substring(msg.indexOf("【") + 1, msg.indexOf("】"))).append("]").toString();
					}
				}
			} else { // 服务器异常
				// The server was reachable, but its reply could not be parsed as JSON.
				status = "2";
				msg = "远程服务器异常";
				enMsg = "Remote service error!";
			}
		} else { // 远程服务器不可用
			// Status 1 means HttpRequestUtil.isReachable returned false, so no request was sent.
			status = "1";
			msg = "网络错误";
			enMsg = "Network error.";
		}
		
		map.put("status", status);
		map.put("msg", msg);
		map.put("enMsg", enMsg);
		
		return map;
	}

	@Override
	public List<String> getLessonNameList(int bookId, int levelId) {
		List<String> result = new ArrayList<String>();
		
		// Lesson 0 rows are excluded, and the results follow the sort column rather than
		// lesson_id.
		String sql = new StringBuilder("SELECT * FROM book WHERE status = 0 AND book_id = ")
				.append(bookId)
				.append(" AND level_id = ")
				.append(levelId)
				.append(" AND lesson_id  > 0 ORDER BY sort ASC")
				.toString();
		
		List<Book> bookList = SqliteUtil.getList(Book.class, sql, "user_store.db");
		if (!CollectionUtils.isEmpty(bookList)) {
			for (Book book : bookList) {
				int book_id = book.getBook_id();
				int level_id = book.getLevel_id();
				int lesson_id = book.getLesson_id();
				int part_id = book.getPart_id();
				
				String bl = book.getOldBookIdAndLevelId(book_id, level_id);
				// Each name is the old book-level key, then a dash, then Book.getResLessonKey for
				// the lesson and part ids.
				String lessonName = new StringBuilder(String.valueOf(bl)).append("-").append(book.getResLessonKey(new int[]{lesson_id, part_id})).toString();
				result.add(lessonName);
			}
		} else return result;
		
		return result;
	}

}
