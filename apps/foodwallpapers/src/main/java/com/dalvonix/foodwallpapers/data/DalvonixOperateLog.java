/*
 * Holds one logged operation's id, action, timestamp and url as strings. The class offers setters
 * only.
 */
package com.dalvonix.foodwallpapers.data;

/**
 * One row of the operation log table.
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
