package com.tallerix.zs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.prireto.p0063.R;
import com.tallerix.w05.ble.SimpleBleUtils;
import com.tallerix.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** BleService/SimpleBleUtils against the stand-in watch: find, connect, authorize, version and battery. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
	private static final String AUTH = "24 04 02 0A 01 03 0E", VERSION = "24 04 02 0C 01 01 0E";
	private final List<Intent> heard = new ArrayList<Intent>();

	/** Runs main-looper tasks in time order for ms of looper time, at most 300 tasks (a reconnect loop must not hang the test). */
	private static void run(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		for (int i = 0; i < 300; i++) {
			long next = main.getNextScheduledTaskTime().toMillis();
			if (next == 0 || next > end) break;
			main.runOneTask();
		}
	}

	/** The service as the app starts it; SearchActivity scans, lists the watch and its row is tapped. */
	private BleService pickWatch(Watch watch) {
		IntentFilter filter = new IntentFilter("BLE_GET_POWER");
		filter.addAction("AUTHORIZATION_SUCCESS");
		filter.addAction("AUTHORIZATION_FAILURE");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		BleService service = AndroidHost.startServices();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		watch.scanIn();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) search.findViewById(R.id.search_listView);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		run(5000);
		return service;
	}

	private List<String> heard() {
		List<String> out = new ArrayList<String>();
		for (Intent i : heard) out.add(i.getAction());
		return out;
	}

	private static List<String> frames(Watch watch) {
		List<String> out = new ArrayList<String>();
		for (byte[] f : watch.frames()) {
			StringBuilder sb = new StringBuilder();
			for (byte x : f) sb.append(String.format(" %02X", x));
			out.add(sb.toString().trim());
		}
		return out;
	}

	@Test
	public void findsConnectsAuthorizesAndReadsVersionAndBattery() {
		Watch watch = Watch.install();
		watch.version = "V2.1.007";
		watch.battery = 57;
		BleService service = pickWatch(watch);

		List<String> frames = frames(watch);
		assertEquals(AUTH, frames.get(0));
		assertTrue(frames.toString(), frames.indexOf(VERSION) > 0);
		assertTrue(SimpleBleUtils.IsAuthorized);
		assertTrue(service.isBleStateConn());
		assertEquals(watch.device().getAddress(), service.getDevice_UUID());
		Intent power = heard.get(heard.size() - 1);
		assertEquals(heard().toString(), "BLE_GET_POWER", power.getAction());
		assertTrue(heard().indexOf("AUTHORIZATION_SUCCESS") >= 0);
		assertEquals(57, power.getIntExtra("BLE_GET_POWER", -1));
		assertEquals("V2.1.007", power.getStringExtra("BLE_GET_FW_VERSION"));
		assertEquals("V2.1.007", BleService.FW_Version);
	}

	@Test
	public void refusedAuthorizationDropsTheLink() {
		Watch watch = Watch.install();
		watch.refuseAuth(true);
		BleService service = pickWatch(watch);

		assertEquals(AUTH, frames(watch).get(0));
		assertFalse(frames(watch).contains(VERSION));
		assertTrue(heard().contains("AUTHORIZATION_FAILURE"));
		assertFalse(heard().contains("AUTHORIZATION_SUCCESS"));
		assertFalse(SimpleBleUtils.IsAuthorized);
		assertFalse(service.isBleStateConn());
		List<BluetoothGatt> links = shadowOf(watch.device()).getBluetoothGatts();
		assertEquals("no reconnect", 1, links.size());
		assertTrue(shadowOf(links.get(0)).isClosed());
	}
}
