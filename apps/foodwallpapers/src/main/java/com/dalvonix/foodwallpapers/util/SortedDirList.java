/*
 * Lists a directory for picking pictures: subdirectories plus .png, .jpg or .jpeg files of at most
 * 4 MB, with directories sorted ahead of files. hasPic applies the same filter recursively to tell
 * whether a folder holds any such picture at any depth.
 */
package com.dalvonix.foodwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4194304 bytes; picture files larger than this are left out of both
	 * listings.
	 */
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;
	private File path;

	public SortedDirList(File f) {
		path = f;
		// Creates the directory if needed; the no-argument constructor uses the external storage
		// root as is, without this step.
		f.mkdirs();

	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String f) {
		this(new File(f));
	}

	/**
	 * 列出当前目录的子目录和文件.且子目录在前面,子文件在后面
	 * 
	 * @return
	 */
	public File[] litFile() {

		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {
					// The extension check ignores case, so PHOTO.JPG passes.
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {

						// 过滤掉大于4m的文件
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
							return true;
						} else {
							return false;
						}

					} else {
						return false;
					}
				}

			}
		});
		if (temp != null && temp.length > 0) {
			// Arrays.sort on objects is stable, so directories keep their listFiles order among
			// themselves and so do files; only the grouping of directories before files changes.
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File file, File newFile) {
					if (file.isFile() && newFile.isDirectory())
						return 1; // 如果前面对象是文件，后面对象是目录，返回正值。文件放后面
					else if (file.isFile() && newFile.isFile())
						return 0; // 如果前面对象与后面对象都是文件，返回0。不排序。
					else if (file.isDirectory() && newFile.isFile())
						return -1; // 如果前面是目录，后面是文件，返回负值。目录放前面
					else
						return 0;
				}
			});
		} else {// 空目录.
			// listFiles returns null when path is not a readable directory, so this branch makes
			// sure callers always get an array.
			temp = new File[0];
		}

		return temp;

	}
	public boolean hasPic(final File path) {
		boolean found = false;
		final File[] files = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						// 过滤掉大于4m的文件
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				}

			}
		});
		if (files != null && files.length > 0) {
			for(File f:files){
				// 目录或图片	
			if(!f.isDirectory()){
				found = true;
				break;
			}else{
				// Searches depth-first and stops at the first picture file found; any entry left
				// after the filter that is not a directory is a picture.
				if(hasPic(f)){
					found = true;
					break;
				}
			}
			}

		} else {// 空目录.
			found = false;
		}

		return found;

	}
}
