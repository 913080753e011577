/*
 * Holds one book-level permission row of a user (uid, book id, level id, expiry string) and keeps
 * the book_record table of data_record.db in step with a list from the server.
 * updateLocalBookRecord reads the user's rows through getLocalBookRecordList, turns them into a
 * "bookId-levelId" to expiry map with getLocalRecordMap, then updates changed expiries, inserts
 * new pairs and deletes pairs the server no longer lists. SQL is built as strings, with text
 * values passed through escapeSql.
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

/**
 * 教材权限级别实体类
 *
 */
public class BookRecord {

	private String t_uid;
	private int book_id;
	private int level_id;
	private String expire_time;

	public String getT_uid() {
		return t_uid;
	}
	public void setT_uid(String t_uid) {
		this.t_uid = t_uid;
	}
	public int getBook_id() {
		return book_id;
	}
	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}
	public int getLevel_id() {
		return level_id;
	}
	public void setLevel_id(int level_id) {
		this.level_id = level_id;
	}
	public String getExpire_time() {
		return expire_time;
	}
	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}
	
	@Override
	public String toString() {
		return "BookRecord [t_uid=" + t_uid + ", book_id=" + book_id + ", level_id=" + level_id	+ ", expire_time=" + expire_time + "]";
	}
	public BookRecord() {
	}
	
	public BookRecord(String t_uid, int book_id, int level_id, String expire_time) {
		this.t_uid = t_uid;
		this.book_id = book_id;
		this.level_id = level_id;
		this.expire_time = expire_time;
	}

	/**
	 * 格式化本地BookRecord表对象为JSONObject
	 */
	public JSONObject toBookRecordJsonObject() {
		JSONObject bookRecordOBJ = new JSONObject();
		bookRecordOBJ.put("uid", this.getT_uid());
		bookRecordOBJ.put("bookId", this.getBook_id());
		// expireTime in the JSON is DateUtil.expireDay of the stored expiry plus one, not the
		// stored value itself.
		bookRecordOBJ.put("expireTime", DateUtil.expireDay(this.getExpire_time())+1);
		bookRecordOBJ.put("levelId", this.getLevel_id());
		return bookRecordOBJ;
	}
	
	public BookRecord(String uid) {
		this.t_uid = uid;
	}

	/**
	 * 用服务端的权限等级同步本地记录:更新过期时间、插入新增、删除多余
	 * @param levelArr [{"bookId":1,"levelId":1,expireTime:123456},{"bookId":1,"levelId":2,expireTime:123456},{}]
	 * */
	@SuppressWarnings("rawtypes")
	public void updateLocalBookRecord(JSONArray levelArr){

		List<BookRecord> recordlist = getLocalBookRecordList();
		Map<String,String> recordMap = getLocalRecordMap(recordlist);
		
		// A separate copy of the local keys; each key the server lists is removed from it, so
		// whatever remains afterwards is deleted from the table.
		Map<String,String> localDelMap = new HashMap<String,String>();
		localDelMap.putAll(recordMap);
		
		for (Object obj : levelArr) {
			JSONObject levelObj =  JSONObject.fromObject(obj);
			String expireTime = levelObj.getString("expireTime");
			int bookId = levelObj.getInt("bookId");
			int levelId = levelObj.getInt("levelId");
			// Example: local {1-1:A, 1-2:B} and server [{1,1,A},{1,3,C}] leave 1-1 untouched,
			// insert 1-3 and delete 1-2.
			String key = bookId +"-"+levelId;
			
			if(recordMap.containsKey(key)){
				String localExpireTime = recordMap.get(key);
				// Expiry values are compared as exact strings, so an update runs only when the
				// text differs.
				if(!expireTime.equals(localExpireTime)){
					 String updSql = "UPDATE book_record SET expire_time = '"+ escapeSql(expireTime) +"' WHERE t_uid = '" +escapeSql(this.getT_uid())+"' and book_id = " + bookId +" and  level_id  = " + levelId;
					 SqliteUtil.update(updSql,"data_record.db");
				}
				localDelMap.remove(key);
			}else{
				// recordMap is not changed inside the loop, so a pair listed twice by the server
				// and absent locally is inserted once per listing.
				String bookId1Sql = "INSERT INTO book_record (t_uid,book_id,level_id,expire_time) VALUES ('"+ escapeSql(this.getT_uid())+"',"+bookId+","+levelId+",'"+ escapeSql(expireTime) +"' );";
				SqliteUtil.update(bookId1Sql,"data_record.db");
			}
		}
		
		for (Iterator iterator = localDelMap.keySet().iterator();iterator.hasNext();) {
			String bookKey = (String)iterator.next();
			// Splits the key back into its book and level ids, e.g. "1-17" gives book 1 and level
			// 17.
			String[] bookKeyArr = bookKey.split("-");
			  String sql = "DELETE  from book_record where t_uid = '" +escapeSql(this.getT_uid())+"' and  book_id  = " + bookKeyArr[0] +" and  level_id  = " + bookKeyArr[1];
			  SqliteUtil.update(sql,"data_record.db");
		}
		
	}
	/**
	 * 	获取本地的权限等级表记录
	 * */
	public List<BookRecord> getLocalBookRecordList() {
		
		String selSql = "SELECT * FROM book_record where  t_uid = '"+escapeSql(this.getT_uid())+"'";
		List<BookRecord> recordlist = SqliteUtil.getList(BookRecord.class, selSql, "data_record.db");
		return recordlist;
	}
	
	/**
	 * 将本地BookRecord表数据格式化为Map
	 * */
	public Map<String,String> getLocalRecordMap(List<BookRecord> recordlist) {
		Map<String,String> recordMap = new HashMap<String,String>();
		// A null or empty list gives an empty map, which makes every server entry an insert.
		if(!CollectionUtils.isEmpty(recordlist)){
			for (BookRecord bookRecord : recordlist) {
				int bookId = bookRecord.getBook_id();
				int levelId = bookRecord.getLevel_id();
				String key = bookId +"-"+levelId;
				// With duplicate rows for one pair, the first row's expiry is the one kept.
				if(!recordMap.containsKey(key)){
					recordMap.put(key,bookRecord.getExpire_time());
				}
			}
			return recordMap;
		}else{
			return recordMap;
		}
	}

	// SQL字符串字面量中的单引号转义
	private static String escapeSql(String value) {
		// Doubles each single quote, e.g. O'Neil becomes O''Neil; null stays null and is
		// concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
}
