/*
 * JUnit methods, run by hand, that build, fill and inspect two SQLite database files,
 * "user_store.db" and "data_record.db". Each method writes its own SQL string and passes it to
 * SqliteUtil.update for schema and data changes, or to SqliteUtil.getList for reads mapped onto
 * pojo classes. The methods share no state, and each names its database file locally. Order still
 * matters: a table's create method must run before any insert or select on it. insertBookTableTest
 * fills the whole book catalog by calling the level and lesson helpers after its own insert.
 */
package com.sydara.utils;

import com.sydara.pojo.AttendanceRecord;
import com.sydara.pojo.Book;
import com.sydara.pojo.BookRecord;
import com.sydara.pojo.ClassStudent;
import com.sydara.pojo.OnlineTimeRecord;
import com.sydara.pojo.Teacher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CreateTableUtil {

	/**
	 * Creates the teacher, class, class_student and book tables in user_store.db. SQLite rejects
	 * CREATE TABLE for a table that already exists, so this is for a database that lacks these
	 * tables.
	 */
	@Test
	public void createUserStoreTableTest(){
		
		// Despite its name, this variable holds the database file name handed to SqliteUtil, not a
		// table name.
		String user_table = "user_store.db";
		try {
			System.out.println(user_table);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		/**
		 * 老师基本表
		 */
		String teacherSql = "CREATE		  "
				+ "		  TABLE teacher (t_uid  			  "
				+ "varchar(50), t_name   		  "
				+ "varchar(50),  t_sex    		  "
				+ "INT"
				+"   ,  last_select_book   "
				+ "INT,  last_select_level  "
				+ "INT,  last_select_lesson "
				+ "INT)";

		// The runs of spaces and tabs in the concatenated string only separate tokens, so SQLite
		// reads a plain CREATE TABLE teacher with six columns.
		SqliteUtil.update(teacherSql, user_table);
		/**
		 * 班级表
		 */
		String classSql = "CREATE			  TABLE class (t_uid  			  "
				+ "varchar(50), class_id   		  "
				+ "varchar(10),  class_name 		  "
				+ "varchar(50),  last_select_book   "
				+ "INT,  last_select_level  "
				+ "INT,  last_select_lesson "
				+ "INT)";

		// class repeats teacher's three last_select_* columns, so those values can be kept per
		// class row as well as per teacher row.
		SqliteUtil.update(classSql, user_table);
		
		/**
		 * 班级学生表
		 */
		
		String class_studentSql = "CREATE	TABLE class_student (class_id  "
				+ "		varchar(10), s_uid   		  "
				+ "	varchar(50),  s_name   		"
				+ "varchar(10),  s_sex 			"
				+ "INT)";

		// class_student joins to class through class_id, which is declared varchar(10) in both
		// tables.
		SqliteUtil.update(class_studentSql, user_table);
		
		/**
		 * 书籍表
		 */
		String bookSql = "CREATE			TABLE book (book_id  				"
				+ "INT, book_name   		  "
				+ "	varchar(50),  level_id   		"
				+ "INT,  lesson_id   		"
				+ "INT,  part_id   		"
				+ "INT,  status 			"
				+ "INT,  sort INT)";

		// One book table holds three kinds of row, told apart by zero ids: book rows have level_id
		// 0, level rows have lesson_id 0, and lesson rows carry level, lesson and part ids.
		SqliteUtil.update(bookSql, user_table);

		System.out.println("Records created successfully");
	}

	/**
	 * Creates the six tables of data_record.db, under the same rule: each table must not exist
	 * yet.
	 */
	@Test
	public void createDataRecordTableTest(){
		
		String user_table = "data_record.db";
		try {
			System.out.println(user_table);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		/**
		 * 小组排名记录表
		 */
		String group_ranking_recordSql = "CREATE		  "
				+ "		  TABLE group_ranking_record (class_id  			  "
				+ "varchar(50), record_info   		  "
				+ "varchar(1500),  online_time    		  "
				+ "varchar(10),  create_time 			  "
				+ "varchar(50))";

		// SQLite does not enforce varchar lengths, so limits such as 1500 here only document the
		// expected size.
		SqliteUtil.update(group_ranking_recordSql, user_table);

		/**
 * attendance record 
 */

String attendance_recordSql = "CREATE			  TABLE attendance_record (id  			 "
	 + "	  varchar(50), class_id   		  "
		+ "varchar(10),  record_info   	  "
		+ "varchar(1000),  create_time 		  "
		+ "varchar(50))";

SqliteUtil.update(attendance_recordSql, user_table);
		
		
				/**
				 * 在线时长记录表
				 */
				String online_time_recordSql = "CREATE	TABLE online_time_record (t_uid   "
						+ "		  	varchar(50),  start_time   	varchar(50),  end_time   		varchar(50),  book_id   		INT,  level_id   		INT,  lesson_id   		INT,  game_id   		INT,  online_time   	varchar(10),  menu_id   		INT,  click_num   		INT,  type 		"
						+ "	INT)";

				// online_time_record is written as one long string; its eleven columns are still
				// separated only by whitespace and commas.
				SqliteUtil.update(online_time_recordSql, user_table);
				
				/**
				 * 书籍阅读权限
				 */
				String book_record_sql = "CREATE			  "
						+ "TABLE book_record (t_uid  			  "
						+ "varchar(50), book_id   		  "
						+ "INT,  level_id   	  	  "
						+ "INT,  expire_time 		  "
						+ "varchar(50))";
				// Same book_record schema as in createUserTable, so only one of the two can
				// succeed on a given database.
				SqliteUtil.update(book_record_sql, user_table);
				
				String client_version_sql = "CREATE			  "
						+ "TABLE client_version (local_version  		  "
						+ "varchar(20))";
				
				// client_version holds only a version string; updateLocalVersion rewrites it in
				// place.
				SqliteUtil.update(client_version_sql, user_table);
				
				String client_version_temp_sql = "CREATE			  TABLE client_version_temp (dir_path  		  "
						+ "varchar(200))";
					
					SqliteUtil.update(client_version_temp_sql, user_table);
		System.out.println("Records created successfully");
	}
	
	/**
	 * Creates only book_record in data_record.db. After dorpTbale has dropped the table, this can
	 * rebuild it without recreating the others.
	 */
	@Test
	public void createUserTable(){
		
		String user_table = "data_record.db";
		try {
			System.out.println(user_table);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String sql = "CREATE			  "
				+ "TABLE book_record (t_uid  			  "
				+ "varchar(50), book_id   		  "
				+ "INT,  level_id   	  	  "
				+ "INT,  expire_time 		  "
				+ "varchar(50))";

		SqliteUtil.update(sql, user_table);
		System.out.println("Records created successfully");
	}
	
	/**
	 * Creates only client_version_temp, using the same statement as createDataRecordTableTest.
	 */
	@Test
	public void createClientVersionTable(){
		
		String user_table = "data_record.db";
		
		String client_version_temp_sql = "CREATE			  TABLE client_version_temp (dir_path  		  "
				+ "varchar(200))";
			
			SqliteUtil.update(client_version_temp_sql, user_table);
		System.out.println("Records created successfully");
	}
	
	/**
	 * Drops book_record from data_record.db. Run createUserTable afterwards to recreate it empty.
	 */
	@Test
	public void dorpTbale(){

		String user_table = "data_record.db";
		
		String bookId1Sql = "DROP TABLE book_record";

		SqliteUtil.update(bookId1Sql, user_table);
	
		System.out.println("Records created successfully");
	

}
	@Test
	public void insertBookTableTest(){
		
		String user_table = "user_store.db";
		try {
			System.out.println(user_table);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The column list puts sort before status, while the helpers put status first. Both values
		// here are 0, so the order has no effect.
		String bookId1Sql = "INSERT INTO book (book_id,book_name,level_id,lesson_id,part_id,sort,status) VALUES (1, 'sydara_Talk', 0,0,0,0,0),(2, 'sydara_Phonics', 0,0,0,0,0);";

		SqliteUtil.update(bookId1Sql, user_table);
	
		System.out.println("Records created successfully");
		
		insertBookTableLevelTest();
		insertBookTableLessonTest();
}


/**
 * Builds a single multi-row INSERT of level rows, each with lesson_id 0, part_id 0 and status 0.
 */
public void insertBookTableLevelTest(){
	
	String user_table = "user_store.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	String bookIdSql = "INSERT INTO book (book_id,book_name,level_id,lesson_id,part_id,status,sort) VALUES";

	
	int [] bookArr = {1,2};
	
	// levelArr[i] is the number of levels for bookArr[i]: book 1 gets 20 and book 2 gets 6, so 26
	// rows in all.
	int [] levelArr = {20,6};
	for (int i = 0; i < bookArr.length; i++) {
		int bookId = bookArr[i];
		
		
		int levelNum = levelArr[i];
		
		for (int j = 0; j < levelNum; j++) {
			
			
			int levelId = j + 1;
			
			String levelName = "level_"+ levelId;
			
			// By default sort equals levelId.
			int sort = j + 1;
			
			// For book 1, levels 1–16 get sort 5–20 and levels 17–20 get sort 1–4. For example,
			// level 3 becomes 7 and level 17 becomes 1, so levels 17–20 sort first.
			if(bookId == 1){
				sort =j + 5;
				if(levelId > 16){
					sort = levelId - 16;
				}
			}
			
			// Each tuple follows the column order and ends in a comma. For example, book 2 with
			// j=0 appends (2,'level_1',1,0,0,0,1),.
			bookIdSql += "(" + bookId + ",'"+levelName+"',"+levelId + ",0,0,0," + sort +"),";
			
		}
		
	}
	
	// Replaces the trailing comma with a semicolon. This assumes at least one tuple was appended;
	// otherwise it would cut the last letter of VALUES.
	bookIdSql = bookIdSql.substring(0, bookIdSql.length() - 1) +";";

	SqliteUtil.update(bookIdSql, user_table);

	System.out.println("Records created successfully");
}


/**
 * Builds a single multi-row INSERT with one row per lesson part of every level of both books.
 */
public void insertBookTableLessonTest(){
	
	String user_table = "user_store.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	
	
	String bookIdSql = "INSERT INTO book (book_id,book_name,level_id,lesson_id,part_id,status,sort) VALUES";

	
	int [] bookArr = {1,2};
	
	// lessonlArr[i][j] is the lesson count for level j+1 of book i. Book 1 has 20 levels of 12
	// lessons; book 2 has two levels of 12 lessons and four of 10.
	int [][] lessonlArr = {{12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12,12},{12,12,10,10,10,10}};
	// partArr is indexed by lesson, not level: partArr[i][k] is the part count for lesson k+1.
	// Every book 1 lesson has one part; book 2 lessons 1–8 have two and lessons 9–12 have one.
	// Since k stays below 12, the index stays in range.
	int [][] partArr = {{1,1,1,1,1,1,1,1,1,1,1,1},{2,2,2,2,2,2,2,2,1,1,1,1}};
	for (int i = 0; i < bookArr.length; i++) {
		int bookId = bookArr[i];
		
		
		int [] levelNum = lessonlArr[i];
		int [] partNum = partArr[i];
		for (int j = 0; j < levelNum.length; j++) {
			
			
			int lessonNum = levelNum[j];
			
			int levelId = j + 1;
			for (int k = 0; k < lessonNum; k++) {
				
				int part = partNum[k];
				int lessonId  = k + 1;
				// Level 17 forces two parts per lesson. Only book 1 reaches level 17, so its level
				// 17 gets 12×2=24 rows instead of 12.
				if(levelId == 17){
					part = 2;
				}
				
				for (int z = 0; z < part; z++) {
					
					int partId = z + 1;
					
					String lessonName = "lesson_"+lessonId+"_"+partId;
					
					// The sort column receives levelId, and status is 0. For example, book 2,
					// level 1, lesson 3, part 2 appends (2,'lesson_3_2',1,3,2,0,1),. In total book
					// 1 yields 252 rows and book 2 yields 112.
					bookIdSql += "(" + bookId + ",'"+lessonName+"',"+levelId+","+lessonId + ","  + partId+",0,"+levelId+"),";
				}
				
			}
			
		}
		
	}
	// Same trailing-comma swap as in the level helper.
	bookIdSql = bookIdSql.substring(0, bookIdSql.length() - 1) +";";

	SqliteUtil.update(bookIdSql, user_table);

	System.out.println("Records created successfully");
}

/**
 * Reads every book row, maps it to Book through getList, and prints it.
 */
@Test
public void selectBookTest(){
	String user_table = "user_store.db";
	String selSql = "SELECT * FROM book  ";

	List<Book> list = SqliteUtil.getList(Book.class, selSql, user_table);
	
	for (Book book : list) {
		System.out.println(book.toString());
	}
	
	
}

/**
 * Deletes the book_record rows for t_uid 'test1', which is one of the two rows added by
 * inserBookRecordTableTest.
 */
@Test
public void delBookRecordTest(){
	String user_table = "data_record.db";
	String selSql = "delete FROM book_record where  t_uid = 'test1' ";

	SqliteUtil.update(selSql, user_table);
	
	
}


/**
 * SQLite table names ignore case, so BOOK is the book table. Only book 1 has a level 19, so this
 * resets the status of that level row and all of its lesson rows.
 */
@Test
public void updateBookTest(){
	String user_table = "user_store.db";
	String sql = "UPDATE BOOK SET status = 0 WHERE  level_id = 19";

	SqliteUtil.update(sql, user_table);
	
	
}



/**
 * Adds two book_record rows for test1 and test2. expire_time is text in yyyy-MM-dd HH:mm:ss form,
 * which sorts chronologically as a string.
 */
@Test
public void inserBookRecordTableTest(){
	
	String user_table = "data_record.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	String bookId1Sql = "INSERT INTO book_record (t_uid,book_id,level_id,expire_time) VALUES ('test1', 1, 1,'2018-12-20 16:01:18'),('test2', 1, 2,'2019-11-28 16:01:18');";

	SqliteUtil.update(bookId1Sql, user_table);
	
	System.out.println("Records created successfully");
}

@Test
public void selectBookRecordTest(){
	String user_table = "data_record.db";
	String selSql = "SELECT * FROM book_record ";

	List<BookRecord> list = SqliteUtil.getList(BookRecord.class, selSql, user_table);
	for (BookRecord br : list) {
		
		System.out.println(br.toString());
	}
}



/**
 * Despite the method name, this queries class_student, filtered by one class_id.
 */
@Test
public void selectClassTest(){
	
	String user_table = "user_store.db";
	String selSql = "SELECT * FROM class_student where class_id ='942187'";

	List<ClassStudent> list = SqliteUtil.getList(ClassStudent.class, selSql, user_table);
	for (ClassStudent clazz : list) {
		
		System.out.println(clazz.toString());
	}
	
	
}


/**
 * Inserts two class rows that share t_uid 'test1' and class_id '2'; delClassTableTest removes
 * both.
 */
@Test
public void inserClassTableTest(){
	
	String user_table = "user_store.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	String insertClassSql = "INSERT INTO class (t_uid,class_id,class_name,last_select_book,last_select_level,last_select_lesson) VALUES ('test1', '2', '1',0,0,0),('test1', '2', '2',0,0,0);";

	SqliteUtil.update(insertClassSql, user_table);

	System.out.println("Records created successfully");
}

@Test
public void delClassTableTest(){
	
	String user_table = "user_store.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	String insertClassSql = "DELETE  from class where  t_uid = 'test1'";

	SqliteUtil.update(insertClassSql, user_table);

	System.out.println("Records created successfully");
}

/**
 * lesson_id = 0 with level_id > 0 picks book 1's level rows under the catalog layout; status = 0
 * then keeps only those left at status 0.
 */
@Test
public void selectlevelTest(){
	
	String user_table = "user_store.db";
	String selSql = "SELECT * FROM book where  book_id = 1 and lesson_id = 0 and  status = 0  and level_id > 0 ";

	List<Book> list = SqliteUtil.getList(Book.class, selSql, user_table);
	for (Book br : list) {
		
		System.out.println(br.toString());
	}
	
	
}

@Test
public void selectTeacherTest(){
	
	String user_table = "user_store.db";
	String selSql = "SELECT * FROM teacher ";

	List<Teacher> list = SqliteUtil.getList(Teacher.class, selSql, user_table);
	for (Teacher t : list) {
		
		System.out.println(t.toString());
	}
	
	
}

/**
 * INSERT INTO Teacher reaches the teacher table because SQLite ignores case in table names.
 */
@Test
public void inserTeacherTableTest(){
	
	String user_table = "user_store.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	String sql = "INSERT INTO Teacher (t_uid,t_name,t_sex,last_select_book,last_select_level,last_select_lesson) VALUES ('test1', '2', '1',0,0,0),('test2', '2', '2',0,0,0);";

	SqliteUtil.update(sql, user_table);

	System.out.println("Records created successfully");
}

/**
 * Deletes the teacher row whose t_uid matches the literal in the IN list.
 */
@Test
public void delTeacherTableTest(){
	
	String user_table = "user_store.db";
	try {
		System.out.println(user_table);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	String sql = "DELETE  FROM teacher where   t_uid in ( '2ccd64b59c2a40c59372240282549bbf')";

	SqliteUtil.update(sql, user_table);

	System.out.println("Records created successfully");
}


@Test
public void insAttendanceRecordTableTest(){
	  // Formats the current local time in the same yyyy-MM-dd HH:mm:ss text form used by the other
	  // time columns.
	  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
	   
	String sql = "INSERT INTO attendance_record (id,class_id,record_info,create_time) VALUES ('1', '1', '1','"+df.format(new Date())+"')";
	
	SqliteUtil.update(sql, "data_record.db");
	
	
	System.out.println("Records created successfully");
}


/**
 * Prints every attendance_record row after mapping it to AttendanceRecord.
 */
@Test
public void selAttendanceRecordTableTest(){
	   
	String sql = "SELECT * FROM attendance_record";
	
	List<AttendanceRecord> list = SqliteUtil.getList(AttendanceRecord.class, sql, "data_record.db");
	
	for (AttendanceRecord attendanceRecord : list) {
		
		System.out.println(attendanceRecord.toString());
	}
	
	System.out.println("Records created successfully");
}


public void sel_online_time_record(){
	
	 String sql = "select * from online_time_record";
	
	 List<OnlineTimeRecord> list = SqliteUtil.getList(OnlineTimeRecord.class, sql, "data_record.db");
	 
	 for (OnlineTimeRecord onlineTimeRecord : list) {
		 
	
		 System.out.println(onlineTimeRecord.toString());
	}
	 
}
/**
 * Stores one directory path in client_version_temp, quoted straight into the SQL text.
 */
@Test
public void insertTemp(){
	String user_table = "data_record.db";
	
	String path = "C:/Users/Administrator/Desktop/new_talk_client/res/2.1.1";
	
String sql = "insert into client_version_temp(dir_path) values('"+path+"')";
	
	SqliteUtil.update(sql, user_table);
}

/**
 * With no WHERE clause, every row of client_version gets this local_version.
 */
@Test
public void updateLocalVersion(){
	String user_table = "data_record.db";
	
	
String sql = "update client_version set local_version = '2.0.6'";
	
	SqliteUtil.update(sql, user_table);
}

}
