package com.tallerix.eventlistener;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification listener: tells PhoneEventListener (and BleService) which app posted or removed a
 * notification, through the app-only broadcasts NOTIFICATION_CHANGEED / NOTIFICATION_CHANGEED_REMOVED.
 */
public class NotiService extends NotificationListenerService {

	/** True while the system has this listener bound, that is while notification access is granted. */
	public static boolean isNotificationAccessEnabled = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Static, so it reflects the binding only within this process; onUnbind clears it.
		isNotificationAccessEnabled = true;
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		isNotificationAccessEnabled = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		sendChange("NOTIFICATION_CHANGEED", sbn);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		sendChange("NOTIFICATION_CHANGEED_REMOVED", sbn);
	}

	private void sendChange(String action, StatusBarNotification sbn) {
		Intent intent = new Intent(action);
		intent.putExtra("PACKAGE_NAME", sbn.getPackageName());
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
