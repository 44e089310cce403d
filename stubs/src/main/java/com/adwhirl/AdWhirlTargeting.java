/*
 * Stand-in for the AdWhirl ad library's targeting settings: keeps the test-mode flag the apps set.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	private static boolean testMode;

	public static void setTestMode(boolean mode) {
		testMode = mode;
	}
}
