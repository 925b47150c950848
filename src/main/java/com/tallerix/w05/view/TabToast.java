package com.tallerix.w05.view;

import android.content.Context;
import android.widget.Toast;

/**
 * One short toast shared by all callers: a new message replaces the one on screen instead of
 * queueing behind it.
 */
public class TabToast {
	private static Toast toast;

	/**
	 * Shows the text at once; callers never call show() themselves.
	 */
	public static void makeText(Context context, String text) {
		if (toast == null) {
			// The application context, not the caller's, keeps the static toast from holding on to
			// an activity.
			toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
