/*
 * Lists a folder's subfolders and image files for browsing. litFile and hasPic apply the same
 * filter: every directory passes, and a file passes only if its lower-cased name ends in .png,
 * .jpg or .jpeg and its length is at most MAX_ATTACHMENT_UPLOAD_SIZE bytes. The path is fixed at
 * construction. The File and String constructors create the folder if it is missing, while the
 * no-argument constructor uses the external storage root.
 */
package com.dalvonix.animalwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	String[] list;
	private File path;
	// default 4MB
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4194304;

	public SortedDirList(File path) {
		this.path = path;
		path.mkdirs();
	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean accept;
				if (pathname.isDirectory()) {
					accept = true; // allow pathname to be added
				} else {
					String name = pathname.getName().toLowerCase();
					accept = (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"));
					if (accept) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
							accept = false;
						}
					}
				}
				return accept;
			}
		});
		if (temp != null && temp.length > 0) {
			// The comparator only puts directories before files. Pairs of the same kind compare
			// equal, and since object-array sorting is stable, they keep their listFiles order.
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					if (object1.isFile() && object2.isDirectory()) {
						return 1;
					} else if (object1.isFile() && object2.isFile()) {
						return 0;
					} else if (object1.isDirectory() && object2.isFile()) {
						return -1;
					}
					return 0;
				}
			});
		} else {
			// An unreadable path and an empty result both give an empty array, never null.
			temp = new File[0];
		}
		return temp;
	}

	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean accept;
				if (pathname.isDirectory()) {
					accept = true; // allow pathname to be added
				} else {
					String name = pathname.getName().toLowerCase();
					accept = (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"));
					if (accept) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
							accept = false;
						}
					}
				}
				return accept;
			}
		});
		// Searches depth first and returns true at the first accepted file anywhere below path. A
		// folder holding only rejected files, e.g. a 5 MB jpg, counts as empty.
		if (temp != null && temp.length > 0) {
			for (File file : temp) {
				if (!file.isDirectory()) {
					return true;
				} else {
					if (hasPic(file)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
