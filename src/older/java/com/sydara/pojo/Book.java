/*
 * Maps one row of the book table in user_store.db, which carries book, level, lesson and part ids
 * with a name and status, and turns rows into JSON for the client. updateBookData replaces the
 * whole table from a server array in batches and returns one entry per book; toLevelJsonStr marks
 * a level unlocked from an expiry map; toLessonJsonStr marks a lesson downloaded when its zip key
 * is in a given map. Those keys use older book and level ids, which getOldBookIdAndLevelId and its
 * sibling methods derive from the current ids with the same ranges.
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

/**
 * 教材实体类
 *
 */
public class Book {
	/**
	 * The one name column, read as book, level or lesson name depending on which JSON method uses
	 * it.
	 */
	private String book_name;
	/** 教材ID */
	private int book_id;
	/** 教材级别ID */
	private int level_id;
	/** 课程ID */
	private int lesson_id;
	/** 课程部分ID */
	private int part_id;
	/** 本地状态 */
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

	public Book(String book_name, int book_id, int level_id, int lesson_id, int part_id, int sort, int status) {
		this.book_name = book_name;
		this.book_id = book_id;
		this.level_id = level_id;
		this.lesson_id = lesson_id;
		this.part_id = part_id;
		this.status = status;
	}
	
	/**
	 * 格式化本地book表对象为JSONObject
	 * */
	public JSONObject toBookJsonObject() {
		JSONObject bookOBJ = new JSONObject();
		bookOBJ.put("bookId", this.getBook_id());
		bookOBJ.put("bookName", this.getBook_name());
		return bookOBJ;
	}

    /**
     * 格式化本地book表对象为JSONObject
     * */
    public JSONObject toLevelJsonStr(Map<Integer,String> recordMap) {
        JSONObject levelOBJ = new JSONObject();

        int levelStatus = 0;//表示未解锁
        // recordMap is keyed by level id alone; the level is unlocked when DateUtil.expireDay of
        // its expiry plus one is above zero, i.e. expireDay is 0 or more, and stays locked when
        // the level is absent.
        if(recordMap.containsKey(this.getLevel_id())){
            String expireTime = recordMap.get(this.getLevel_id());
            long day = DateUtil.expireDay(expireTime)+1;
            if(day>0){
                levelStatus = 1;
            }
        }
        levelOBJ.put("bookId", this.getBook_id());
        levelOBJ.put("levelName", this.getBook_name());
        levelOBJ.put("levelId", this.getLevel_id());
        levelOBJ.put("PartId", this.getPart_id());
        levelOBJ.put("levelStatus", levelStatus);
        return levelOBJ;
    }

    /**
     * 格式化本地的book表对象为JSONObject
     * */
    public JSONObject toLessonJsonStr(Map<String,Long> localLevel){

        String oldBookLevel = getOldBookIdAndLevelId(this.getBook_id(),this.getLevel_id());
        // Example: book 1, level 18, lesson 3, part 2 maps to old ids "1-2" and zip "3-2.zip",
        // giving key "1-2-3-2.zip"; a book with no old mapping gives an empty prefix such as
        // "-3-2.zip".
        String key = oldBookLevel + "-" + getResLessonKey( new int[]{this.getLesson_id(),this.getPart_id()});
        JSONObject lessonOBJ = new JSONObject();

        //0 未下载 1已下载
        int lessonStatus = 0;
        if(localLevel.containsKey(key)){
            lessonStatus = 1;
        }
        lessonOBJ.put("bookId", this.getBook_id());
        lessonOBJ.put("lessonName", this.getBook_name());
        lessonOBJ.put("lessonId", this.getLesson_id());
        lessonOBJ.put("levelId", this.getLevel_id());
        lessonOBJ.put("partId", this.getPart_id());
        lessonOBJ.put("lessonStatus", lessonStatus);
        return lessonOBJ;

    }

    @Override
	public String toString() {
		return "Book [name=" + book_name + ", book_id=" + book_id + ", level_id=" + level_id + ", lesson_id=" + lesson_id + ", part_id=" + part_id + ", status=" + status	+ "]";
	}

    public String getResLessonKey (int[] arr) {
        String  key = new String();
        for(int i:arr){
            key += "-" + i;
        }
        // Joins the numbers with "-" and drops the leading dash, so {3,2} becomes "3-2.zip"; the
        // array must be non-empty, since substring(1) on an empty string throws.
        return key.substring(1) + ".zip";
    }


