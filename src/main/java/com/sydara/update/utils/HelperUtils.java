/*
 * Parses a reply into JSON only when its text holds both "code" and "error" keys; otherwise
 * returns null.
 */
package com.sydara.update.utils;

import net.sf.json.JSONObject;

public class HelperUtils {
	public static JSONObject resToJsonObj(String result) {
		if (result.contains("\"code\":") && result.contains("\"error\":")) {
			JSONObject returnJson = JSONObject.fromObject(result);
			return returnJson;
		} else {
			return null;
		}
	}


}
