package com.sydara.service;

import net.sf.json.JSONObject;

public interface IFlashInfoService {

    public JSONObject getFlashData(String uid, String book_id, String level_id, String lesson_id, String version);

}
