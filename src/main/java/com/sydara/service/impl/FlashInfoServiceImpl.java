/*
 * Looks up one named flash data entry in an encrypted-name SQLite file under the resource folder
 * and returns its content as dataInfo. Unit data arrays are read from a level-wide file found
 * through old book and level ids. Other data comes from a per-lesson-part folder, which is
 * unzipped first if it is absent and then recorded in Settings.DEL_FILE_LIST. If the database file
 * is not found, dataInfo is empty.
 */
package com.sydara.service.impl;

import com.sydara.pojo.Book;
import com.sydara.pojo.LocalSqliteDTO;
import com.sydara.service.IFlashInfoService;
import com.sydara.utils.CompressUtil;
import com.sydara.utils.DesUtils;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.sf.json.JSONObject;

public class FlashInfoServiceImpl implements IFlashInfoService {
	
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public JSONObject getFlashData(String bookId, String levelId, String lessonId, String partId, String dataName) {
		String dataInfo = "";
		JSONObject json = new JSONObject();
		String dbPath = "";
		
		// bookId and levelId must be decimal integers; anything else makes Integer.parseInt throw
		// NumberFormatException before any lookup.
		int bookIdInt = Integer.parseInt(bookId);
		int levelIdInt = Integer.parseInt(levelId);
		String fileName = dataName;
		
		// For unit data, both the query key and the folder use old ids, so the row looked up is
		// getUnitDataArr_ followed by the old level id, not the dataName passed in.
		if (dataName.contains("getUnitDataArr_")) { // 根据 book 和 level 获取 data 数据(这部分使用旧的 book 和 levelId)
			Book b = new Book();
			fileName = new StringBuilder("getUnitDataArr_")
					.append(b.getOldLevelId(bookIdInt, levelIdInt))
					.toString();
			dbPath = new StringBuilder(String.valueOf(b.getOldBookId(bookIdInt, levelIdInt)))
					.append("/frameData/")
					.append(DesUtils.getStrEncryptName(Settings.SQLITE_DATA_FLASH_LEVEL_NAME))
					.toString();
		} else {
			Book b = new Book() ;
			String bl = b.getOldBookIdAndLevelId ( bookIdInt, levelIdInt ) ;
			// With lessonId 3 and partId 2 the folder name is the old book-level key followed by
			// -3-2.
			String bllp = new StringBuilder ( bl ).append ( "-" ).append ( lessonId ).append ( "-" ).append ( partId ).toString () ;
			try {
				String delPath = Settings.PROJECT_PATH + "/" + Settings.RES_PATH + "/" + bllp ;
				// Unzips only when the folder is missing; a ZipException is printed and skipped,
				// and fileIsExist then decides whether anything is read.
				if ( !new File ( delPath ).exists () ) CompressUtil.unzip ( delPath + ".zip", Settings.ZIP_PASSWORD ) ;
				// The path is added even when the folder already existed, so repeated calls add it
				// again.
				Settings.DEL_FILE_LIST.add ( delPath ) ;
			} catch ( ZipException e ) { e.printStackTrace () ; }
			dbPath = new StringBuilder( bllp )
					.append("/")
					.append(DesUtils.getStrEncryptName(Settings.SQLITE_DATA_FLASH_NAME))
					.toString();
		}
		
		if (fileIsExist(dbPath)) {
			// 找到相对应数据
			String selSql = new StringBuilder("SELECT * FROM flash_data WHERE data_name = '")
					.append(sqlLiteral(fileName))
					.append("'")
					.toString();
			// Only the first returned row's data_content is used.
			List<LocalSqliteDTO> dataList = SqliteUtil.getFlashDataList(LocalSqliteDTO.class, selSql, dbPath);
			dataInfo = dataList.get(0).getData_content();
		}
		
		json.put("dataInfo", dataInfo);
		
		return json;
	}
	
	
	/**
	 * Resolves fileName against Settings.PROJECT_PATH and Settings.RES_PATH and reports whether
	 * that path exists; this is the same base that getFlashData unzips into.
	 */
	public boolean fileIsExist(String fileName) {
		String path = new StringBuilder(Settings.PROJECT_PATH) // 程序目录
				.append("/")
				.append(Settings.RES_PATH) // 资源-res
				.append("/")
				.append(fileName)
				.toString();
		if (new File(path).exists()) return true;
		return false;
	}
}
