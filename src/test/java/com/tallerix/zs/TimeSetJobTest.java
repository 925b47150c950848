/*
 * Robolectric tests that drive the app's time-setting screens and check the frames a Watch
 * receives, compared as spaced uppercase hex strings. Each test that talks to a watch calls
 * watch() first, so the paired address and broadcast model are stored, and then start(), which
 * waits until BleService reports a connection. A test then records how many frames exist and
 * drives the screens by clicks, key events and touch drags. Only the frames after that count are
 * compared, checking which frames appear and in what order. Stored set-time status in UserDefaults
 * and the main looper are shared by the tests and the helpers.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.utils.StatisTimerUtil;
import com.tallerix.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class TimeSetJobTest {
	/**
	 * Expected frames in the format hex(byte[]) produces. The OLD frames are used with model
	 * "0001" and the NEW ones with model "7003".
	 */
	private static final String HANDS_OLD = "24 06 02 05 03 03 1E 2D 56", HANDS_NEW = "23 01 06 31 81 01 02 02 01 31 65 9B",
			RELEASE_OLD = "24 03 02 05 02 07", HOLD_NEW = "23 01 05 31 81 04 02 04 FF 00 E9", RELEASE_NEW = "23 01 05 31 81 04 02 04 F0 00 EA";

	@Test
	public void firstSetSendsDraggedHandsToAnOldWatchAndAnswersItsTimeRequest() throws Exception {
		Watch watch = watch("0001");
		start();
		// firstSet waits for this frame, sent after the screen opens, before it drags any hand.
		List<String> sent = firstSet(watch, "24 03 02 05 01 06");
		// indexOf matches by prefix, so the remaining bytes of those frames are not pinned.
		int hands = sent.indexOf(HANDS_OLD), world = indexOf(sent, "24 0A 02 04 01 ");
		// If hands is -1 the first clause fails, so this also checks that the hands frame was sent
		// before the other two.
		assertTrue(hands >= 0 && world > hands && sent.indexOf(RELEASE_OLD) > world);

		// Taking the count first makes the check see only what askTime triggers.
		int before = watch.frames().size();
		watch.askTime();
		idle(500);
		assertTrue(indexOf(since(watch, before), "24 0A 02 04 01 ") >= 0);
	}

	@Test
	public void firstSetSendsDraggedHandsToANewWatchInItsOwnFrames() throws Exception {
		Watch watch = watch("7003");
		start();
		List<String> sent = firstSet(watch, HOLD_NEW);
		int hands = sent.indexOf(HANDS_NEW), date = indexOf(sent, "23 01 0A 31 81 01 01 01 ");
		assertTrue(hands >= 0 && date > hands && sent.indexOf(RELEASE_NEW) > date);
		// No frame with the old-model hands prefix may reach the new-model watch.
		assertEquals(-1, indexOf(sent, "24 06 02 05 03 "));
	}

	@Test
	public void timeActivityStepsTheHandsThroughItsStoredStatus() throws Exception {
		Watch watch = watch("7003");
		start();
		UserDefaults.getUserDefault().setSetTime(TimeActivity.SET_TIME_AGAIN);
		ActivityController<TimeActivity> cancelled = Robolectric.buildActivity(TimeActivity.class).setup();
		stepHands(cancelled.get());
		// Three steps from SET_TIME_AGAIN leave the stored status at BEGIN_TO_SMALL.
		assertEquals(TimeActivity.BEGIN_TO_SMALL, UserDefaults.getUserDefault().getSetTime());
		int before = watch.frames().size();
		// Tapping the bottom layout and then destroying the screen must restore SET_TIME_AGAIN and
		// send RELEASE_NEW without HANDS_NEW.
		cancelled.get().findViewById(R.id.time_bottom_layout).performClick();
		cancelled.pause().stop().destroy();
		idle(200);
		List<String> sent = since(watch, before);
		assertEquals(TimeActivity.SET_TIME_AGAIN, UserDefaults.getUserDefault().getSetTime());
		assertTrue(sent.contains(RELEASE_NEW) && !sent.contains(HANDS_NEW));

		TimeActivity screen = Robolectric.buildActivity(TimeActivity.class).setup().get();
		stepHands(screen);
		View next = screen.findViewById(R.id.time_clock_sure_tv);
		// Three more taps on the sure view reach OVER_SET_TIME, and the fourth sends the hands and
		// the release.
		for (int dial = 0; dial < 3; dial++) {
			next.performClick();
		}
		assertEquals(TimeActivity.OVER_SET_TIME, UserDefaults.getUserDefault().getSetTime());
		before = watch.frames().size();
		next.performClick();
		// The release is sent off the main thread, so it is awaited rather than read after an
		// idle.
		await(watch, RELEASE_NEW, before);
		sent = since(watch, before);
		assertTrue(sent.indexOf(HANDS_NEW) >= 0 && indexOf(sent, "23 01 0A 31 81 01 01 01 ") > sent.indexOf(HANDS_NEW));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void setTimeTappedBeforeTheServiceBindsHoldsAnOldWatchOnceItConnects() throws Exception {
		Watch watch = watch("0001");
		BleService service = start();
		// The service is started first and then made unbindable, so the new screen never gets it
		// by binding.
		unbound();
		UserDefaults.getUserDefault().setSetTime(TimeActivity.CLICK_TO_SET_TIME);
		ActivityController<TimeActivity> screen = Robolectric.buildActivity(TimeActivity.class).setup();
		screen.get().findViewById(R.id.time_clock_sure_tv).performClick();
		// The real sleep gives app threads and Timers time to run, and idle then drains what they
		// posted to the main looper.
		Thread.sleep(300);
		idle(200);
		MainActivity.mTimer.cancel();
		int before = watch.frames().size();
		// Hands over the service directly, the way a completed binding would.
		screen.get().serviceConnected(service);
		await(watch, "24 03 02 05 01 06", before);
		screen.pause().stop().destroy();
	}

	@Test
	public void timeConfirmedBeforeTheServiceBindsLeavesTheScreen() {
		unbound();
		// Both screens share the save and confirm view ids, so one loop checks both.
		for (Class<? extends Activity> type : Arrays.asList(TimeSetActivity.class, TimeThereSetActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			screen.get().findViewById(R.id.iv_time_save).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
			idle(200);
			assertTrue(screen.get().isFinishing());
			screen.pause().stop().destroy();
		}
		// FirstTimeSetActivity uses tv_time_save where the other two screens use iv_time_save.
		FirstTimeSetActivity first = Robolectric.buildActivity(FirstTimeSetActivity.class).setup().get();
		first.findViewById(R.id.tv_time_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
		idle(200);
		assertTrue(first.isFinishing());
	}

	@Test
	public void firstSetLeavesForTheMainScreenOnlyOnAFirstBackPress() {
		unbound();
		FirstTimeSetActivity screen = Robolectric.buildActivity(FirstTimeSetActivity.class).setup().get();
		// Clearing first means only activities started by the key presses below are seen.
		shadowOf(screen).clearNextStartedActivities();
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// This constructor sets a repeat count of 1, and that repeated back press must neither
		// start MainActivity nor finish the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		// A back press with a repeat count of 0 opens MainActivity.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void setTimeResetTimerRestartsAndFiresWhenAlreadyDestroyed() throws Exception {
		MainActivity.mContxt = RuntimeEnvironment.getApplication();
		// The private static Timer is read by reflection to check whether rescheduling replaces
		// it.
		Field field = StatisTimerUtil.class.getDeclaredField("mSetTimeTimer");
		field.setAccessible(true);
		StatisTimerUtil.sceduleSetTime();
		Timer first = (Timer) field.get(null);
		StatisTimerUtil.sceduleSetTime();
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
			// so the second sceduleSetTime call must cancel the first Timer.
			first.schedule(new StatisTimerUtil.SetTimerTask(), 60000);
			fail("the first countdown still runs");
		} catch (IllegalStateException cancelled) {
		}
		StatisTimerUtil.destroySetTime();
		UserDefaults.getUserDefault().setSetTime(TimeActivity.SET_TIME_AGAIN);
		// Running the task directly after destroySetTime must still reset the status to
		// CLICK_TO_SET_TIME.
		new StatisTimerUtil.SetTimerTask().run();
		assertEquals(TimeActivity.CLICK_TO_SET_TIME, UserDefaults.getUserDefault().getSetTime());
	}

	/** Screens opened from now on never get the service: as if it has not connected yet. */
	static void unbound() {
		Application app = RuntimeEnvironment.getApplication();
		// From here on, bindService to BleService fails in this application.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleService.class));
	}

	/** Drags hour, minute and second to 3:30:45 on the first-time screen, saves and confirms. */
	private static List<String> firstSet(Watch watch, String hold) throws Exception {
		// The count is taken before the screen is built, so the hold frame sent when it opens is
		// found.
		int before = watch.frames().size();
		FirstTimeSetActivity screen = Robolectric.buildActivity(FirstTimeSetActivity.class).setup().get();
		await(watch, hold, before);
		View clock = screen.findViewById(R.id.time_set_timeset_view);
		screen.findViewById(R.id.time_set_2_hour_title).performClick();
		// Right edge at mid height for the hour, bottom centre for the minute and left edge at mid
		// height for the second, which is 3:30:45 on a dial.
		drag(clock, clock.getWidth() - 1, clock.getHeight() / 2);
		screen.findViewById(R.id.time_set_2_min_title).performClick();
		drag(clock, clock.getWidth() / 2, clock.getHeight() - 1);
		screen.findViewById(R.id.time_set_2_sec_title).performClick();
		drag(clock, 1, clock.getHeight() / 2);
		// A new baseline, so the returned frames start with what the save and confirm send.
		before = watch.frames().size();
		screen.findViewById(R.id.tv_time_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
		idle(500);
		assertTrue(screen.isFinishing());
		return since(watch, before);
	}

	/** TimeActivity from "set again": hour, minute and second in turn, each dragged (to 3:30:45). */
	private static void stepHands(Activity screen) {
		View clock = screen.findViewById(R.id.time_clock), next = screen.findViewById(R.id.time_clock_sure_tv);
		int[][] to = {{clock.getWidth() - 1, clock.getHeight() / 2}, {clock.getWidth() / 2, clock.getHeight() - 1}, {1, clock.getHeight() / 2}};
		for (int[] p : to) {
			// Each tap moves the screen to the next hand before that hand is dragged.
			next.performClick();
			drag(clock, p[0], p[1]);
		}
	}

	private static void drag(View v, int x, int y) {
		// Each drag starts at the top centre of the view, then moves to the target and lifts
		// there, 10 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The stand-in watch of the given model (e.g. "0001" C001, "7003" C007) as the paired one. */
	static Watch watch(String model) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Watch watch = Watch.install("C0:FF:EE:00:00:01", "ELETTA-W05", model);
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		// A fixed prefix followed by each model character as two hex digits, so "7003" appends
		// "37303033".
		StringBuilder info = new StringBuilder("02010606FF50");
		for (char c : model.toCharArray()) {
			info.append(String.format("%02X", (int) c));
		}
		UserDefaults.getUserDefault().setBroadcast_Information(info.toString());
		return watch;
	}

	/** Starts the services; BleService connects to the stored watch and sends its settings. */
	static BleService start() {
		BleService service = AndroidHost.startServices();
		// Advances the main looper by 4 s, in 100 ms steps.
		idle(4000);
		assertTrue(service.isBleStateConn());
		return service;
	}

	static void idle(int ms) {
		// Integer division means 150 gives one step and anything under 100 gives none.
		for (int i = 0; i < ms / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits (at most 5 s) for a frame, sent after the first {@code from} ones, that a Timer or a thread of the app sends. */
	static void await(Watch watch, String frame, int from) throws InterruptedException {
		// At most 250 passes of 20 ms, about 5 s of real time, and each pass drains the main
		// looper.
		for (int i = 0; i < 250 && !since(watch, from).contains(frame); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(frame, since(watch, from).contains(frame));
	}

	/** The frames after the first {@code from}, read once: the app's Timers may add more meanwhile. */
	static List<String> since(Watch watch, int from) {
		List<String> all = hex(watch);
		// from must not exceed the frame count, otherwise subList throws
		// IndexOutOfBoundsException.
		return all.subList(from, all.size());
	}

	static List<String> hex(Watch watch) {
		List<String> out = new ArrayList<String>();
		for (byte[] f : watch.frames()) {
			out.add(hex(f));
		}
		return out;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// The %02X format turns a negative byte into its unsigned form, so -1 prints as FF.
			// Each byte after the first is preceded by a single space.
			sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static int indexOf(List<String> frames, String prefix) {
		for (int i = 0; i < frames.size(); i++) {
			if (frames.get(i).startsWith(prefix)) return i;
		}
		return -1;
	}
}
