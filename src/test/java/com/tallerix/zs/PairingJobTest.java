package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.ble.SimpleBleUtils;
import com.tallerix.w05.data.UUIDBean;
import com.tallerix.watch.Watch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First start, search, connect and authorization, with the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class PairingJobTest {

	/**
	 * Frames in the form frames() gives: upper-case hex bytes joined by single spaces. The tests
	 * expect AUTH_PAIRING first after a fresh pick, AUTH_KNOWN first for a known watch or one
	 * picked by name, and STEP_TARGET among the settings sent once authorization succeeds.
	 */
	private static final String AUTH_PAIRING = "24 04 02 0A 01 03 0E", AUTH_KNOWN = "24 04 02 0A 01 04 0F",
			STEP_TARGET = "24 08 02 0A 01 29 10 27 00 00 6B";

	private Watch watch;
	private BleService service;
	/**
	 * Set by searchList; tipScreen and the assertions on search.get() need it to have run first.
	 */
	private ActivityController<SearchActivity> search;

	@Before
	public void setUp() {
		// Both flags are static, so each test sets them rather than inheriting what an earlier
		// test left.
		BleService.isCompulsorylicensing = false;
		SimpleBleUtils.IsAuthorized = false;
		// the phone's Bluetooth is on (the shadow adapter starts off and enable() broadcasts no state change)
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		watch = Watch.install();
		service = AndroidHost.startServices();
		// Runs the tasks that startup queued for the current instant without moving the clock.
		idle(Duration.ZERO);
	}

	/**
	 * Advances the main looper's clock by d and runs every task that falls due on the way; with
	 * Duration.ZERO only tasks already due run.
	 */
	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so a second call gives the following
	 * start; null means nothing was started since the last check.
	 */
	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Hex with no separators, the form the broadcast record is stored in; a negative byte prints
	 * as its unsigned value, e.g. {0x0A, (byte) 0xF4} gives "0AF4".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** The service links the watch by its address, as after a restart, and the link settles. */
	private void link() {
		// Connects by address alone, with no scan; six seconds of looper time is what the tests
		// allow for link and authorization before asserting.
		service.bleUtils.toConn(watch.device().getAddress());
		idle(Duration.ofSeconds(6));
		assertTrue(watch.isConnected());
	}

	/**
	 * Renders every frame received so far, e.g. bytes 0x24 0x03 become "24 03"; substring(1) drops
	 * the space put before the first byte. Nothing is cleared, so callers wanting only new frames
	 * slice by an earlier size.
	 */
	private List<String> frames() {
		List<String> out = new ArrayList<String>();
		for (byte[] f : watch.frames()) {
			StringBuilder sb = new StringBuilder();
			for (byte b : f) sb.append(String.format(" %02X", b));
			out.add(sb.substring(1));
		}
		return out;
	}

	/** SearchActivity's scan lists the watch as one row. */
	private ListView searchList() {
		// setup() starts the scan before the watch advertises, so scanIn reaches a running scan;
		// exactly one row is required.
		search = Robolectric.buildActivity(SearchActivity.class).setup();
		watch.scanIn();
		idle(Duration.ZERO);
		ListView list = (ListView) search.get().findViewById(R.id.search_listView);
		assertEquals(1, list.getAdapter().getCount());
		return list;
	}

	private static void choose(ListView list) {
		// Clicks row 0 with a freshly built row view and id 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** Choosing the listed watch connects; returns the intent of the tip screen SearchActivity opens. */
	private Intent chooseWatch() {
		choose(searchList());
		return tipScreen();
	}

	/**
	 * Runs the main looper one task at a time, checking for a started activity after each and
	 * stopping at the first. If 50 tasks pass with none, tip stays null and the class-name check
	 * throws, failing the test.
	 */
	private Intent tipScreen() {
		Intent tip = null;
		for (int i = 0; i < 50 && tip == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			tip = shadowOf(search.get()).getNextStartedActivity();
		}
		assertEquals(ConnectTipActivity.class.getName(), tip.getComponent().getClassName());
		return tip;
	}

	@Test
	public void firstRunFindsPairsAndRemembersTheWatch() {
		// For a watch not in the database, the tip screen is expected to start
		// FirstTimeSetActivity and finish itself and the search screen.
		ConnectTipActivity tip = Robolectric.buildActivity(ConnectTipActivity.class, chooseWatch()).setup().get();
		assertEquals(FirstTimeSetActivity.class.getName(), next(tip));
		assertTrue(tip.isFinishing() && search.get().isFinishing());
		idle(Duration.ofSeconds(6));
		// pairing-mode authorization, hands held for the first setup, then the settings sent after authorization
		List<String> expected = Arrays.asList(AUTH_PAIRING, "24 04 02 0C 01 01 0E", "24 03 02 05 01 06",
				"24 05 02 04 04 FF FF 06", "24 08 02 04 03 17 00 06 00 02 26", "24 04 02 03 07 01 0B", STEP_TARGET,
				"24 05 02 0A 01 05 00 10");
		List<String> sent = frames();
		// removeAll drops every copy of this frame wherever it appears, so the order check covers
		// only the other frames, however often it was sent.
		sent.removeAll(Arrays.asList("24 03 02 01 AA AB"));
		assertEquals(expected, sent);
		// The broadcast record is stored as hex() text, and the device address as the device UUID.
		assertEquals(hex(watch.scanRecord()), UserDefaults.getUserDefault().getBroadcast_Information());
		assertEquals(watch.device().getAddress(), UserDefaults.getUserDefault().getDeviceUUID());
	}

	@Test
	public void storedBroadcastKeepsBytesOf0x80AndAbove() {
		search = Robolectric.buildActivity(SearchActivity.class).setup();
		byte[] record = watch.scanRecord();
		// a TX power element (-12 dBm) after the name
		System.arraycopy(new byte[]{2, 0x0a, (byte) 0xf4}, 0, record, 22, 3);
		// The altered record goes straight to each registered scan callback, because scanIn would
		// send the watch's own record. Bytes 22 to 24 become 02 0A F4, so hex(record) holds
		// "020AF4" from character 44, with the byte above 0x7F kept as two digits.
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(watch.device(), -60, record);
		}
		idle(Duration.ZERO);
		choose((ListView) search.get().findViewById(R.id.search_listView));
		assertEquals(hex(record), UserDefaults.getUserDefault().getBroadcast_Information());
	}

	@Test
	public void goodConnectShowsNoFailureAfterTheTimeout() {
		chooseWatch();
		// 31 seconds lets any connect timeout fire; getLatestDialog must return a dialog created
		// during the connect, and after a good link it must not be showing.
		idle(Duration.ofSeconds(31));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void screensClosedBeforeTheServiceBindsCloseCleanly() {
		// SearchActivity is created and destroyed with no looper run in between, so its service
		// binding cannot complete; ConnectTipActivity gets no intent and stops at create(), yet
		// back must still finish it.
		Robolectric.buildActivity(SearchActivity.class).create().destroy();
		ConnectTipActivity tip = Robolectric.buildActivity(ConnectTipActivity.class).create().get();
		tip.onBackPressed();
		assertTrue(tip.isFinishing());
	}

	@Test
	public void failedConnectOffersARetryThatConnects() {
		ListView list = searchList();
		// the watch leaves before it is chosen
		watch.setInRange(false);
		// The watch is out of range when chosen; 31 seconds later no screen has started, the
		// connect_fail toast was shown and the failure dialog is up.
		choose(list);
		idle(Duration.ofSeconds(31));
		assertNull(next(search.get()));
		assertEquals(search.get().getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());

		watch.setInRange(true);
		// With the watch back in range, the confirm button closes the dialog and retries;
		// tipScreen then requires ConnectTipActivity to open.
		failed.findViewById(R.id.connect_again_confirm_tv).performClick();
		assertFalse(failed.isShowing());
		tipScreen();
	}

	@Test
	public void refusedAuthorizationDropsTheLinkAndCloses() {
		watch.refuseAuth(true);
		Intent tipIntent = chooseWatch();
		// the refusal is on its way; a second request would now be accepted
		watch.refuseAuth(false);
		ConnectTipActivity tip = Robolectric.buildActivity(ConnectTipActivity.class, tipIntent).setup().get();
		// Three seconds after the tip screen opens, it must have finished without starting another
		// screen, the service must report no link and every GATT to the device must be closed.
		idle(Duration.ofSeconds(3));
		assertTrue(tip.isFinishing());
		assertNull(next(tip));
		assertNull(next(search.get()));
		assertFalse(service.isBleStateConn());
		for (BluetoothGatt g : shadowOf(watch.device()).getBluetoothGatts()) assertTrue(shadowOf(g).isClosed());
		// asked once, not again after the refusal
		assertEquals(1, Collections.frequency(frames(), AUTH_PAIRING));
		// STEP_TARGET belongs to the settings sent after authorization, so it must be absent, and
		// no address is stored.
		assertFalse(frames().contains(STEP_TARGET));
		assertNull(UserDefaults.getUserDefault().getDeviceUUID());
	}

	@Test
	public void typedNameConnectsOnlyTheWatchOfThatName() {
		ActivityController<BleSearchActivity> typed = Robolectric.buildActivity(BleSearchActivity.class).setup();
		EditText input = (EditText) typed.get().findViewById(R.id.san_search_edit);
		// With a name that is not the watch's, no GATT may be opened to the device after scanning,
		// and the screen stays open.
		input.setText("ELETTA-X99");
		typed.get().findViewById(R.id.san_search_send).performClick();
		watch.scanIn();
		idle(Duration.ofSeconds(2));
		assertTrue(shadowOf(watch.device()).getBluetoothGatts().isEmpty());
		assertFalse(typed.get().isFinishing());

		// With the device's own name, the watch connects and the screen finishes with RESULT_OK.
		input.setText(watch.device().getName());
		typed.get().findViewById(R.id.san_search_send).performClick();
		watch.scanIn();
		idle(Duration.ofSeconds(2));
		assertTrue(watch.isConnected());
		assertTrue(typed.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(typed.get()).getResultCode());
		// The first round sent nothing, so get(0) is the first frame of this connect.
		assertEquals(AUTH_KNOWN, frames().get(0));
	}

	@Test
	public void setupScanConnectsTheWatchItFindsAndGoesOnToTimeSet() {
		BleTypeActivity type = Robolectric.buildActivity(BleTypeActivity.class).setup().get();
		// The scan button starts BleScanActivity, built here from that intent; once the watch
		// advertises, it connects with pairing authorization, and both screens finish as
		// TimeSetActivity starts.
		type.findViewById(R.id.iv_ble_type_btn_san).performClick();
		BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class, shadowOf(type).getNextStartedActivity()).setup().get();
		watch.scanIn();
		idle(Duration.ofSeconds(3));
		assertEquals(AUTH_PAIRING, frames().get(0));
		assertTrue(scan.isFinishing() && type.isFinishing());
		assertEquals(TimeSetActivity.class.getName(), next(scan));
	}

	@Test
	public void pairScreenKeepsTheConnectingWordingWhenItsScanEndsForTheConnect() {
		PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		watch.scanIn();
		idle(Duration.ofSeconds(1));
		assertTrue(watch.isConnected());
		// One second after advertising, the link is up and the help text must stay hidden.
		assertFalse(pair.findViewById(R.id.tv_gethelp).getVisibility() == View.VISIBLE);
	}

	@Test
	public void autoConnectReachesTheRememberedWatch() {
		// The watch advertises only after the request, and the link must be up within three
		// seconds.
		service.bleUtils.toConnAuto(watch.device().getAddress());
		watch.scanIn();
		idle(Duration.ofSeconds(3));
		assertTrue(watch.isConnected());
	}

	@Test
	public void connectWatchReachesTheSelectedWatch() {
		// The device is selected first; toConnectWatch then connects to that selection with no
		// scan.
		service.bleUtils.selectSensorDevice(watch.device());
		service.bleUtils.toConnectWatch();
		idle(Duration.ofSeconds(3));
		assertTrue(watch.isConnected());
	}

	@Test
	public void serialCodeIsAskedInTwoParts() {
		link();
		service.bleUtils.toReadInCode();
		idle(Duration.ofSeconds(1));
		assertTrue(frames().contains("24 03 02 85 11 96"));
		// the watch answers the first part (sub-type 1, 14 characters); the second is asked next
		watch.push(0x15, 0x01, 'S', 'N', '2', '0', '1', '7', '0', '6', '0', '1', '0', '0', '0', '1');
		// The reply pushed above is type 0x15, sub-type 0x01 and 14 characters; after it, the
		// second request must go out.
		idle(Duration.ofSeconds(1));
		assertTrue(frames().contains("24 03 02 85 12 97"));
	}

	@Test
	public void newWatchHandsTakeASmallSecondCountInTheLowByte() {
		// The broadcast record is stored before link(), and the time frame checked below is the
		// one expected with it.
		UserDefaults.getUserDefault().setBroadcast_Information("02010606FF5037303033");
		link();
		// 00:02:00 is 120 seconds: high byte 00, low byte 78
		service.toUpdateWatchTime(0, 2, 0);
		idle(Duration.ofSeconds(1));
		// toString() joins frames with ", ", and the searched text holds no comma, so a match lies
		// inside a single frame.
		assertTrue(frames().toString().contains("23 01 06 31 81 01 02 02 01 00 78"));
	}

	@Test
	public void knownWatchGoesToMainAndIsReconnectedAfterADrop() {
		// A UUIDBean with the watch's address marks it as known, so ConnectTipActivity goes to
		// MainActivity instead of first-time setup.
		UUIDBean known = new UUIDBean();
		known.setUuid(watch.device().getAddress());
		new DBUtils(service).sportsDBUtils.insert(known);
		ActivityController<ConnectTipActivity> tip = Robolectric.buildActivity(ConnectTipActivity.class, chooseWatch()).setup();
		assertEquals(MainActivity.class.getName(), next(tip.get()));
		assertTrue(search.get().isFinishing());
		// Both screens are destroyed before the drop, so the reconnect must come from BleService
		// alone; sent marks how many frames came before it.
		tip.pause().stop().destroy();
		search.pause().stop().destroy();
		idle(Duration.ofSeconds(6));
		int sent = frames().size();

		// the watch ends the link: BleService connects again and authorizes as a known watch
		watch.drop();
		idle(Duration.ofSeconds(6));
		List<String> again = frames();
		// Only frames after the drop are kept; the first must be the known-watch authorization,
		// and the settings must follow again.
		again = again.subList(sent, again.size());
		assertTrue(watch.isConnected());
		assertEquals(AUTH_KNOWN, again.get(0));
		assertTrue(again.contains(STEP_TARGET));
	}
}
