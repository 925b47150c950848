// Stand-in for the umeng share SDK (com.umeng.socialize), which is not on Maven: only the members the app calls.
package com.umeng.socialize.utils;

/**
 * The SDK's logger, passed on to android.util.Log.
 */
public class Log {
	private static final String TAG = "umengsocial";

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}
}
