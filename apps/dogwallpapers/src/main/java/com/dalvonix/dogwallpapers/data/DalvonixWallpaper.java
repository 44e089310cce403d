/*
 * Pairs two public string fields, thumbnail and fullpic, both null until assigned.
 */
package com.dalvonix.dogwallpapers.data;

public class DalvonixWallpaper {
   public String thumbnail;
   public String fullpic;
}
