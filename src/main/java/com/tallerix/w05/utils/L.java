/*
 * Forwards info, debug, error and verbose messages to android.util.Log; String.valueOf makes a
 * null message log as the text "null".
 */
package com.tallerix.w05.utils;

import android.util.Log;

/**
 * 日志工具: android.util.Log with a default tag; isDebug switches all output off.
 */
public class L {

	/**
	 * This is public and non-final, so any caller can set it at runtime.
	 */
	public static boolean isDebug = true;

	private static final String TAG = "p0063";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		if (isDebug)
			Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (isDebug)
			Log.v(tag, String.valueOf(msg));
	}
}
