/*
 * Pairs a thumbnail string with a full-picture string as public mutable fields.
 */
package com.dalvonix.funnypics.data;

public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
