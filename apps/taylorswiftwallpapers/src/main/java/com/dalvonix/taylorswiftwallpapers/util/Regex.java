package com.dalvonix.taylorswiftwallpapers.util;

import java.util.regex.Pattern;

public class Regex {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * True for an address of the form name@domain.tld at least minLength characters long.
	 */
	public static boolean checkEmail(String email, int minLength) {
		if (email == null || email.length() < minLength) {
			return false;
		}
		return EMAIL.matcher(email).matches();
	}
}
