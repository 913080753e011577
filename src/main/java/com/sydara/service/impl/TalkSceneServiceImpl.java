/*
 * Serves the talk scene screens from a remote lesson server and two local SQLite files:
 * user_store.db holds the book catalogue and data_record.db holds per-user unlock records with
 * expiry times. getBookList refreshes the catalogue from the server, falling back to local rows,
 * and getLevelList, getLessonList and getLessonNameList read that catalogue afterwards.
 * unlockLevel asks the server to unlock a level and stores the returned expiry locally, and
 * getLevelList and getLessonList then read it back. String values placed inside SQL literals go
 * through escapeSql; numeric ids are concatenated directly.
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

public class TalkSceneServiceImpl implements ITalkSceneService{

	/**
	 * When the response cannot be parsed (respObj is null), one local row per book_id with status
	 * 0 is returned instead. On code 200 the local table is rebuilt from the server list. Any
	 * other code returns an empty bookList and leaves the local table untouched.
	 */
	@Override
	public  JSONObject getBookList() {
		JSONObject bookResult = new JSONObject();
		JSONArray bookArr = new JSONArray();
		//getClientBookList
		String url= "http://english.talk.lessonhub.example/teacher/getClientBookList";
		Map<String,String> params = new HashMap<>();
		params.put("appid","YOUR_APP_ID");
		params.put("version", Settings.DEFAULT_VERSION);
		String respResult = HttpRequestUtil.httpPostReq(url, params);
		JSONObject respObj = HelperUtils.resToJsonObj(respResult);
		if(respObj==null) {
			//如果获取不到，则从本地获取bookList
			String selSql = "SELECT * FROM book where status = 0 group by book_id";
			List<Book> list = SqliteUtil.getList(Book.class, selSql, "user_store.db");
			for(Book book:list) {
				bookArr.add(book.toBookJsonObject());
				
			}
			
			
			
		}else {
			int code = respObj.getInt("code");
			if(code==200) {
				
				JSONObject resultObj = respObj.getJSONObject("result");
				bookArr = resultObj.getJSONArray("bookList");
				Book book = new Book();
				//删除所有数据，再添加
				bookArr =book.updateBookData(bookArr);
				
			}
			
		}
		
		
		bookResult.put("bookList", bookArr);
		return bookResult;
		
		
	}

	/**
	 * Levels are grouped by unlock state and then ordered by level id. For book 1 or 5 the order
	 * comes from getSortMap. For example, with book 1 levels 21, 17 and 1 all locked, the sort
	 * keys are 2, 4 and 8, so the order is 21, 17, 1.
	 */
	@Override
	public JSONObject getLevelList(int bookId,String uid)  {
		JSONObject result = new JSONObject();
		JSONArray levelArr = new JSONArray();

		//book
		String selSql = "SELECT * FROM book where  book_id = "+bookId+" and status = 0 GROUP BY level_id ORDER BY level_id ASC";
	
		List<Book> list = SqliteUtil.getList(Book.class, selSql, "user_store.db");
		//book_record
		String selRecordSql = "SELECT * FROM book_record where  t_uid = '"+escapeSql(uid)+"' and book_id = "+bookId;
		List<BookRecord> recordList = SqliteUtil.getList(BookRecord.class, selRecordSql, "data_record.db");
		// With several records for one level, the last one read wins.
		Map<Integer,String> recordMap = new HashMap<>();
		for(BookRecord bookRecord:recordList) {
			recordMap.put(bookRecord.getLevel_id(), bookRecord.getExpire_time());
		}
		
		
		// The outer TreeMap is keyed 0 for unlocked and 1 for locked, so all unlocked levels come
		// before locked ones.
		Map<Integer,TreeMap<Integer,JSONObject>> orderLevelMap = new TreeMap<>();
		TreeMap<Integer,JSONObject> levelMap = null;
		JSONObject levelObj =null;
		
	
		Map<Integer,Integer> levelSortMap = getSortMap();
		for(Book book:list) {
			
			levelObj = book.toLevelJsonStr(recordMap);
		    int levelStatus =levelObj.getInt("levelStatus");
		    int mapOrderStatus =0;
		    if(levelStatus==0) {
		    	mapOrderStatus =1;
		    }else if(levelStatus==1) {
		    	mapOrderStatus =0;
		    }
		    
			if(!orderLevelMap.containsKey(mapOrderStatus)) {
				levelMap = new TreeMap<>();
				orderLevelMap.put(mapOrderStatus,levelMap);
			}
		     levelMap =orderLevelMap.get(mapOrderStatus);
		     int levelId = book.getLevel_id();
		     //talk、starter 排序
		     if(book.getBook_id()==1||book.getBook_id()==5) {
		    	 if(levelSortMap.containsKey(levelId)) {
		    		 levelId = levelSortMap.get(levelId);
		    	 }
		    	 
		     }
		     // Levels whose sort keys are equal overwrite each other here, so only the last one is
		     // listed.
		     levelMap.put(levelId,levelObj);
			
		}
		Iterator<Integer>  orderIt =  orderLevelMap.keySet().iterator();
		while(orderIt.hasNext()) {
			Integer order = orderIt.next();
			levelMap = orderLevelMap.get(order);
			Iterator<Integer>  it =  levelMap.keySet().iterator();
			while(it.hasNext()) {
				Integer levelId = it.next();
				levelArr.add(levelMap.get(levelId));
			}
		}
		result.put("levelList", levelArr);
		
		return result;
		
	}
	
	/**
	 * Gives the display position of each level id: level 0 first, then 21 and 22, then 17 to 20,
	 * then 1 to 16. Ids not listed keep their own id as the sort key.
	 */
	public  Map<Integer,Integer> getSortMap(){
		Map<Integer,Integer> sortMap = new HashMap<>();
		sortMap.put(0,1);
		sortMap.put(1,8);
		sortMap.put(2,9);
		sortMap.put(3,10);
		sortMap.put(4,11);
		sortMap.put(5,12);
		sortMap.put(6,13);
		sortMap.put(7,14);
		sortMap.put(8,15);
		sortMap.put(9,16);
		sortMap.put(10,17);
		sortMap.put(11,18);
		sortMap.put(12,19);
		sortMap.put(13,20);
		sortMap.put(14,21);
		sortMap.put(15,22);
		sortMap.put(16,23);
		
		sortMap.put(17,4);
		sortMap.put(18,5);
		sortMap.put(19,6);
		sortMap.put(20,7);
		
		sortMap.put(21,2);
		sortMap.put(22,3);
		
		return sortMap;
		
		
	}
	
	@Override
	public JSONObject getLessonList(int bookId,int levelId,String uid){
		try {
			 // Unzips the level's resource archive, named by the remapped prefix, only when its
			 // directory is missing. The directory is added to Settings.DEL_FILE_LIST whether or
			 // not it was just unzipped. A ZipException is printed and the lesson list is still
			 // built.
			 String bl = new Book().getOldBookIdAndLevelId(bookId, levelId);
			 String delPath = Settings.PROJECT_PATH+"/"+Settings.RES_PATH+"/"+bl;
             if(!(new File(delPath).exists())) {
            	 CompressUtil.unzip(delPath+".zip", Settings.ZIP_PASSWORD);
             }
             Settings.DEL_FILE_LIST.add(delPath);
		} catch (ZipException e) {
			e.printStackTrace();
		}
		
		JSONObject result = new JSONObject();
		JSONArray lessonArr = new JSONArray();
		long day = 0;
		
		String selSql = "SELECT * FROM book where  book_id ="+bookId+" and status = 0 and level_id ="+levelId+" group by lesson_id order by lesson_id asc ";
		List<Book> list = SqliteUtil.getList(Book.class, selSql, "user_store.db");
		// Lesson keys built by toLessonJsonStr are looked up in this map to set lessonStatus.
		Map<String,Long> localLevel = HelperUtil.getLocalLevel("");
		for(Book book:list) {
			lessonArr.add(book.toLessonJsonStr(localLevel));
		}
		//book_record
				String selBookRecordSql = "SELECT * FROM book_record where  book_id ="+bookId+" and level_id ="+levelId+" and t_uid\t = '"+escapeSql(uid)+"'";
				List<BookRecord> bookRecordList = SqliteUtil.getList(BookRecord.class, selBookRecordSql, "data_record.db");
				if(!CollectionUtils.isEmpty(bookRecordList)) {
					// Only the first matching record's expiry is used; with no record, expireTime
					// stays 0.
					String expireTime = bookRecordList.get(0).getExpire_time();
					day = DateUtil.expireDay(expireTime);
				}	
				
			
				
				result.put("expireTime", day);
			
			
			
		
		
		result.put("lessonList", lessonArr);
		return result;
		
	}

	/**
	 * Status "1" means no network and "2" means an unparseable response. "3" to "6" come from the
	 * recognised server errors, and any other error keeps the server code. "0" covers success and
	 * unlockStatus values that are not handled.
	 */
	@Override
	public Map<String, String> unlockLevel(int bookId, int levelId, String unlockCode,String uid) {
		
		Map<String, String> map = new HashMap<>();
		String status = "0";
		String msg ="";
		String enMsg="";
		boolean reachable = HttpRequestUtil.isReachable();
		String  respResult ="";
		if(reachable) {
			
			String url= "http://english.talk.lessonhub.example/teacher/unlockClientLevel";
			Map<String,String> params = new HashMap<>();
			params.put("bookId", bookId+"");
			params.put("levelId", levelId+"");
			params.put("unlockCode", unlockCode);
			params.put("uid", uid);
			params.put("appid","YOUR_APP_ID");
			 respResult = HttpRequestUtil.httpPostReq(url, params);
			JSONObject respObj = HelperUtils.resToJsonObj(respResult);
			if(respObj!=null) {
				int code = respObj.getInt("code");
				if(code==200) {
					
					JSONObject resultObject = respObj.getJSONObject("result");
					int unlockStatus = resultObject.getInt("unlockStatus");
					String expireTime = resultObject.getString("expireTime");
					// Only unlockStatus 0 writes a local record, which getLevelList and
					// getLessonList later read for expiry.
					if(unlockStatus==0) {
						String insertSql = "INSERT INTO book_record (t_uid\t,book_id,level_id,expire_time) VALUES ('"+escapeSql(uid)+"', "+bookId+", "+levelId+",'"+escapeSql(expireTime)+"')";
						SqliteUtil.update(insertSql, "data_record.db");
						
					}else if(unlockStatus==-4) {
						String content ="";
						int cardBookId = resultObject.getInt("bookId");
						int cardLevelId = resultObject.getInt("levelId");
						
						// Book 1 levels below 17 or above 20 are Talk, so the next branch only
						// ever sees levels 17 to 20, shown as Starter levels 1 to 4. A book other
						// than 1, 2 or 5 leaves content empty.
						if(cardBookId==1&&(cardLevelId<17||cardLevelId>20)) {
							content = "Talk-Level "+cardLevelId;
						}else if(cardBookId==1&&cardLevelId>=17) {
							content = "Starter-Level "+(cardLevelId-16);
						}else if(cardBookId==2) {
							content = "Phonics-Level "+cardLevelId;
						}else if(cardBookId==5) {
							content= "Super-English-New "+Book.getSuperEnglishNewLevelName(cardLevelId);
						}
						status = 6+"";
						msg ="又调皮了,这是"+content+"的解锁码";
						enMsg="This is the authorization code of "+content;
					}
				}else {
					// The server code and error text are the defaults. A recognised error text
					// overrides the status and sets the messages.
					status = code+"";
					msg = respObj.getString("error");
					if(msg.contains("教师账号不存在")) {
						status = 3+"";
						msg = "请先注册账号";
						enMsg="Please register your account first!";
					}else if(msg.contains("授权码不存在")) {
						status = 4+"";
						msg = "授权码错误";
						enMsg="Invalid authorization code!";
						
					}else if(msg.contains("授权码已经使用或作废")) {
						status = 5+"";
						enMsg= "This authorization code has been used or became void.";
					}
					else if(msg.contains("请联系趣学客服人员申请教师编码")) {
						status = 6+"";
						enMsg= "Your account has not been added into any training institutions or schools. Please contact Brightleaf Customer Services to apply Teacher ID!";
					}
					else if(msg.contains("不是该机构")) {
						status = 6+"";
						// The institution name is the text between the 【 and 】 brackets in the
						// server message.
						enMsg = "This authorization code is not generated by ["+msg.substring(msg.indexOf("【")+1,msg.indexOf("】"))+"]";
						
						
					}
				}
				
			}else {
				
				status = "2";
				msg = "远程服务器异常";
				enMsg ="Remote service error!";
			}
			
		}else {
			status = "1";
			msg = "网络错误";
			enMsg="Network error.";
		}
		map.put("status", status);
		map.put("msg", msg);
		map.put("enMsg", enMsg);
				
		return map;
		
	
	}

	/**
	 * Builds the lesson archive names in sort order for lessons with an id above 0. Each name uses
	 * the same prefix and key scheme as toLessonJsonStr, e.g. "3-3-4-1.zip". With no rows the list
	 * is empty.
	 */
	@Override
	public List<String> getLessonNameList(int bookId, int levelId) {
		List<String> result = new ArrayList<>();
		String sql = "SELECT * FROM book WHERE status = 0 AND book_id = "+bookId+" AND level_id = "+levelId+" AND lesson_id " +
										" > 0 ORDER BY sort ASC";
		List<Book> bookList = SqliteUtil.getList(Book.class, sql, "user_store.db");
		if(CollectionUtils.isEmpty(bookList)){
			return result;
		}
		for(Book book : bookList){
			int book_id = book.getBook_id();
			int level_id = book.getLevel_id();
			int lesson_id = book.getLesson_id();
			int part_id =book.getPart_id();
			String bl = book.getOldBookIdAndLevelId(book_id, level_id);
			String lessonName = bl+"-"+book.getResLessonKey(new int[] {lesson_id,part_id});
			result.add(lessonName);
		}
		return result;
	}

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
