/*
 * Sets up the app process at startup: it stores a static context, starts BleService, and prepares
 * UserDefaults, seeding default alarms only on first run. The order matters: initUserDefault must
 * run before any getUserDefault call. Each launch also sets the login status to "0", cycles
 * NotiService off and on, and watches the contacts provider so that any change refreshes the
 * blacklist through BlacklistUtils.
 */
package com.tallerix.zs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.tallerix.eventlistener.NotiService;
import com.prireto.w07.p0063.db.AlarmEventPlan;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.utils.BlacklistUtils;

public class BApplication extends Application {
	/**
	 * Set in onCreate and read by contactObserver. It is null until onCreate runs.
	 */
	public static Context mContext;
	//是否debug模式
	private boolean isDebug = false;
	@SuppressWarnings("unused")
	private boolean isGetUpdate;//是否要更新
	@SuppressWarnings("unused")
	private float downVersion;
	@SuppressWarnings("unused")
	private boolean forceUpgrade;
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		Intent intent = new Intent(this, BleService.class);
		// The service is started, not only bound, so it keeps running when no activity is bound to
		// it.
		startService(intent);
		UserDefaults.initUserDefault(this);
		// When isConfig is false (first launch), three identical default alarm entries are added once.
		boolean isConfigured=UserDefaults.getUserDefault().isConfig();
		if(!isConfigured){
			AlarmEventPlan alarmPlan=new AlarmEventPlan(this);
			alarmPlan.addAlarmEvent(new AlarmEventPlan.AlarmEventBean(480, false, false, 0));
			alarmPlan.addAlarmEvent(new AlarmEventPlan.AlarmEventBean(480, false, false, 0));
			alarmPlan.addAlarmEvent(new AlarmEventPlan.AlarmEventBean(480, false, false, 0));
			// The flag is set only after the alarms are added, so this block runs once across
			// launches.
			UserDefaults.getUserDefault().setConfig(true);
		}
		// Runs on every launch, so any stored login status is replaced by "0" at startup.
		UserDefaults.getUserDefault().setLoginStatus("0");
		toggleNotification();
		// Passing false for notifyForDescendants means changes reported only on child URIs of the
		// contacts URI do not trigger the observer.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
	}
	
	/**
	 * Created by a field initializer, so the Handler binds to the thread that constructs the
	 * Application, and onChange is delivered there.
	 */
	private ContentObserver contactObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			new BlacklistUtils().toUpdateBlackList(mContext);
		}
	};
	
	/**
	 * Disables and then re-enables NotiService, so it ends up enabled either way. DONT_KILL_APP
	 * keeps the app running during the switch.
	 */
	private void toggleNotification() {		
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(this, NotiService.class),  
		PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  
		PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(this, NotiService.class), 
		PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
		PackageManager.DONT_KILL_APP);
	}
}