    /**
     * 清空本地book表并分批写入新数据,返回按bookId去重后的教材列表
     * */
    public JSONArray updateBookData(JSONArray bookArr){

        JSONArray resultBookArr = new JSONArray();
        JSONObject resultBookObj = null;
        Set<Integer> resultSet = new HashSet<Integer>();

        // The table is emptied before any insert, so an empty bookArr leaves it empty and returns
        // an empty array.
        String sql = "delete from book";
        SqliteUtil.update(sql,"user_store.db");

        String insertSql = "insert into book(book_id,book_name,level_id,lesson_id,part_id,status) values";
        String tempInsertSql = insertSql;
        int i = 0;
        for (Object obj : bookArr) {
            JSONObject bookObj =  JSONObject.fromObject(obj);
            int bookId = bookObj.getInt("bookId");
            int levelId = bookObj.getInt("levelId");
            int lessonId = bookObj.getInt("lessonId");
            int partId = bookObj.getInt("partId");
            String bookName = bookObj.getString("bookName");
            int status = bookObj.getInt("status");
            //构建返回值数据
            if(!resultSet.contains(bookId)){
                resultSet.add(bookId);
                resultBookObj = new JSONObject();
                resultBookObj.put("bookId",bookId);
                resultBookObj.put("bookName",bookName);
                resultBookArr.add(resultBookObj);
            }

            //对应的数据插入到Sqlite中
            i++;
            // Rows are appended as value tuples with a trailing comma; the book name is the only
            // text column, so only it gets its quotes doubled.
            tempInsertSql += "(" + bookId + ",'"  + bookName.replace("'", "''") +"',"+ levelId +","+lessonId+","+partId+","+status+"),";
            // A batch is sent once 51 rows have been added, its trailing comma swapped for a
            // semicolon; e.g. 120 rows go out as 51, 51 and a final 18.
            if(i>50){
                tempInsertSql = tempInsertSql.substring(0,tempInsertSql.length()-1) + ";";
                SqliteUtil.update(tempInsertSql,"user_store.db");
                tempInsertSql = insertSql;
                i = 0;
            }
        }
        // Sends the rows left over after the last full batch.
        if(i>0){
            tempInsertSql = tempInsertSql.substring(0,tempInsertSql.length()-1) + ";";
            SqliteUtil.update(tempInsertSql,"user_store.db");
        }
        return resultBookArr;
    }


    /**
     * 获取旧版bookId和levelId的映射表
     * */
    public String getOldBookIdAndLevelId(int bookId,int levelId){
        String bl = "";

        // Checks run in order: book 2 becomes old book 3, book 4 stays 4, book 1 levels 17 to 20
        // become old book 1 levels 1 to 4, other book 1 levels go to old book 2; e.g. (1,18) gives
        // "1-2", (2,5) gives "3-5", and any other book gives an empty string.
        if(bookId==2){
            //旧数据:book 3
            bl = "3-"+levelId;
        }else if(bookId==1 && levelId<17){
            //旧数据:book 2 level_id ( 1~16 )
            bl = "2-"+levelId;
        }else if(bookId==1 && (levelId>=17 && levelId<=20)){
            //旧数据:book 1 level_id ( 17-20 1~4 对应 1.1~1.4 )
            bl = "1-"+(levelId-16);
        }else if(bookId==4 ){
            //旧数据:book 4
            bl = "4-"+levelId;
        }else if(bookId==1 && levelId>20){
            //旧数据:book 2 level_id (21-..)
            bl = "2-"+levelId;
        }
        return bl;
    }

    /**
     * 获取旧版的bookId
     * */
    public int getOldBookId(int bookId,int levelId){

        if(bookId==2){
            return 3 ;
        }else if(bookId==4){
            return bookId;
        }else if(bookId==1 && levelId<17){
            //旧数据:book 2 level_id ( 1~16 )
            return 2 ;
        }else if(bookId==1 && (levelId>=17 && levelId<=20)){
            //旧数据:book 1 level_id ( 17-20 1~4 对应 1.1~1.4 )
            return 1 ;
        }else if(bookId==1 && levelId>20){
            //旧数据:book 2 level_id ( 21-... )
            return 2 ;
        }
        // Same ranges as getOldBookIdAndLevelId; a book id outside them returns 0.
        return  0;
    }

    /**
     * 获取旧版的levelId
     * */
    public int getOldLevelId(int bookId,int levelId){

        if(bookId==2){
            return levelId ;
        }else if(bookId==4){
            return levelId;
        }else if(bookId==1 && levelId<17){
            //旧数据:book 2 level_id ( 1~16 )
            return levelId ;
        }else if(bookId==1 && (levelId>=17 && levelId<=20)){
            //旧数据:book 1 level_id ( 17-20 1~4 对应 1.1~1.4 )
            return levelId-16 ;
        }else if(bookId==1 && levelId>20){
            //旧数据:book 2 level_id ( 21-... )
            return levelId ;
        }
        // Only levels 17 to 20 of book 1 are shifted down by 16; unmapped books return 0.
        return  0;
    }



    /**
     * 获取旧版bookId和levelId的映射表的Map
     * */
    public static Map<String,Integer> getOldBookIdAndLevelIdMap(String bookId,String levelId){
        Map<String,Integer> map = new HashMap<String,Integer>();
        int oldBookId = 0;
        int oldLevelId = 0;
        // Both strings must be decimal integers, as parseInt throws NumberFormatException
        // otherwise; unmatched books leave bookId and levelId at 0 in the returned map.
        int intBookId = Integer.parseInt(bookId);
        int intLevelId = Integer.parseInt(levelId);
        if(intBookId==2){
            //旧数据:book 3  level_id ( 1~ )
            oldBookId = 3;
            oldLevelId = intLevelId;
        }else if(intBookId==1 && intLevelId<17){
            //旧数据:book 2 level_id ( 1~16 )
            oldBookId = 2;
            oldLevelId = intLevelId;
        }else if(intBookId==1 && (intLevelId>=17 && intLevelId<=20)){
            //旧数据:book 1 level_id ( 17-20 1~4 对应 1.1~1.4 )
            oldBookId = 1;
            oldLevelId = intLevelId-16;
        }else if(intBookId==4 ){
            //旧数据:book 4 level_id ( 1~ )
            oldBookId = intBookId;
            oldLevelId = intLevelId;
        }else if(intBookId==1 && intLevelId>20){
            //旧数据:book 2 level_id (21-..)
            oldBookId = 2;
            oldLevelId = intLevelId;
        }
        map.put("bookId", oldBookId);
        map.put("levelId", oldLevelId);
        return map;
    }




}
