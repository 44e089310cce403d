package com.dalvonix.animewallpapers.util;

import java.util.regex.Pattern;

public class Regex {

    /*
     * True for a well-formed address whose last domain part has 2 to n letters.
     */
    public static boolean checkEmail(String email, int n) {
        if (email == null) {
            return false;
        }
        Pattern p = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2," + n + "}$");
        return p.matcher(email).matches();
    }
}
