/*
 * Holds a single local_version value through a plain getter and setter.
 */
package com.sydara.pojo;

public class ClientVersion {
    private String local_version;

	public String getLocal_version() {
		return local_version;
	}
	public void setLocal_version(String local_version) {
		this.local_version = local_version;
	}
}
