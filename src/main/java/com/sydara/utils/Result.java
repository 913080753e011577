package com.sydara.utils;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 *  Result 返回客户端统一处理
 *
 */
public class Result extends HashMap<String, Object>{

	/**
	 * status
	 */
	public static final String codeName = "status";

	/**
	 * msg
	 */
	public static final String msgName = "msg";

	/**
	 * 英文
	 */
	public static final String enMsgName = "englishMsg";

	private static final long serialVersionUID = 5331970441747214172L;

	/**
	 * 错误信息 中英文
	 *
	 * @param code 错误码
	 * @param msg 中文
	 * @param enMsg 英文
	 */
	public static Result error(int code, String msg, String enMsg) {
		Result r = new Result();
		r.put(codeName, code);
		r.put(msgName, msg);
		r.put(enMsgName, enMsg);
		return r;
	}

	/**
	 * 错误信息
	 *
	 * @param code 错误码
	 * @param msg 中文
	 */
	public static Result error(int code, String msg) {
		// The English message defaults to an empty string, so the englishMsg key is always
		// present.
		return error(code, msg, "");
	}

	/**
	 *
	 * 错误信息
	 *
	 * @param msg 中文
	 */
	public static Result error(String msg) {
		// Errors without a code use status 500.
		return error(500, msg, "");
	}

	/**
	 * 错误信息
	 *
	 * @param msg 中文
	 * @param enMsg 英文信息
	 */
	public static Result error(String msg, String enMsg) {
		return error(500, msg, enMsg);
	}

	/**
	 * 正确信息
	 *
	 * @param code 错误码
	 * @param msg 中文信息
	 * @param enMsg 英文信息
	 */
	public static Result ok(int code, String msg, String enMsg) {
		Result r = new Result();
		r.put(codeName, code);
		r.put(msgName, msg);
		r.put(enMsgName, enMsg);
		return r;
	}

	/**
	 *  正确信息
	 *
	 * @param code 错误码
	 * @param msg 中文信息
	 */
	public static Result ok(int code, String msg) {
		return ok(code, msg, "");
	}

	/**
	 * 返回正常信息的map
	 *
	 * @param map map对象
	 */
	public static Result ok(Map<String, Object> map) {
		// No status or msg keys are added. Only the given entries are copied.
		Result r = new Result();
		r.putAll(map);
		return r;
	}

	/**
	 * 返回空正确结果
	 */
	public static Result ok() {
		// An empty success uses status 0 with empty messages.
		return ok(0, "", "");
	}

	/**
	 * 重新放入hashmap
	 *
	 * @param key 键
	 * @param value 值
	 */
	@Override
	public Result put(String key, Object value) {

		/**
		 * 把传过来的key和value放入
		 */
		super.put(key, value);
		// Returning this lets puts be chained.
		return this;
	}

	/**
	 * 放入result键的值
	 *
	 * @param value 值
	 */
	public Result put(Object value){

		/**
		 * result. key 的值
		 */
		super.put("result",value);
		// A single-argument put always writes under the key result, replacing any earlier value.
		return this;
	}

	/**
	 * 转换jsonobject 对象
	 */
	public JSONObject toJsonString(){
		// The JSON is built on each call, so later puts appear in the next toString.
		return JSONObject.fromObject(this);
	}

	/**
	 * 重写toString方法
	 */
	@Override
	public  String toString(){
		return toJsonString().toString();
	}
}
