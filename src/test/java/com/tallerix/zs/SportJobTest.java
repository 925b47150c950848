/*
 * Robolectric tests of the step history, target and settings screens, run against a Watch object
 * preloaded with three step slots. connect starts the services and polls until a given settings
 * frame reaches the watch; syncedToday then opens MainActivity and waits until the 600 synced
 * steps are stored across today and yesterday. sent compares watch frames byte for byte from a
 * given index, so a check sees only what one action sent, and idle pairs looper time with a short
 * real sleep. The last test builds a version 1 database directly and checks that DBUtils upgrades
 * it and does not store a repeated batch twice.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.SportsDBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.bean.WatchBean;
import com.tallerix.w05.data.UvEntity;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SportJobTest {
	private Watch watch;

	/** Connects the stand-in watch, holding 3 five-minute slots of 600 steps, and waits for the settings burst. */
	private void connect() throws Exception {
		// Bluetooth is switched on, the watch is installed with slots of 100, 200 and 300 steps,
		// and its address is saved so the services connect to it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		watch = Watch.install();
		watch.addSteps(100, 200, 300);
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		AndroidHost.startServices();
		// Polls in 100 ms steps, for up to 100 rounds, until this frame appears among all frames;
		// the loop ends without failing if the frame never arrives.
		for (int i = 0; i < 100 && !sent(0, 0x24, 0x05, 0x02, 0x0a, 0x01, 0x05, 0, 0x10); i++) {
			idle(100);
		}
	}

	/** Whether the watch received the frame since the from-th frame. */
	private boolean sent(int from, int... frame) {
		byte[] f = new byte[frame.length];
		// The cast keeps the low 8 bits, so values such as 0xbb become negative bytes and match
		// the frames as sent.
		for (int i = 0; i < f.length; i++) f[i] = (byte) frame[i];
		// Searching from index from skips frames sent before an action, as when a caller passes
		// the frame count taken just before it.
		for (byte[] w : watch.frames().subList(from, watch.frames().size())) {
			if (Arrays.equals(f, w)) return true;
		}
		return false;
	}

	/** MainActivity syncs the history; returns the steps stored for today (the rest fell on yesterday). */
	private int syncedToday() throws Exception {
		connect();
		Robolectric.buildActivity(MainActivity.class).setup();
		Date now = new Date();
		// Polls for up to 150 rounds of 100 ms until today's and yesterday's steps add up to 600,
		// the sum of the three slots; the assertion fails if they never do.
		for (int i = 0; i < 150 && steps(now) + steps(new Date(now.getTime() - 86400000L)) < 600; i++) {
			idle(100);
		}
		assertEquals(600, steps(now) + steps(new Date(now.getTime() - 86400000L)));
		return steps(now);
	}

	private static int steps(Date day) {
		int sum = 0;
		// Queries under getBeforeDeviceUUID, and the 600 total that syncedToday checks must be
		// found under that id.
		for (WatchBean b : new DBUtils(RuntimeEnvironment.getApplication()).sportsDBUtils.queryOneDay(day,
				UserDefaults.getUserDefault().getBeforeDeviceUUID())) {
			sum += b.getStep();
		}
		return sum;
	}

	private static void idle(int ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The real sleep gives background threads a moment after the looper time advances.
		Thread.sleep(10);
	}

	/** Draws the screen, so the visible chart runs its onDraw over the data. */
	private static void draw(Activity a) {
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the window must already be laid out;
		// Bitmap.createBitmap throws on a zero width or height.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails straight away if the screen started a different activity than the caller expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void historyFromWatchShowsByDayWeekMonthAndTargetReachesWatch() throws Exception {
		int today = syncedToday(), older = 600 - today;
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and the table maps Monday to 1 and Sunday
		// to 7, giving the days so far in a Monday-start week including today; monthDays is the
		// days so far this month.
		int weekDays = new int[]{7, 1, 2, 3, 4, 5, 6}[c.get(Calendar.DAY_OF_WEEK) - 1], monthDays = c.get(Calendar.DAY_OF_MONTH);

		SportActivity sport = Robolectric.buildActivity(SportActivity.class).setup().get();
		idle(200);
		assertEquals(String.valueOf(today), text(sport, R.id.tv_sport_center_text2));
		draw(sport);

		SportTwoActivity history = Robolectric.buildActivity(SportTwoActivity.class).setup().get();
		idle(600);
		assertEquals(String.valueOf(today), text(history, R.id.tv_sport_center_text2));
		draw(history);
		// Each left arrow moves the record view on, first from day to week, then from week to
		// month.
		history.findViewById(R.id.sport_iv_left).performClick();
		draw(history);
		assertEquals(history.getString(R.string.week_record), text(history, R.id.tv_record));
		// The week average includes the older steps only when the week holds more than today. With
		// today 400, older 200 and weekDays 3, (400 + 200) / 3 = 200, while on a Monday it is 400
		// / 1; the division is integer.
		assertEquals(String.valueOf((today + (weekDays > 1 ? older : 0)) / weekDays), text(history, R.id.tv_sport_center_text2));
		history.findViewById(R.id.sport_iv_left).performClick();
		draw(history);
		assertEquals(history.getString(R.string.month_record), text(history, R.id.tv_record));
		// The month uses the same rule, with the day of the month as the divisor.
		assertEquals(String.valueOf((today + (monthDays > 1 ? older : 0)) / monthDays), text(history, R.id.tv_sport_center_text2));

		// a new sedentary interval: picked on the wheel, saved, and sent to the watch
		history.findViewById(R.id.iv_title_btn_set).performClick();
		SportTargetActivity target = next(history, SportTargetActivity.class);
		// Wheel index 5 is confirmed here, and the saved sitting target then reads 30.
		target.findViewById(R.id.sport_target_sit_time).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(SportTargetActivity.SIT_ID)).setCurrentItem(5);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		// The frame count before saving, so sent looks only at what the save produced.
		int before = watch.frames().size();
		target.findViewById(R.id.title_btn_right_text).performClick();
		idle(200);
		assertEquals(30, UserDefaults.getUserDefault().getSitTarget());
		assertTrue(target.isFinishing());
		// The exact frame the save must send to the watch.
		assertTrue(sent(before, 0x24, 0x05, 0x02, 0x0a, 0x01, 0x05, 30, 0x2e));

		// a WeChat share of the history hands on the screen's picture
		history.findViewById(R.id.rl_share_sport).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wechat).performClick();
		// The started intent carries the send intent as its EXTRA_INTENT, and that intent's
		// EXTRA_STREAM must point to a non-empty image file.
		Intent send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// the share board hands the screenshot on to the share stand-in
		sport.findViewById(R.id.rl_share_sport).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qq).performClick();
		Intent chooser = shadowOf(sport).getNextStartedActivity();
		// This path starts a chooser whose inner intent is a send.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void pickersKeepValueOnCancelAndSettingsSendTheirFrames() throws Exception {
		connect();
		SportTargetActivity target = Robolectric.buildActivity(SportTargetActivity.class).setup().get();
		// Item 0 is picked and then cancelled, so the step target stays at 10000; the sleep picker
		// is confirmed without being moved, leaving 8.
		target.findViewById(R.id.sport_target_step).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(SportTargetActivity.STEP_ID)).setCurrentItem(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_cancel).performClick();
		target.findViewById(R.id.sport_target_sleep).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		target.findViewById(R.id.title_btn_right_text).performClick();
		assertEquals(10000, UserDefaults.getUserDefault().getStepTarget());
		assertEquals(8, UserDefaults.getUserDefault().getSleepTarget());

		SportSettingActivity setting = Robolectric.buildActivity(SportSettingActivity.class).setup().get();
		// a sedentary pick of 25 stays, though the watch first answers with the minutes it held
		setting.findViewById(R.id.rl_sport_notifly).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(SportSettingActivity.SIT_ID)).setCurrentItem(5);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		// Half a second of looper time lets the watch reply before the label and the stored value
		// are checked, and both must still show 25.
		idle(500);
		assertEquals("25" + setting.getString(R.string.sport_target_sit_company), text(setting, R.id.sport_notifly_time));
		assertEquals(25, UserDefaults.getUserDefault().getSitTarget());
		setting.findViewById(R.id.rl_sport_target).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(SportSettingActivity.STEP_ID)).setCurrentItem(11);
		// Counted before confirming, so the check below sees only the frame the new step target
		// produced.
		int before = watch.frames().size();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		idle(1000);
		// Index 11 on this wheel gives 6000, which is saved, shown with its unit and sent as this
		// exact frame.
		assertEquals(6000, UserDefaults.getUserDefault().getStepTarget());
		assertEquals("6000" + setting.getString(R.string.sport_target_step_company), text(setting, R.id.sport_notifly_target));
		assertTrue(sent(before, 0x24, 0x08, 0x02, 0x0a, 0x01, 0x29, 0x70, 0x17, 0, 0, 0xbb));
	}

	@Test
	public void tabsClearAndSaveWorkBeforeTheServiceBinds() throws Exception {
		// With the service unbound, every click below runs with no service; the test passes if
		// none of them throws and the values still save.
		TimeSetJobTest.unbound();
		SportActivity sport = Robolectric.buildActivity(SportActivity.class).setup().get();
		idle(200);
		// Switching to the sleep tab must select it and deselect the step tab.
		sport.findViewById(R.id.tv_sport_btn_sleep).performClick();
		assertTrue(sport.findViewById(R.id.tv_sport_btn_sleep).isSelected());
		assertFalse(sport.findViewById(R.id.tv_sport_btn_step).isSelected());

		SportTargetActivity target = Robolectric.buildActivity(SportTargetActivity.class).setup().get();
		// Clearing everything and saving must still finish the screen.
		target.findViewById(R.id.sport_target_clear_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
		target.findViewById(R.id.title_btn_right_text).performClick();
		assertTrue(target.isFinishing());

		SportSettingActivity setting = Robolectric.buildActivity(SportSettingActivity.class).setup().get();
		setting.findViewById(R.id.rl_sport_clean).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
		setting.findViewById(R.id.rl_sport_target).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(SportSettingActivity.STEP_ID)).setCurrentItem(11);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		setting.findViewById(R.id.rl_sport_notifly).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		// The step target chosen on the settings screen is saved even though no service is bound.
		assertEquals(6000, UserDefaults.getUserDefault().getStepTarget());

		// The more menu opens, and the screen is destroyed, with no service bound.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.rl_more).performClick();
		idle(100);
		main.pause().stop().destroy();
	}

	/** A database left at version 1 is upgraded, and a batch synced again is stored once. */
	@Test
	public void oldDatabaseUpgradesAndResyncStoresOnce() throws Exception {
		// A helper fixed at version 1 creates only the old sports table and has an empty
		// onUpgrade, leaving an old-format file for DBUtils to upgrade.
		SQLiteOpenHelper v1 = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), DBUtils.DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(SportsDBUtils.CREATE_SPORTS_TABLE_SQ_1_0);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening the database forces the file to be written, and closing it lets DBUtils open it
		// again at the current version.
		v1.getWritableDatabase();
		v1.close();
		Date noon = new Date(1425297600500L);
		// Two records for device AA, 300000 ms, or five minutes, apart.
		List<WatchBean> batch = Arrays.asList(new WatchBean(new Date(noon.getTime() - 300000L), 100, 0, 15, 8, 10000, 2),
				new WatchBean(noon, 200, 0, 15, 8, 10000, 2));
		SportsDBUtils db = new DBUtils(RuntimeEnvironment.getApplication()).sportsDBUtils;
		// The first insert reports true; the same batch again reports false and adds nothing, so
		// the day still holds 2 rows.
		assertTrue(db.insertByList(batch, "AA"));
		assertFalse(db.insertByList(batch, "AA"));
		assertEquals(2, db.queryOneDay(noon, "AA").size());
		// UV values can be stored in the upgraded database.
		assertTrue(db.insertUvValue(new UvEntity()));
		// Opening at DB_VERSION with an explicit error handler, then closing, must not throw.
		new DBUtils(RuntimeEnvironment.getApplication(), DBUtils.DB_NAME, null, DBUtils.DB_VERSION, new DefaultDatabaseErrorHandler()).close();
	}
}
