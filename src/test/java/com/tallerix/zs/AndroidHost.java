package com.tallerix.zs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the part of Android's service host, which Robolectric leaves out: it creates the services
 * that the app starts and binds (AssistService, BleService) and hands their binders to bindService.
 */
public final class AndroidHost {

	private AndroidHost() {
	}

	public static BleService startServices() {
		bindable(AssistService.class);
		return bindable(BleService.class);
	}

	private static <T extends Service> T bindable(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		T service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
		return service;
	}
}
