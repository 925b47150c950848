// Stand-in for the pgyer update SDK (com.pgyersdk), which is not on Maven: only the members the app calls.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers an update check from the description handed to setUpdateDescription instead of the
 * pgyer server: none set means no update. Like the real check, the answer comes later on the
 * main thread, and unregister drops an answer not yet given.
 */
public class PgyUpdateManager {
	private static String updateDescription;
	private static Handler handler;
	private static Runnable pending;

	/**
	 * The JSON the listener's onUpdateAvailable receives, for example
	 * {"data":{"versionCode":"5","versionName":"1.5","downloadURL":"http://...","releaseNote":"..."}};
	 * null for "no update available".
	 */
	public static void setUpdateDescription(String description) {
		updateDescription = description;
	}

	public static void register(Activity activity, final UpdateManagerListener listener) {
		unregister();
		final String description = updateDescription;
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				if (description == null) {
					listener.onNoUpdateAvailable();
				} else {
					listener.onUpdateAvailable(description);
				}
			}
		};
		handler = new Handler(Looper.getMainLooper());
		handler.post(pending);
	}

	public static void unregister() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}
}
