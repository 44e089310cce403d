/*
 * Stand-in for the AdWhirl ad library's configuration manager: keeps the expiry the apps set.
 */
package com.adwhirl;

public class AdWhirlManager {

	private static long configExpireTimeout;

	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}
}
