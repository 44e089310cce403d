/*
 * Provides small string helpers for null-or-empty checks and for building image URLs and cache
 * file names.
 */
package com.dalvonix.animewallpapers.util;

import com.dalvonix.animewallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

    public static boolean isNotNull(String str) {
        if (str == null) {
            return false;
        }
        if (str.equals("")) {
            return false;
        }
        return true;
    }

    public static boolean isNull(String str) {
        return !isNotNull(str);
    }

    /*
     * 用分辨率重构URL
     */
    public static String reDoUrl(String url, String resolution) {
        // Swaps the last directory of the path for resolution. For example, "a/b/c.jpg" with "r"
        // gives parent "a/b", prefix "a/" and suffix "/c.jpg", so the result is "a/r/c.jpg". The
        // url must contain at least one "/".
        String parent = url.substring(0, url.lastIndexOf("/"));
        String prefix = parent.substring(0, parent.lastIndexOf("/") + 1);
        String suffix = url.substring(url.lastIndexOf("/"), url.length());

        StringBuffer sb = new StringBuffer(prefix);
        sb.append(resolution).append(suffix);
        return sb.toString();

    }

    /*
     * 将一个URL转换为有效名字的  : / 所在处引起文件名错误
     */
    public static String url2Path(String url) {
        // Removes every ":" and "/" so the URL can serve as a single file name. Distinct URLs can
        // collide: "ab/c" and "a/bc" both give "abc".
        return url.replaceAll(":", "").replaceAll("/", "");
    }

    /*
     * 为URL添加后缀
     */
    public static String formateUrl(String _url) {
        //替换URL中的空白
        while (_url.indexOf(" ") > 0) {
            _url = _url.replace(" ", "%20");
        }
        String requestParams = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME, DalvonixApp.VERSION, Locale.getDefault().getLanguage(), DalvonixApp.DEVICEID, 0);
        // Joins the parameters with "&" if the URL already has a query, and otherwise starts one
        // with "?".
        int res_index = _url.indexOf("?");
        if (-1 == res_index) {
            _url = _url + "?" + requestParams;
        } else {
            _url = _url + "&" + requestParams;
        }
        return _url;
    }

}
