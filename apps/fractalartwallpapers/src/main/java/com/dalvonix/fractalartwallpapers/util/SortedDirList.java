/*
 * Lists the images and subdirectories of one directory, and checks whether a directory tree holds
 * any image. An image is a .png, .jpg or .jpeg file, matched case-insensitively, of at most
 * MAX_ATTACHMENT_UPLOAD_SIZE bytes; directories are always accepted. The path is fixed at
 * construction and defaults to the external storage root. The File and String constructors create
 * the directory if it is missing.
 */
package com.dalvonix.fractalartwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4,194,304 bytes; a file of exactly this size is still accepted.
	 */
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;
	private File path;

	public SortedDirList(final File path) {
		this.path = path;
		if (!this.path.exists()) {
			path.mkdirs();
		}
	}
	
	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}
	
	public SortedDirList(final String pathName) {
		this(new File(pathName));
	}
	
	/**
	 * Returns accepted entries with directories before files, or an empty array when listFiles
	 * gives null or nothing.
	 */
	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean accepted = false;
				if (pathname.isDirectory()) {
					accepted = true;
				} else {
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
							accepted = true;
						}
					}
				}
				return accepted;
			}

		});
		if (temp != null && temp.length > 0) {
			// directories first, then files
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					int result = 0;
					if (file1.isFile() && file2.isDirectory()) {
						result = 1;
					} else if (file1.isFile() && file2.isFile()) {
						result = 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						result = -1;
					}
					return result;
				}
			});
		} else {
			temp = new File[0];
		}
		return temp;
	}
	
	/**
	 * Searches depth-first and returns true at the first accepted image file, descending into each
	 * subdirectory until one is found.
	 */
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean accepted = false;
				if (pathname.isDirectory()) {
					accepted = true;
				} else {
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
							accepted = true;
						}
					}
				}
				return accepted;
			}

		});
		if (temp != null && temp.length > 0) {
			for (File pic : temp) {
				if (!pic.isDirectory()) {
					return true;
				} else {
					if (hasPic(pic)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
