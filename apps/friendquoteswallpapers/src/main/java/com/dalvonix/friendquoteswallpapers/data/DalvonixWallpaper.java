/*
 * Pairs two public, freely writable strings, thumbnail and fullpic, with no constructor or checks.
 */
package com.dalvonix.friendquoteswallpapers.data;

public class DalvonixWallpaper {
    public String thumbnail;
    public String fullpic;
}
