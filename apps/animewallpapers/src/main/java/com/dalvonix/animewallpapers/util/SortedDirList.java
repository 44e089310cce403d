/*
 * Lists a directory for browsing images. Subdirectories, and .png, .jpg or .jpeg files of at most
 * MAX_ATTACHMENT_UPLOAD_SIZE bytes, pass the filter, and directories are sorted ahead of files.
 * hasPic applies the same filter recursively to tell whether a folder holds any such image
 * anywhere below it. The File and String constructors create the directory if needed; the
 * no-argument one points at the external storage root.
 */
package com.dalvonix.animewallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
    private File path;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. The filters use <=, so a file of exactly that size is
     * kept.
     */
    public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

    String[] list;

    public SortedDirList(File path) {
        this.path = path;
        path.mkdirs();
    }

    public SortedDirList() {
        this.path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String sPath) {
        this(new File(sPath));
    }

    public File[] litFile() {
        //过滤图片设置：文件大小不能超过4M
        File[] temp = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    String name = pathname.getName().toLowerCase();
                    // The name is lower-cased first, so extensions such as .JPG also match.
                    if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                        long length = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + length);
                        if (length <= MAX_ATTACHMENT_UPLOAD_SIZE) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
        // listFiles returns null when path is not a readable directory. Both that case and an
        // empty result become an empty array, so callers never get null.
        if (temp != null && temp.length > 0) {
            // 目录排在文件前面
            Arrays.sort(temp, new Comparator<File>() {

                @Override
                public int compare(File o1, File o2) {
                    if (o1.isFile() && o2.isDirectory()) {
                        return 1;

                    } else if (o1.isFile() && o2.isFile()) {
                        return 0;

                    } else if (o1.isDirectory() && o2.isFile()) {
                        return -1;

                    }
                    return 0;
                }
            });
        } else {
            temp = new File[0];
        }
        return temp;
    }

    public boolean hasPic(File file) {
        //过滤图片设置：文件大小不能超过4M
        File[] temp = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    String name = pathname.getName().toLowerCase();
                    if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                        long length = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + length);
                        if (length <= MAX_ATTACHMENT_UPLOAD_SIZE) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
        // Searches depth-first and returns true at the first accepted file, descending into
        // subdirectories in listing order. Empty or unreadable folders give false.
        if (temp != null && temp.length > 0) {
            for (File f : temp) {
                if (!f.isDirectory()) {
                    return true;
                } else {
                    if (hasPic(f)) {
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
