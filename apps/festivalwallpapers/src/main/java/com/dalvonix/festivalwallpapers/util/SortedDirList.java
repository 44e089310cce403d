/*
 * Lists a folder for picking images. litFile returns subfolders plus .png, .jpg and .jpeg files of
 * at most 4,194,304 bytes, with folders first. hasPic searches a tree depth-first for at least one
 * such image. The File and String constructors create the folder if it is missing, while the
 * no-argument constructor uses the external storage root as it is.
 */
package com.dalvonix.festivalwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;

	private File path;

	public SortedDirList(File path) {
		this.path = path;
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File file) {
				boolean issuccess = false;
				if(file.isDirectory()){
					issuccess = true;
				}else{
					String filename = file.getName().toLowerCase();
					if(filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")){
						long fileLen = file.length();
						AWLog.i("FILE name:"+file.getName()+">>>>size :"+fileLen);
						if(fileLen <= MAX_ATTACHMENT_UPLOAD_SIZE){//检索所有符合尺寸的图片文件
							issuccess = true;
						}
					}
				}
				return issuccess;
			}
		});
		// listFiles gives null when the path isn't a readable folder. Both null and empty results
		// become an empty array, so callers never get null.
		if (temp != null && temp.length > 0) {

			Arrays.sort(temp, new Comparator<File>() {
				public int compare(File f1, File f2) {
					// Two files, or two folders, compare as 0. Arrays.sort on objects is stable,
					// so each group keeps the order listFiles returned.
					int type = 0;
					// 文件目录排在前
					if (f1.isFile() && f2.isDirectory()) {
						type = 1;
					} else if (f1.isFile() && f2.isFile()) {
						type = 0;
					} else if (f1.isDirectory() && f2.isFile()) {
						type = -1;
					}
					return type;
				}
			});
		} else {
			temp = new File[] {};
		}

		return temp;
	}
	/**
	 * 判断目录文件中是否有图片
	 */
	public boolean hasPic(File path){
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File file) {
				boolean issuccess = false;
				if(file.isDirectory()){
					issuccess = true;
				}else{
					String filename = file.getName().toLowerCase();
					if(filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")){
						long fileLen = file.length();
						AWLog.i("FILE name:"+file.getName()+">>>>size :"+fileLen);
						if(fileLen <= MAX_ATTACHMENT_UPLOAD_SIZE){//检索所有符合尺寸的图片文件
							issuccess = true;
						}
					}
				}
				return issuccess;
			}
		});
		if (temp != null && temp.length > 0) {
			// Returns true at the first qualifying file. A subfolder without images doesn't stop
			// the loop, which goes on to the next entry.
			for(File f : temp){
				if(f.isDirectory()){
					if(hasPic(f)){
						return true;
					}
				}else{
					return true;
				}
			}
			return false;
		} else{
			return false;
		}
	}
}
