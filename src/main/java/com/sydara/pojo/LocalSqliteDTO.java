/*
 * A serializable pair of strings, a data name and its content, that lets a named piece of local
 * SQLite data travel as one object.
 */
package com.sydara.pojo;

import java.io.Serializable;

/**
 * 本地sqlite 数据传输
 * 
 */
public class LocalSqliteDTO implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -827917385081452093L;
	
	private String data_name;
	private String data_content;

	public String getData_name() {
		return data_name;
	}
	public void setData_name(String data_name) {
		this.data_name = data_name;
	}
	public String getData_content() {
		return data_content;
	}
	public void setData_content(String data_content) {
		this.data_content = data_content;
	}
}
