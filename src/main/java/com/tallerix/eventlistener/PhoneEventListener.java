/*
 * Turns system signals about calls, SMS, email and app notifications into PhoneEventType events
 * that are sent to every registered PhoneEventCallbak. The constructor records a starting snapshot
 * of the call log, starts a call-state listener, registers a receiver for custom notification and
 * SMS broadcasts, and attaches observers to the call log and the SMS inbox. quit removes each of
 * these again. The fields phoneState, smsNumber, hasMisscall and readedIncoming carry state
 * between these separate entry points, so each handler reads what an earlier one left behind.
 */
package com.tallerix.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PhoneEventListener {
	private static final String TAG = "EventListener";
	private Context mContext;
	/**
	 * Every dispatch method loops over this list directly, so a callback must not register or
	 * unregister itself from inside onPhoneEvent.
	 */
	private ArrayList<PhoneEventCallbak> mCallbacks = new ArrayList<PhoneEventCallbak>();
	private String pkgName = "";

	/**
	 * A notification from one of these exact packages is reported as SMS_RECEIVED or SMS_READED,
	 * unless SmsReciver.isSmsReciver is set.
	 */
	private static final String[] SMS_RECEIVED_INTENT = {
			"com.android.mms",
			// ---------- google talk ----------
			"com.google.android.talk",
			// ---------- SMS_CONVERSATION----------
			"com.android.contacts",
			"com.sonyericsson.conversations",
			// -lenovo
			"com.lenovo.ideafriend",
			"com.android.mms.service"

	};

	/**
	 * isEmailIntent checks these exact names first, then matches any package whose name contains
	 * "email".
	 */
	private static final String[] EMAIL_RECEIVED_INTENT = { "com.android.email",
			"com.google.android.gm" };

	/**
	 * Holds one pending number at a time, so a second SMS_NEW_IN_ACTION before the next inbox
	 * change overwrites the first.
	 */
	private String smsNumber;


	private PhoneCallListener mPhoneListener = new PhoneCallListener();
	
	/**
	 * Set at construction or when the call log observer finds an unread missed row; cleared once
	 * CALL_MISSED_READED is sent.
	 */
	private boolean hasMisscall = false;
	/**
	 * A rise in this count while hasMisscall is true is taken to mean the missed call has been
	 * seen.
	 */
	private int readedIncoming = 0;

	/**
	 * Starts at idle and lets PhoneCallListener tell an answered ringing call from an outgoing
	 * one.
	 */
	private int phoneState = TelephonyManager.CALL_STATE_IDLE;

	/**
	 * The list entry is the receiver of equals, so a null pkg returns false here.
	 */
	private boolean isSMSIntent(String pkg) {
		boolean isIntent = false;
		for(String intent : SMS_RECEIVED_INTENT) {
			if (intent.equals(pkg)) {
				isIntent = true;
				break;
			}
		}
		return isIntent;
	}
	
	private boolean isEmailIntent(String pkg) {
		L.i("=====>>isEmailIntent");
		for (String intent : EMAIL_RECEIVED_INTENT) {
			if (intent.equals(pkg)) {
				return true;
			}
		}

		// The name is lowercased before the search, so "org.example.MyEmailApp" becomes
		// "org.example.myemailapp" and matches.
		if (pkg.toLowerCase(Locale.getDefault()).indexOf("email") != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the address of the first unread inbox row in the provider's default order, or null
	 * when there are no rows or the query returns null.
	 */
	private String getSMSInNumber() {
		String address = null;

		Cursor cursor = mContext.getContentResolver().query(
				Uri.parse("content://sms/inbox"), null, " read = ?",
				new String[] { "0" }, null);

		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			address = cursor.getString(cursor.getColumnIndex("address"));
			cursor.close();
		}

		return address;
	}

	/**
	 * True if at least one read message from exactly this address exists; any exception counts as
	 * false, and the cursor is closed on every path.
	 */
	private boolean isSmsReadByNumber(String number) {
		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(
					Uri.parse("content://sms/inbox"),
					null,
					"read=? and address=?",
					new String[] { "1", number },
					null);

			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	

	private PowerManager powerManager;

	public PhoneEventListener(Context context, String pnkName) {
		L.v(TAG, "listener");
		mContext = context;
		pkgName = pnkName;
		
		// If unread, new rows of type 3 already exist, a missed call counts as pending when the
		// listener starts.
		Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
				null, "type=? and is_read=? and new=?", 
				new String[]{"3", "0", "1"}, 
				null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				hasMisscall = true;
			}
			cursor.close();

			// Sets the starting value of readedIncoming, so the observer compares later counts
			// against the log as it was at startup rather than against zero.
			cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					null,    
					"type=? and new!=?",
					new String[]{"3", "1"}, 
					null);
			if (cursor != null) {
				readedIncoming = cursor.getCount();
				cursor.close();
			}

		}
		
		listenSystemPhone();
		
		IntentFilter filter = new IntentFilter();
		// These action strings must match the senders' spelling exactly, or the matching
		// broadcasts are never received.
		filter.addAction("NOTIFICATION_CHANGEED");
		filter.addAction("NOTIFICATION_CHANGEED_REMOVED");
		filter.addAction("SMS_NEW_IN_ACTION");
		filter.setPriority(1000);

		// From Android 13 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to this app's own and system broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}

		powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		
		// With notifyForDescendants false, only changes reported on exactly these URIs reach the
		// observers.
		mContext.getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, 
				false, 
				mCallLogObserver);
		mContext.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/inbox"), 
				false, smsOberver);
	}
	
	private class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// RINGING sends CALL_INCOMING; OFFHOOK after RINGING sends CALL_READED; OFFHOOK after
			// IDLE, or IDLE, sends nothing. phoneState is updated only after the switch, so the
			// previous state is still visible inside it.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				CallIncoming(incomingNumber);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// a ringing call that goes off-hook was answered
				if (phoneState == TelephonyManager.CALL_STATE_RINGING) {
					CallReaded(incomingNumber);
				}
				break;
			default:
				break;
			}
			phoneState = state;
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The checks run in this order: email, then SMS, then a generic notification. A
			// package that matches both lists is therefore reported as email.
			if (action.equals("NOTIFICATION_CHANGEED")) {
				String package_name = intent.getStringExtra("PACKAGE_NAME");
				L.v("yyy", "package_name is " + package_name);
				// One package name is rewritten to another so that both report under the same
				// name.
				if(package_name.equals("com.tencent.minihd.qq")) {
					package_name = "com.tencent.mobileqq";
				}
				if (isEmailIntent(package_name)) {
					EmailIn();
				} else {
					// When SmsReciver.isSmsReciver is true, SMS arrivals come through
					// SMS_NEW_IN_ACTION instead, and notifications from SMS packages go to
					// NOTIFICATION_SHOW.
					if (SmsReciver.isSmsReciver == false && isSMSIntent(package_name)) {
						SMSInbox(null);
					} else {
						NotifiacationShow(package_name);
						L.d("----->NotifiacationShow(pkg);");
					}
					
				}
			} else if (action.equals("NOTIFICATION_CHANGEED_REMOVED")) {
				String package_name = intent.getStringExtra("PACKAGE_NAME");
				if(package_name.equals("com.tencent.minihd.qq")) {
					package_name = "com.tencent.mobileqq";
				}
				if (isEmailIntent(package_name)) {
					EmailReaded();
				} else {
					if (SmsReciver.isSmsReciver == false && isSMSIntent(package_name)) {
						SMSInboxReaded(null);
					} else {
						NotifiacationRemoved(package_name);
						L.d("----->NotifiacationRemoved(pkg);(pkg);");
					}
				}
			} else if ("SMS_NEW_IN_ACTION".equals(action)) {
				// The number is kept so that smsOberver can detect later when that message has
				// been read.
				smsNumber = intent.getStringExtra("SMS_NEW_IN_ACTION");
				SMSInbox(smsNumber);
			}  else if (Intent.ACTION_DATE_CHANGED.equals(action)){
				L.i("PhoneEventListener system date set change " + SimpleDateUtils.getDateTimeString(new Date()));
			}  else if (Intent.ACTION_TIME_CHANGED.equals(action)){
				L.i("PhoneEventListener system time set change " + SimpleDateUtils.getDateTimeString(new Date()));
			}  else if (Intent.ACTION_TIME_TICK.equals(action)){
				L.i("PhoneEventListener system time update " + SimpleDateUtils.getDateTimeString(new Date()));
			}
		}
		
	};

	private ContentObserver smsOberver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {

			// Only the first inbox change after an arrival is checked; the number is cleared even
			// if that message is still unread, so reading it later sends no SMS_READED.
			if (smsNumber != null) {
				if (isSmsReadByNumber(smsNumber)) {
					SMSInboxReaded(smsNumber);
				}
				smsNumber = null;
			}
		}
	};

	private ContentObserver mCallLogObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Each call log change with an unread missed row sends CALL_MISSED again with the
			// first row's number, so the event can repeat while the row stays unread.
			Cursor cursor = mContext.getContentResolver().query(//下面的意思是未阅读(代表显示)
    				CallLog.Calls.CONTENT_URI, 
    				new String[]{CallLog.Calls.NUMBER}, 
    				"type=? and is_read=? and new=?", 
    				new String[]{"3", "0", "1"}, 
    				null);
			if (cursor != null) {
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					CallMissed(cursor.getString(0));
					hasMisscall = true;
					cursor.close();
				} else {
					cursor.close();
					cursor = mContext.getContentResolver().query(
							CallLog.Calls.CONTENT_URI, 
							null, 
							"type=? and new!=?", 
							new String[]{"3", "1"}, 
							null);
					if (cursor != null) {
						// Example: the count was 4 and is now 5 while hasMisscall is true, so
						// CALL_MISSED_READED is sent once and the flag is cleared. A later rise
						// from 5 to 6 sends nothing. The count is refreshed only on this branch.
						int preIncomming = readedIncoming;
						readedIncoming = cursor.getCount();
						if (hasMisscall && readedIncoming > preIncomming) {
							CallMissedReaded();
							hasMisscall = false;
						}
						cursor.close();						
					}
				}
			}
		}
		
	};
	
	/**
	 * Registering the same callback again is ignored, so each callback receives each event once.
	 */
	public void registerEventCallback(PhoneEventCallbak callback) {

		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void UnRegisterEventCallback(PhoneEventCallbak callback) {
		mCallbacks.remove(callback);
	}
	
	private void listenSystemPhone() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	}
	
	private void unlistenSystemPhone() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		
	}
	
	/**
	 * Reflects only the last state that PhoneCallListener received, which is idle until the first
	 * callback arrives.
	 */
	public boolean isPhoneIdle() {
		return (phoneState == TelephonyManager.CALL_STATE_IDLE);
	}
	
	public boolean isPhoneRinging() {
		return (phoneState == TelephonyManager.CALL_STATE_RINGING);
	}

	private void SMSInbox(String number) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.SMS_RECEIVED, number);
		}

	}

	private void SMSInboxReaded(String number) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.SMS_READED, number);
		}

	}

	private void EmailIn() {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.EMAIL_RECEIVED, null);
		}

	}

	private void EmailReaded() {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.EMAIL_READED, null);
		}

	}
	
	private void CallIncoming(String number) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.CALL_INCOMING, number);
		}
	}
	
	private void CallReaded(String number) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.CALL_READED, number);
		}
	}
	
	private void CallMissed(String number) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.CALL_MISSED, number);
		}
	}
	
	/**
	 * Sends an empty string rather than a number, because no single row is identified here.
	 */
	private void CallMissedReaded() {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.CALL_MISSED_READED, "");
		}
	}
	
	

	private void NotifiacationShow(String package_name) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.NOTIFICATION_SHOW, package_name);
			L.d("------->NotifiacationShow");
		}
	}

	private void NotifiacationRemoved(String package_name) {
		for (PhoneEventCallbak callBack : mCallbacks) {
			callBack.onPhoneEvent(PhoneEventType.NOTIFICATION_REMOVED, package_name);
		}
	}
	
	/**
	 * Reads a static flag kept by NotiService rather than querying the system settings.
	 */
	public boolean isNotiAccessibilityEnabled(){
		return NotiService.isNotificationAccessEnabled;
	}
	
	public void enableNotiAccessibility(){
		Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
		// NEW_TASK is needed because mContext may not be an Activity.
		intent.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK);	
		mContext.startActivity(intent);		
    }

	public static interface PhoneEventCallbak {
		void onPhoneEvent(PhoneEventType phoneEvent, String info);
	}

	/**
	 * Uses the powerManager obtained in the constructor.
	 */
	public boolean isScreenOn() {

		return powerManager.isScreenOn();
	}

	public static enum PhoneEventType {
		SMS_RECEIVED,
		SMS_READED,
		CALL_INCOMING,
		CALL_READED,
		CALL_MISSED,
		CALL_MISSED_READED,
		EMAIL_RECEIVED,
		EMAIL_READED,
		NOTIFICATION_SHOW,
		NOTIFICATION_REMOVED
	}

	/**
	 * Undoes each registration made in the constructor; unregisterReceiver throws
	 * IllegalArgumentException if quit runs twice. Only the given callback is removed, and any
	 * others stay in the list.
	 */
	public void quit(PhoneEventCallbak callback) {
		unlistenSystemPhone();
		mContext.unregisterReceiver(mReceiver);
		mContext.getContentResolver().unregisterContentObserver(mCallLogObserver);
		mContext.getContentResolver().unregisterContentObserver(smsOberver);
		if (callback != null) {
			mCallbacks.remove(callback);
		}
	
	}
}
