// Stand-in for the umeng share SDK (com.umeng.socialize), which is not on Maven: only the members the app calls.
package com.umeng.socialize;

/**
 * Platform keys. The stand-in shares through Android's ACTION_SEND, which needs no keys, so they
 * are accepted and not used.
 */
public class PlatformConfig {

	/**
	 * Unlike the SDK, which stores these keys, nothing is kept.
	 */
	public static void setSinaWeibo(String key, String secret) {
	}

	public static void setQQZone(String id, String key) {
	}

	public static void setWeixin(String id, String secret) {
	}

	public static void setTwitter(String key, String secret) {
	}
}
