/*
 * Declares one lookup of named flash data for a book, level, lesson and part.
 */
package com.sydara.service;

import net.sf.json.JSONObject;

public interface IFlashInfoService {

    public JSONObject getFlashData(String bookId, String levelId, String lessonId, String partId, String dataName);

}
