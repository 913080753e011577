/*
 * Holds one row of the local book table (book, level, lesson, part, status) and turns it into JSON
 * for book, level and lesson listings. updateBookData replaces the whole book table in
 * user_store.db with a server-supplied array and returns one entry per distinct book id. The
 * getOld* methods remap a book and level pair into a second numbering, which toLessonJsonStr and
 * the service use to build lesson archive keys; for example book 1 level 18 becomes "1-2".
 * toLevelJsonStr needs a level-to-expiry map built by the caller.
 */
package com.sydara.pojo;

import com.sydara.utils.DateUtil;
import com.sydara.utils.SqliteUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Book {
	   private String book_name;
	   private int book_id;
	   private int level_id;
	   private int lesson_id;
	   private int part_id;
	   private int status;
	   
	   
	   
	   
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
	public int getLesson_id() {
		return lesson_id;
	}
	public void setLesson_id(int lesson_id) {
		this.lesson_id = lesson_id;
	}
	public int getPart_id() {
		return part_id;
	}
	public void setPart_id(int part_id) {
		this.part_id = part_id;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getBook_name() {
		return book_name;
	}
	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}
	public Book() {
	}
	public Book(String book_name, int book_id,int level_id,int lesson_id,int part_id,int sort,int status) {
		this.book_name = book_name;
		this.book_id = book_id;
		
		this.level_id = level_id;
		this.lesson_id = lesson_id;
		this.part_id = part_id;
		
		this.status = status;
	}
	
	public JSONObject toBookJsonObject() {
		JSONObject result = new JSONObject();
		result.put("bookId", this.getBook_id());
		result.put("bookName", this.getBook_name());
		return result;
		
	}
	/**
	 * levelStatus becomes 1 only when recordMap holds this level and
	 * DateUtil.expireDay(expireTime)+1 is positive, that is when expireDay returns 0 or more; a
	 * result of -1 gives 0 and leaves the level locked.
	 */
	public JSONObject toLevelJsonStr(Map<Integer,String> recordMap) {
		JSONObject result = new JSONObject();
		int levelStatus = 0;
		if(recordMap.containsKey(this.getLevel_id())) {
			String expireTime = recordMap.get(this.getLevel_id());
			long day = DateUtil.expireDay(expireTime);
			day++;
			if(day>0) {
				levelStatus  =1;
			}
			
		}
		result.put("bookId", this.getBook_id());
		result.put("levelName", this.getBook_name());
		result.put("levelId", this.getLevel_id());
		result.put("PartId", this.getPart_id());
		result.put("levelStatus", levelStatus);
		return result;
		
	}
	
	/**
	 * The key is the remapped book-level prefix, a dash and the lesson archive name. For example
	 * book 2, level 3, lesson 4, part 1 gives "3-3-4-1.zip". lessonStatus is 1 only when
	 * localLevel contains that exact key.
	 */
	public JSONObject toLessonJsonStr(Map<String,Long> localLevel) {
		String bl = this.getOldBookIdAndLevelId(this.getBook_id(), this.getLevel_id());
		String key = bl+"-"+getResLessonKey(new int[] {this.getLesson_id(),this.getPart_id()});
		JSONObject result = new JSONObject();
		int lessonStatus = 0;
		if(localLevel.containsKey(key)) {
			lessonStatus =1;
		}
		result.put("bookId", this.getBook_id());
		result.put("lessonName", this.getBook_name());
		result.put("lessonId", this.getLesson_id());
		result.put("levelId", this.getLevel_id());
		result.put("partId", this.getPart_id());
		result.put("lessonStatus", lessonStatus);
		return result;
		
	}
	
	@Override
	public String toString() {
		return "Book [name=" + book_name + ", book_id=" + book_id + ", level_id=" + level_id + ", lesson_id=" + lesson_id
				+ ", part_id=" + part_id + ", status=" + status + "]";
	}
	
	/**
	 * Each element is prefixed with a dash, then the first dash is cut off and ".zip" appended, so
	 * {4,1} gives "4-1.zip". An empty array leaves key empty, and substring(1) then throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getResLessonKey(int[] arr) {
		String key=new String();
		for(int ele:arr) {
			key +="-"+ele;
		}
		return key.substring(1)+".zip";
		
	}


	
	public JSONArray updateBookData(JSONArray bookArr) {

		JSONArray resultBookArr = new JSONArray();
		JSONObject  resultBookObj = null;
		Set<Integer> resultSet = new HashSet<>();
		
		// The table is cleared before any insert, so an empty bookArr leaves the table empty.
		String deleteSql = "delete from book";
		SqliteUtil.update(deleteSql, "user_store.db");
		String insertSql = "insert into book(book_id,book_name,level_id,lesson_id,part_id,status) values";
		int i = 0;
		String tempInsertSql = insertSql;
		for(Object object:bookArr) {
			JSONObject bookObj = JSONObject.fromObject(object);
			int bookId = bookObj.getInt("bookId");
			int levelId = bookObj.getInt("levelId");
			int lessonId = bookObj.getInt("lessonId");
			int partId = bookObj.getInt("partId");
			String bookName = bookObj.getString("bookName");	
			int status = bookObj.getInt("status");
			// resultSet keeps only the first row of each bookId in the returned array, while every
			// row is still inserted.
			if(!resultSet.contains(bookId)) {
				resultSet.add(bookId);
				 resultBookObj = new JSONObject();
				 resultBookObj.put("bookId", bookId);
				 resultBookObj.put("bookName", bookName);
				 resultBookArr.add(resultBookObj);
			}
			i++;
			// single quotes are doubled so the name stays inside its SQL string literal
			tempInsertSql+="("+bookId+",'"+bookName.replace("'", "''")+"',"+levelId+","+lessonId+","+partId+","+status+"),";
			// A batch is sent once i passes 50, so each full statement carries 51 rows; the
			// trailing comma is swapped for a semicolon before sending.
			if(i>50) {
				tempInsertSql = tempInsertSql.substring(0,tempInsertSql.length()-1)+";";
				SqliteUtil.update(tempInsertSql, "user_store.db");
				tempInsertSql = insertSql;
				i=0;
			}	
		}
		// Sends the rows left over after the last full batch; when i is 0 nothing is pending and
		// no statement is sent.
		if(i>0) {
			tempInsertSql = tempInsertSql.substring(0,tempInsertSql.length()-1)+";";
			SqliteUtil.update(tempInsertSql, "user_store.db");
		}
		
		return resultBookArr;
		
	}
	/**
	 * Branches are tested in order. Book 1 levels below 17 and above 20 both map to "2-level",
	 * levels 17 to 20 map to "1-(level-16)" (20 gives "1-4"), and book 2 maps to "3-level". Any
	 * other book keeps "bookId-levelId".
	 */
	public String getOldBookIdAndLevelId(int bookId,int levelId) {
		// 1:starter, 2:talk ,3:phonics教材使用
		
		String bl = "";
		if(bookId==2) {
			//phonics
			bl="3-"+levelId;
		}else if(bookId==1&&levelId<17) {
			//talk
			bl="2-"+levelId;
		}else if(bookId==1&&(levelId>=17&&levelId<=20)) {
			//starter
			bl="1-"+(levelId-16);
		}else if(bookId==4) {
			//super-english
			bl="4-"+levelId;
		}else if(bookId==1&&levelId>20) {
			//新 talk
			bl = "2-"+levelId;
		}else {
			bl = bookId+"-"+levelId;
		}
		return bl;
		
		
	}
	
	/**
	 * Returns the book half of the mapping in getOldBookIdAndLevelId; the two must stay consistent
	 * with each other and with getOldLevelId and getOldBookIdAndLevelIdMap.
	 */
	public int getOldBookId(int bookId,int levelId) {
		if(bookId==2) {
			//phonics
			return 3;
		}else if(bookId==4) {
			return bookId;
		}else if(bookId==1&&(levelId<17)) {
			//talk
			return 2;
		}else if(bookId==1&&(levelId>=17&&levelId<=20)) {
			//starter
			return 1;
		}else if(bookId==1&&levelId>20) {
			//新 talk
			return 2;
		}else {
			return bookId;
		}
	}
	
	/**
	 * Returns the level half of the same mapping. Only book 1 levels 17 to 20 change, shifted down
	 * by 16, so 17 becomes 1.
	 */
	public int getOldLevelId(int bookId,int levelId) {
		if(bookId==2||bookId ==4) {
			return levelId;
		}else if(bookId==1&&(levelId<17)) {
			//talk
			return levelId;
		}else if(bookId==1&&(levelId>=17&&levelId<=20)) {
			//starter
			return levelId-16;
		}else if(bookId==1&&levelId>20) {
			//新 talk映射成旧talk
			return levelId;
		}else {
			return levelId;
		}
	}
    /**
     * A static variant of the same mapping that takes strings; Integer.parseInt throws
     * NumberFormatException for non-numeric input. The map holds the keys "bookId" and "levelId".
     */
    public static Map<String,Integer> getOldBookIdAndLevelIdMap(String bookIdStr,String levelIdStr){
    	Map<String,Integer> map = new HashMap<>();
    	int bookId = Integer.parseInt(bookIdStr);
    	int levelId = Integer.parseInt(levelIdStr);
    	int oldBookId = 0;
    	int oldLevelId = 0;
    	if(bookId==2) {
			//phonics
			oldBookId = 3;
			oldLevelId = levelId;
		}else if(bookId==1&&levelId<17) {
			//talk
			oldBookId = 2;
			oldLevelId = levelId;
		
		}else if(bookId==1&&(levelId>=17&&levelId<=20)) {
			//starter
			oldBookId = 1;
			oldLevelId = levelId-16;
		
		}else if(bookId==4){
			oldBookId = bookId;
			oldLevelId = levelId;
		}else if(bookId==1&&levelId>20) {
			//新 talk映射成旧talk
			oldBookId = 2;
			oldLevelId = levelId;
		
		}else{
			oldBookId = bookId;
			oldLevelId = levelId;
		}
    	map.put("bookId",oldBookId);
    	map.put("levelId",oldLevelId);
    	return map;
    }
    
    /**
     * Maps a level id to its display label for this book. Any id not listed returns an empty
     * string, and unlockLevel puts that empty label into its message.
     */
    public static String getSuperEnglishNewLevelName(int levelId) {
    	if(levelId==21) {
    		return "K1A";
    	}else if(levelId==22) {
    		return "K1B";
    	}else if(levelId==17) {
    		return "K2A";
    	}else if(levelId==18) {
    		return "K2B";
    	}else if(levelId==19) {
    		return "K3A";
    	}else if(levelId==20) {
    		return "K3B";
    	}else if(levelId==20) {
    		return "K3B";
    	}else if(levelId==1) {
    		return "G1A";
    	}else if(levelId==2) {
    		return "G1B";
    	}else if(levelId==3) {
    		return "G2A";
    	}else if(levelId==4) {
    		return "G2B";
    	}else {
    		return "";
    	}
    }

	
	
}
