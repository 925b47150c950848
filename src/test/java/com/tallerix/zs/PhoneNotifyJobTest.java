package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.eventlistener.NotiService;
import com.tallerix.eventlistener.PhoneEventListener;
import com.tallerix.w05.utils.BlacklistUtils;
import com.tallerix.watch.Watch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

/** Calls, SMS and other apps' notifications forwarded to the watch (job A10, with the watch's reject push of A12). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneNotifyJobTest.EndCallShadow.class)
public class PhoneNotifyJobTest {
	/**
	 * Notify frames as sent() renders them: eight bytes in hex with no spaces. The _CLEARED forms
	 * are expected when the same event ends.
	 */
	private static final String CALL = "2405020201000407", CALL_CLEARED = "2405020202000408", SMS = "240502020100080B",
			WECHAT = "2405020201020005", FACEBOOK = "2405020201200023", EMAIL = "2405020201004043",
			EMAIL_CLEARED = "2405020202004044";

	/** Counts TelecomManager.endCall, which Robolectric's own shadow ignores. */
	@Implements(TelecomManager.class)
	public static class EndCallShadow extends ShadowTelecomManager {
		/**
		 * Static, so it adds up across tests; the test that checks it sets it to 0 first.
		 */
		static int ended;

		@Implementation
		public boolean endCall() {
			ended++;
			// Reports the call as ended, as a successful endCall would.
			return true;
		}
	}

	/** The phone's contacts as ContactsContract shows them: one phone data row per number. */
	public static class Contacts extends ContentProvider {
		/**
		 * In-memory database (create(null)), so each provider instance starts empty and nothing
		 * outlives the test.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// One table standing for ContactsContract.Data, with the number in data1 as
			// Phone.NUMBER has it.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, sort_key TEXT, mimetype TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored: every query under the authority reads the same table with the
			// caller's projection, selection and order.
			return db.query("data", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert is stamped as a phone row, so a selection on the phone mimetype finds
			// rows that were added without one.
			values.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			db.insert("data", null, values);
			// Returns the URI it was given, not a row URI.
			return uri;
		}

		/**
		 * Update and delete also ignore the URI and work on the whole table by selection.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("data", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("data", selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The phone's call log, empty; it keeps each cursor it hands out. */
	public static class CallLogs extends Contacts {
		/**
		 * Static so the test can inspect the cursors the registered provider handed out; the test
		 * clears it first.
		 */
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets a new empty cursor with only a NUMBER column, so the listener finds
			// no calls.
			Cursor cursor = new MatrixCursor(new String[] { CallLog.Calls.NUMBER });
			cursors.add(cursor);
			return cursor;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private Watch watch;

	/**
	 * Twenty steps of 100 ms run two seconds of main-looper time, so tasks posted with short
	 * delays along the way also run.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The stored watch connects and authorizes as BleService starts; notification access is granted. */
	private void connect() {
		// Listing this package's NotiService in enabled_notification_listeners is how notification
		// access shows as granted.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				app.getPackageName() + "/" + NotiService.class.getName());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		watch = Watch.install();
		// With the watch address stored as the device UUID, starting the services connects it
		// without any screen.
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		AndroidHost.startServices();
		// Up to 20 idle() rounds, 40 seconds of looper time, stopping once the watch is connected.
		for (int i = 0; i < 20 && !watch.isConnected(); i++) {
			idle();
		}
		assertTrue(watch.isConnected());
		// Discards the frames sent while connecting, so each test's first sent() sees only its
		// own.
		sent();
	}

	/** The notify frames (24 05 02 02 ...) the watch got since the last call, as hex. */
	private List<String> sent() {
		// Runs two seconds first, so queued sends reach the watch before the frames are read.
		idle();
		List<String> out = new ArrayList<String>();
		for (byte[] f : watch.frames()) {
			// Keeps only 8-byte frames whose fourth byte is 2; longer connection and settings
			// frames drop out.
			if (f.length == 8 && f[3] == 2) {
				StringBuilder s = new StringBuilder();
				for (byte b : f) s.append(String.format("%02X", b));
				out.add(s.toString());
			}
		}
		// Emptying the watch's list is what limits the next call to later frames.
		watch.frames().clear();
		return out;
	}

	private void call(int state, String number) {
		// The shadow's call-state change reaches the app's phone-state listener together with the
		// number.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
	}

	/** The radio's SMS_RECEIVED broadcast: one 3GPP SMS-DELIVER PDU from the number, text "A". */
	private void sms(String number) {
		// Phone digits go two to a byte in swapped order, padded with F when odd: "5551234"
		// becomes "5551234F" and then 55 15 32 F4.
		String digits = number.length() % 2 == 1 ? number + "F" : number;
		// The address length counts digits, not bytes: 07 for "5551234".
		StringBuilder hex = new StringBuilder("0004").append(String.format("%02X81", number.length()));
		for (int i = 0; i < digits.length(); i += 2) hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
		// The tail is the same for every message built here.
		hex.append("0000").append("52107221000000").append("0141");
		byte[] pdu = new byte[hex.length() / 2];
		// Two hex characters per byte; the string always has even length, so pdu.length is exact.
		for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// Sent as an ordinary broadcast carrying the pdus array and the 3gpp format extra.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
	}

	/** Another app posts a notification; the system hands it to the app's listener. */
	private StatusBarNotification post(NotiService listener, String pkg) {
		Notification n = new Notification.Builder(app, "chat").setContentTitle("hello").build();
		// Built by hand for the given package with id 1 and uid 10123, then handed straight to the
		// listener, standing in for the system.
		StatusBarNotification posted = new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, 0, n, Process.myUserHandle(),
				System.currentTimeMillis());
		listener.onNotificationPosted(posted);
		return posted;
	}

	/**
	 * child 0 clicks the whole row as an item click with id equal to position; any other value
	 * clicks the view with that id inside a freshly built row.
	 */
	private static void clickRow(ListView list, int position, int child) {
		View row = list.getAdapter().getView(position, null, list);
		if (child == 0) {
			list.performItemClick(row, position, position);
		} else {
			row.findViewById(child).performClick();
		}
	}

	@Test
	public void callSmsEmailAndAppNotificationReachTheWatchWhileTheirSwitchIsOn() {
		connect();
		EndCallShadow.ended = 0;
		// Created directly; it gets notifications only through post() and onNotificationRemoved
		// below.
		NotiService listener = Robolectric.setupService(NotiService.class);

		// every switch starts off: nothing reaches the watch
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		sms("5551234");
		post(listener, "com.whatsapp");
		assertEquals(Arrays.asList(), sent());

		PhoneNotiflyActivity reminders = Robolectric.buildActivity(PhoneNotiflyActivity.class).setup().get();
		// Tapping the call, SMS and email switches once each turns them on.
		reminders.findViewById(R.id.iv_phone_btn).performClick();
		reminders.findViewById(R.id.iv_sms_btn).performClick();
		reminders.findViewById(R.id.iv_email_btn).performClick();
		AppNotiflyActivity apps = Robolectric.buildActivity(AppNotiflyActivity.class).setup().get();
		// Row 5 of the app list is switched on through its notifly_item_type view; the
		// com.whatsapp post below relies on it.
		clickRow((ListView) apps.findViewById(R.id.lv_notifly_listview), 5, R.id.notifly_item_type);

		// a call rings, then is answered
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals(Arrays.asList(CALL), sent());
		call(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		// Going off-hook after ringing sends the cleared form of the call frame.
		assertEquals(Arrays.asList(CALL_CLEARED), sent());
		call(TelephonyManager.CALL_STATE_IDLE, "");

		// a call rings and the watch rejects it
		call(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals(Arrays.asList(CALL), sent());
		// The watch's reject push must clear the call on the watch and end it on the phone exactly
		// once.
		watch.rejectCall();
		assertEquals(Arrays.asList(CALL_CLEARED), sent());
		assertEquals(1, EndCallShadow.ended);
		call(TelephonyManager.CALL_STATE_IDLE, "");

		sms("5551234");
		assertEquals(Arrays.asList(SMS), sent());
		post(listener, "com.whatsapp");
		// A single com.whatsapp notification is expected to give these two frames, in this order.
		assertEquals(Arrays.asList(WECHAT, FACEBOOK), sent());
		// Posting and then removing the mail app's notification gives the email frame, then its
		// cleared form.
		listener.onNotificationRemoved(post(listener, "com.google.android.gm"));
		assertEquals(Arrays.asList(EMAIL, EMAIL_CLEARED), sent());

		// switched off again on the screen
		reminders.findViewById(R.id.iv_sms_btn).performClick();
		// A second tap turns SMS off, so an SMS then sends nothing.
		sms("5551234");
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	public void onlyContactsSwitchedOnInTheirListGetThrough() {
		connect();
		// With both switches on, only the per-contact types set below decide.
		UserDefaults.getUserDefault().setCallNotifly(true);
		UserDefaults.getUserDefault().setSmsNotifly(true);
		contacts();

		// Ann switched on for calls, Bob for SMS
		PhoneSetActivity callList = Robolectric.buildActivity(PhoneSetActivity.class).setup().get();
		// Each idle lets the list load before a row is clicked; row 0 of the call list is taken as
		// Ann, row 1 of the SMS list as Bob.
		idle();
		clickRow((ListView) callList.findViewById(R.id.lv_notifly_listview), 0, 0);
		PhoneSetActivity smsList = Robolectric.buildActivity(PhoneSetActivity.class,
				new Intent(app, PhoneSetActivity.class).putExtra(PhoneSetActivity.CALL_TYPE, false)).setup().get();
		idle();
		clickRow((ListView) smsList.findViewById(R.id.lv_notifly_listview), 1, 0);
		idle();

		// Set after the lists, these route calls and SMS through the per-contact lists.
		UserDefaults.getUserDefault().setCallNotiflyType(UserDefaults.CallNotiflyType.CALL_SET);
		UserDefaults.getUserDefault().setSmsNotiflyType(UserDefaults.SmsNotiflyType.SMS_SET);
		call(TelephonyManager.CALL_STATE_RINGING, "5550002");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		sms("5550001");
		// A call from Bob and an SMS from Ann are each on the wrong list, so nothing is sent.
		assertEquals(Arrays.asList(), sent());
		call(TelephonyManager.CALL_STATE_RINGING, "5550001");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		sms("5550002");
		// The call from 5550001 is expected to match Ann's stored "555 0001" despite the space;
		// with Bob's SMS, this gives CALL then SMS.
		assertEquals(Arrays.asList(CALL, SMS), sent());
	}

	@Test
	public void blackListFollowsThePhoneContactsAndKeepsTheSwitches() {
		// No connect(): the black list is checked without a watch.
		ContentProvider phone = contacts();
		PhoneSetActivity screen = Robolectric.buildActivity(PhoneSetActivity.class).setup().get();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.lv_notifly_listview);
		// Ann's call switch is turned on before the contacts change.
		clickRow(list, 0, 0);

		// Ann renamed, Bob gone, Cy new: the merge updates, removes and adds; the open list reloads
		ContentValues v = new ContentValues();
		v.put("display_name", "Ann Lee");
		v.put("sort_key", "Ann Lee");
		// The changes go to the provider directly; only the notifyChange below tells the app.
		phone.update(ContactsContract.Data.CONTENT_URI, v, "contact_id = ?", new String[] { "1" });
		phone.delete(ContactsContract.Data.CONTENT_URI, "contact_id = ?", new String[] { "2" });
		addContact(3, "Cy", "5550003");
		app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		idle();
		// Each row is read as name, number and isCallOn. Ann keeps her switch under the new name,
		// Bob is gone, and Cy arrives with it off.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			BlacklistUtils.BlackItem item = (BlacklistUtils.BlackItem) list.getAdapter().getItem(i);
			rows.add(item.name + " " + item.number + " " + item.isCallOn);
		}
		assertEquals(Arrays.asList("Ann Lee 555 0001 true", "Cy 5550003 false"), rows);
	}

	@Test
	public void screensTakeTapsWhileTheWatchServiceIsAway() {
		// The services start, but no watch is installed.
		AndroidHost.startServices();
		ActivityController<BleSearchActivity> search = Robolectric.buildActivity(BleSearchActivity.class).setup();
		PhoneNotiflyActivity reminders = Robolectric.buildActivity(PhoneNotiflyActivity.class).setup().get();
		idle();
		// Both screens are told their service went away, and later taps must work without it.
		search.get().serviceDisconnected();
		reminders.serviceDisconnected();

		((EditText) search.get().findViewById(R.id.san_search_edit)).setText("W07");
		search.get().findViewById(R.id.san_search_send).performClick();
		search.get().findViewById(R.id.san_search_cancel).performClick();
		// Cancel after send must still give RESULT_CANCELED and finish the screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search.get()).getResultCode());
		assertTrue(search.get().isFinishing());
		search.destroy();

		// the switches and the quiet hours are kept on the phone
		reminders.findViewById(R.id.iv_wurao_btn).performClick();
		reminders.findViewById(R.id.iv_fd_btn).performClick();
		// Each picker opens a dialog, and its positive button accepts the time shown.
		for (int picker : new int[] { R.id.phone_notifly_filter_start, R.id.phone_notifly_filter_end }) {
			reminders.findViewById(picker).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Both settings land in UserDefaults even with no service.
		assertTrue(UserDefaults.getUserDefault().getIsFilterNotifly());
		assertTrue(UserDefaults.getUserDefault().isLostNotifly());
	}

	@Test
	public void eventListenerClosesItsCallLogCursorsAndQuitsItsObservers() {
		CallLogs.cursors.clear();
		// Registered under CallLog.AUTHORITY, so the listener's call-log queries reach CallLogs.
		Robolectric.setupContentProvider(CallLogs.class, CallLog.AUTHORITY);
		PhoneEventListener listener = new PhoneEventListener(app, app.getPackageName());
		// A call-log change makes the listener query; after two seconds, every cursor it got must
		// be closed.
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		idle();
		for (Cursor cursor : CallLogs.cursors) {
			assertTrue(cursor.isClosed());
		}

		listener.quit(null);
		assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms/inbox")).size());
	}

	/** Ann and Bob in the phone's contacts; the app's black list copies them when contacts change. */
	private ContentProvider contacts() {
		// Returned so a test can change rows behind the app's back.
		ContentProvider phone = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		addContact(1, "Ann", "555 0001");
		addContact(2, "Bob", "5550002");
		// This notifyChange is what makes the app copy the contacts into its black list.
		app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		idle();
		return phone;
	}

	private void addContact(int id, String name, String number) {
		ContentValues v = new ContentValues();
		v.put("contact_id", id);
		v.put("display_name", name);
		v.put("data1", number);
		v.put("sort_key", name);
		// Goes through the resolver, so Contacts.insert adds the phone mimetype.
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}
}
