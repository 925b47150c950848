package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.bean.WatchBean;
import com.tallerix.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Main screen, step-history sync and keeping the link, against the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class MainSyncJobTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void syncShowsTodayThenLinkIsKeptAndUnpaired() throws Exception {
		// today's two slots end 10 min before now: the phone's clock zone puts now at about noon
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - (int) (System.currentTimeMillis() / 3600000L % 24))));
		try {
			syncShowsToday();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void syncShowsToday() throws Exception {
		// 120 slots of 10 steps a day ago, 300 idle slots (25 h), then 300 and 450 steps just now:
		// 17 packets, so the big-data path (fast link, reconnect, 0x0D) is taken
		final Watch watch = Watch.install();
		for (int i = 0; i < 120; i++) watch.addSteps(10);
		for (int i = 0; i < 300; i++) watch.addSteps(-1);
		watch.addSteps(300, 450);
		final BleService service = paired(watch);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView steps = (TextView) main.findViewById(R.id.tv_number);
		waitFor(() -> "750".equals(steps.getText().toString()));
		assertEquals("529 m", text(main, R.id.tv_m));
		assertEquals("33 kcal", text(main, R.id.tv_km));
		assertEquals("750", text(main, R.id.tv_reshft)); // the watch's own total (0x46)
		assertEquals(2, rows(0, watch).size());
		assertEquals(120, rows(1, watch).size() + rows(2, watch).size());
		assertTrue(count(watch, 0x06, 0x05) > 0); // the success reply clears the watch's records
		assertEquals("V1.0.000", service.getFwVersion());
		assertEquals(100, service.getBlePower());

		int auths = count(watch, 0x0a, 0x01);
		watch.drop();
		waitFor(() -> watch.isConnected() && service.isBleStateConn());
		idle();
		assertTrue(count(watch, 0x0a, 0x01) > auths);
		assertEquals("Connected", text(main, R.id.tv_bles));
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("BLE_GET_POWER".equals(sent.getAction())) assertNotNull(sent.getStringExtra("BLE_GET_FW_VERSION")); // SystemSet reads it
		}

		main.findViewById(R.id.rl_more).performClick();
		idle();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		int[] rows = {R.id.personalInformation, R.id.nfc, R.id.alarm, R.id.time, R.id.sport_setting, R.id.aboutSystem, R.id.help};
		Class<?>[] screens = {UserCenterInfo.class, NFCActivity.class, AlarmEventActivity.class, TimeActivity.class,
				SportSettingActivity.class, SystemSetActivity.class, HelpActivity.class};
		for (int i = 0; i < rows.length; i++) {
			pop.getContentView().findViewById(rows[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		pop.getContentView().findViewById(R.id.rl_ble_watch).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(UserDefaults.getUserDefault().getDeviceUUID());
		assertFalse(service.isBleStateConn());
		assertEquals("Not connected", text(main, R.id.tv_bles));
	}

	/** Packet time base (newest packet 0, FFFF empty packets, 5-min slots), checksum, index and >= 10000 rules. */
	@Test
	public void historyPacketsAreTimedCheckedAndOrdered() throws Exception {
		Watch watch = Watch.install(); // holds no steps: the screen's own sync finds 0 records
		BleService service = paired(watch);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> count(watch, 0x06, 0x02) > 0);
		idle();
		watch.push(0x06, 0x12, 3, 0); // three packets follow
		idle();
		int requests = count(watch, 0x06, 0x03);
		byte[] bad = packet(0, 100, 200, 0xffff);
		bad[19]++;
		feed(service, bad); // ignored: nothing requested next
		assertEquals(requests, count(watch, 0x06, 0x03));
		feed(service, packet(0, 100, 200, 0xffff)); // the watch sends it again
		feed(service, packet(2, 1, 2, 3, 4, 5, 6, 7, 8)); // not the one asked for: packet 1 is asked again
		feed(service, packet(1, 0xffff, 12)); // empty packet: 12 slots without records
		feed(service, packet(2, 10, 20, 12000, 40, 50, 60, 70, 80));
		assertEquals(requests + 3, count(watch, 0x06, 0x03));
		waitFor(() -> rows(0, watch).size() + rows(1, watch).size() == 9);
		List<WatchBean> stored = rows(1, watch);
		stored.addAll(rows(0, watch));
		long newest = stored.get(8).getDateTime().getTime();
		int[] steps = {10, 20, 40, 50, 60, 70, 80, 100, 200};
		int[] minutesBefore = {105, 100, 90, 85, 80, 75, 70, 5, 0};
		for (int i = 0; i < steps.length; i++) {
			assertEquals(steps[i], stored.get(i).getStep());
			assertEquals(minutesBefore[i] * 60000L, newest - stored.get(i).getDateTime().getTime());
		}
	}

	@Test
	public void lostPhoneAlarmRingsOnlyWhileTheLinkStaysDown() throws Exception {
		final Watch watch = Watch.install();
		final BleService service = paired(watch);
		List<MediaPlayer> rings = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
		PhoneNotiflyActivity settings = Robolectric.buildActivity(PhoneNotiflyActivity.class).setup().get();
		settings.findViewById(R.id.iv_fd_btn).performClick();
		idle();
		assertTrue(UserDefaults.getUserDefault().isLostNotifly());
		assertTrue(count(watch, 0x03, 0x03) > 0);

		watch.drop(); // back at once: no alarm
		waitFor(() -> watch.isConnected() && service.isBleStateConn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(rings.isEmpty());
		watch.setInRange(false); // gone for good: the phone rings after 10 s
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(rings.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, rings.size());
		assertTrue(rings.get(0).isPlaying());
		watch.setInRange(true); // back: the pending connect is answered
		waitFor(() -> watch.isConnected() && service.isBleStateConn());
	}

	/** The state pairing leaves (the watch's MAC stored), then the services come up and connect. */
	private BleService paired(Watch watch) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		BleService service = AndroidHost.startServices();
		waitFor(() -> count(watch, 0x0c, 0x01) > 0);
		return service;
	}

	private static void feed(BleService service, byte[] packet) {
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(Watch.DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		data.setValue(packet);
		service.onCharacteristicChanged(null, data);
		idle();
	}

	/** A history packet: [1..2] index, [3..18] up to 8 slots, [19] = sum + 38. */
	private static byte[] packet(int index, int... slots) {
		byte[] p = new byte[20];
		p[1] = (byte) index;
		for (int i = 0; i < slots.length; i++) {
			p[3 + 2 * i] = (byte) slots[i];
			p[4 + 2 * i] = (byte) (slots[i] >> 8);
		}
		int sum = 38;
		for (int i = 0; i < 19; i++) sum += p[i];
		p[19] = (byte) sum;
		return p;
	}

	private List<WatchBean> rows(int daysAgo, Watch watch) {
		Date day = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
		return new ArrayList<WatchBean>(new DBUtils(app).sportsDBUtils.queryOneDay(day, watch.device().getAddress()));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Frames 24 .. type sub .. the app wrote to the watch. */
	private static int count(Watch watch, int type, int sub) {
		int n = 0;
		for (byte[] f : watch.frames()) {
			if (f.length > 5 && f[0] == 0x24 && f[3] == type && f[4] == sub) n++;
		}
		return n;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// handler delays run on the looper's clock, the app's java.util.Timers (5 s fail timer) on the real one
		for (int i = 0; i < 2000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
