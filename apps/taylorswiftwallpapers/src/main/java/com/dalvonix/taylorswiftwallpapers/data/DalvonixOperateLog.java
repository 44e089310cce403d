/*
 * Plain holder for one log row's four string fields, with the timestamp kept as a string. Values
 * are only written through setters, and no getters are declared here.
 */
package com.dalvonix.taylorswiftwallpapers.data;

/**
 * One row of DALVONIX_OPERATION_LOG.
 */
public class DalvonixOperateLog {

	private String id;
	private String action;
	private String timestamp;
	private String url;

	public void setId(String id) {
		this.id = id;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
