package com.dalvonix.happynewyearwallpaper.util;

public class Regex {

	/**
	 * True for a well-formed address name@host.tld whose top-level domain has 2 to n letters.
	 */
	public static boolean checkEmail(String email, int n) {
		if (email == null) {
			return false;
		}
		return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2," + n + "}");
	}
}
