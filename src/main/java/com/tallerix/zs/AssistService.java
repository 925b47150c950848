package com.tallerix.zs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Helper that BleService binds while going foreground: both start in the foreground with the same
 * notification id, then this one stops and takes the notification with it.
 */
public class AssistService extends Service {

	public class LocalBinder extends Binder {
		public AssistService getService() {
			return AssistService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder for each bind; getService hands the service object itself to the bound
		// side.
		return new LocalBinder();
	}
}
