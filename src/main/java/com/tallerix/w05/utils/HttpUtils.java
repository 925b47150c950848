package com.tallerix.w05.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具 (needs the ACCESS_NETWORK_STATE permission)
 */
public class HttpUtils {

	/** True when some network is connected; it does not reach any server. */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		// getActiveNetworkInfo returns null when there is no active network, e.g. in airplane
		// mode, and that counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
