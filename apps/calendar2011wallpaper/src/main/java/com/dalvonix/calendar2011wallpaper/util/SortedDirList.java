/*
 * Lists a folder's subfolders and image files, and checks recursively whether a folder tree holds
 * any image. Both methods use the same filter: directories pass, and files pass only with a .png,
 * .jpg or .jpeg name in any case and a length of at most MAX_ATTACHMENT_UPLOAD_SIZE bytes. The
 * path is fixed at construction; the File and String constructors create the folder when it is
 * absent, and the no-argument one uses external storage.
 */
package com.dalvonix.calendar2011wallpaper.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4194304;

	String[] list;
	private File path;

	public SortedDirList(File path){
		this.path = path;
		if (!path.exists())
			path.mkdirs();
	}
	public SortedDirList(){
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String pathName){
		this(new File(pathName));
	}
	public File[] litFile(){
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"+ size);
					if(size > MAX_ATTACHMENT_UPLOAD_SIZE){
						return false;
					}
					return true;
				}
				return false;
			}
		});
		if (temp != null && temp.length > 0) {
			// Puts directories before files, and two entries of the same kind compare equal.
			// Arrays.sort on objects is stable, so each group keeps the order that listFiles
			// returned.
			Arrays.sort(temp, new Comparator<File>() {
				public int compare(File object1, File object2) {
					if (object1.isFile() && object2.isDirectory()) {
						return 1;
					}
					if (object1.isFile() && object2.isFile()) {
						return 0;
					}
					if (object1.isDirectory() && object2.isFile()) {
						return -1;
					}
					return 0;
				}
			});
		} else {
			// A null listing, from a non-directory or an I/O error, becomes an empty array, so
			// callers never receive null.
			temp = new File[0];
		}

		
		return temp;
	}
	public boolean  hasPic(File path) {
		File[] contents = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ size);
					if(size > MAX_ATTACHMENT_UPLOAD_SIZE){
						return false;
					}
					return true;
				}
				return false;
			}
		});
		if (null == contents || contents.length <= 0) {
			return false;
		} else {
			// Depth-first: returns true at the first accepted file, searches each subdirectory
			// recursively, and moves on when a subdirectory holds none.
			for (File file : contents) {
				if (!file.isDirectory()) {
					return true;
				} else {
					if(hasPic(file)) {
						return true;
					} else {
						continue;
					}
				}
			}
		}
		return false;
	}
}
