/*
 * Lists a directory's subdirectories and image files for browsing, and checks whether a folder
 * tree holds any image. An entry passes the filter when it is a directory, or a .png, .jpg or
 * .jpeg file (case ignored) of at most MAX_ATTACHMENT_UPLOAD_SIZE bytes.
 */
package com.dalvonix.abstractwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public  class SortedDirList {
		public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024; // 4MB
	    String[] list;
	    private File path ;
	    /**
	     * Creates the directory chain if needed. The no-argument constructor uses the external
	     * storage root and creates nothing.
	     */
	    public SortedDirList(File path) {
	        this.path = path;
	    	path.mkdirs();
	    }
	    public SortedDirList(){
	    	this.path = Environment.getExternalStorageDirectory();
	    }
	    public SortedDirList(String s){
	    	this(new File(s));
	    }

		public File[] litFile(){
			File[] temp = path.listFiles(new FileFilter() {
		        @Override
		        public boolean accept(File pathname) {
		        	boolean isValid = false ;
		        	if(pathname.isDirectory()){
		        		return true ;
		        	}
		        	String filename = pathname.getName().toLowerCase();
		        	boolean end = filename.endsWith(".png")||filename.endsWith(".jpg")
		            ||filename.endsWith(".jpeg") ;
		        	if(end == true){
		        		long size = pathname.length();
		        		isValid = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
		        		AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
		        	}
		        	return isValid;
		        }
		    });

			// Arrays.sort on objects is stable, so directories move ahead of files while each
			// group keeps the order listFiles gave. When listFiles returns null or nothing passes
			// the filter, an empty array is returned instead of null.
			if(temp != null && temp.length > 0){
				Arrays.sort(temp, new Comparator<File>(){
					public int compare(File f1, File f2)
					{
						if(f1.isFile() && f2.isDirectory()){
							return 1;
						}else if(f1.isFile() && f2.isFile()){
							return 0;
						}else if(f1.isDirectory() && f2.isFile()){
							return -1;
						}else{
							return 0;
						}
					}
				}); 
			}else{
				temp = new File[0] ;
			}
			return temp;
		}
		
		/**
		 * Searches depth first and returns true at the first passing file, in path or any nested
		 * subdirectory. A directory holding only oversized or non-image files, or one that cannot
		 * be listed, gives false.
		 */
		public boolean hasPic(File path){
			boolean hasPic = false;
			File[] temp = path.listFiles(new FileFilter() {
		        @Override
		        public boolean accept(File pathname) {
		        	boolean isValid = false ;
		        	if(pathname.isDirectory()){
		        		return true ;
		        	}
		        	String filename = pathname.getName().toLowerCase();
		        	boolean end = filename.endsWith(".png")||filename.endsWith(".jpg")
		            ||filename.endsWith(".jpeg") ;
		        	if(end == true){
		        		long size = pathname.length();
		        		isValid = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
		        		AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
		        	}
		        	return isValid;
		        }
		    });

			if(temp != null && temp.length > 0){
				for(File f : temp){
					if(! f.isDirectory()){
						return true ;
					}else{
						if(hasPic(f)){
							return true ;
						}
					}
				}
			}
			
			return hasPic;
		}
 }
