/*
 * Holds a single dir_path value through a plain getter and setter.
 */
package com.sydara.pojo;

/**
 * 版本地址临时存储
 * 
 */
public class ClientVersionTemp {
	private String dir_path;

	public String getDir_path() {
		return dir_path;
	}

	public void setDir_path(String dir_path) {
		this.dir_path = dir_path;
	}
}
