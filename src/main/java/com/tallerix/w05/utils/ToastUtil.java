/*
 * Shows the given message as a short-duration toast in the given context.
 */
package com.tallerix.w05.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 弹出短时间的toast
 */

public class ToastUtil {

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

}
