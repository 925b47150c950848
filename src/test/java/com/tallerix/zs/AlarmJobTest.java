/*
 * Robolectric end-to-end tests of the alarm screens against the Watch object, using the
 * TimeSetJobTest helpers to create the watch and service, advance the main looper and read the
 * frames the watch received. The first test goes from MainActivity's more menu into the alarm
 * list, switches and edits alarms, and checks that each change reaches the list, the local
 * AlarmEventPlan and the watch; it then makes the watch ring. The second makes changes while the
 * service is unbound; these must be saved locally and then sent once serviceConnected is called.
 * The third checks that the default alarms are added only once.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.AlarmEventPlan;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {

	@Test
	public void watchAlarmsAreReadSwitchedEditedAndRing() throws Exception {
		Watch watch = TimeSetJobTest.watch("0001");
		// Alarm slots 0 and 2 are preset before the service starts so the list has values to read;
		// slot 1 is left unset.
		watch.setAlarm(0, 7, 30, 0x40, 1, 1);
		watch.setAlarm(2, 21, 5, 0, 0, 1);
		TimeSetJobTest.start();
		// MainActivity's Alarm entry: reads the watch's alarms, then opens the list
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The more button opens a popup whose alarm item starts AlarmEventActivity, and the screen
		// is built from the intent MainActivity started.
		main.findViewById(R.id.rl_more).performClick();
		TimeSetJobTest.idle(100);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.alarm).performClick();
		AlarmEventActivity alarms = Robolectric.buildActivity(AlarmEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Three seconds of looper time let the alarm reads from the watch finish before the rows
		// are checked.
		TimeSetJobTest.idle(3000);
		ListView list = (ListView) alarms.findViewById(R.id.lv_notifly_listview);
		// Times are shown zero-padded as HH:mm, so 21 h 5 min reads 21:05.
		assertEquals("07:30", time(list, 0));
		assertEquals("21:05", time(list, 2));
		assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.alarm_event_item_open_type)).isChecked());

		// Switching slot 1 on must send this exact frame, and the watch then reports the slot as
		// {0, 0, 0, 0, 1}, with the last value being its on state.
		list.getChildAt(1).findViewById(R.id.alarm_event_item_open_type).performClick();
		TimeSetJobTest.idle(500);
		assertTrue(TimeSetJobTest.hex(watch).contains("24 09 02 09 01 00 00 00 00 02 01 0D"));
		assertArrayEquals(new int[]{0, 0, 0, 0, 1}, watch.alarm(1));

		// Tapping row 0 starts the detail screen for a result; the screen is built from that
		// intent so it edits the same slot.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(alarms).getNextStartedActivityForResult().intent;
		AlarmEventDetailActivity detail = Robolectric.buildActivity(AlarmEventDetailActivity.class, open).setup().get();
		detail.findViewById(R.id.rl_alarm_detail_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picks 6:45 and confirms; the subtitle_7 click below toggles bit 0x80 of the repeat
		// value.
		picker.updateTime(6, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		detail.findViewById(R.id.ll_alarm_detail_subtitle_7).performClick();
		detail.findViewById(R.id.rl_back).performClick();
		// Robolectric does not deliver results back by itself, so the detail screen's result code
		// is handed to the list directly.
		shadowOf(alarms).receiveResult(open, shadowOf(detail).getResultCode(), null);
		TimeSetJobTest.idle(500);
		assertEquals("06:45", time(list, 0));
		// The repeat value was 0x40, and flipping 0x80 gives 0xC0; the stored alarm time counts
		// minutes, so 6 * 60 + 45 = 405.
		assertArrayEquals(new int[]{6, 45, 0xC0, 1, 1}, watch.alarm(0));
		assertEquals(405, new AlarmEventPlan(alarms).getAlarmEventPlan(0).getAlarmTime());

		Context app = RuntimeEnvironment.getApplication();
		// Gives the default alarm ringtone a 5000 ms duration so the MediaPlayer the app creates
		// can prepare and play; the create listener keeps that player for the checks below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		final MediaPlayer[] ring = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);
		// Once the watch rings, the app must be both playing the ringtone and vibrating.
		watch.alarmRing();
		TimeSetJobTest.idle(500);
		assertTrue(ring[0].isPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void alarmsSwitchedAndEditedBeforeTheServiceBindsAreSavedAndSentOnceItBinds() throws Exception {
		Watch watch = TimeSetJobTest.watch("0001");
		BleService service = TimeSetJobTest.start();
		// Unbinding before the screens open means their changes are made with no service to send
		// them through.
		TimeSetJobTest.unbound();
		AlarmEventActivity alarms = Robolectric.buildActivity(AlarmEventActivity.class).setup().get();
		ListView list = (ListView) alarms.findViewById(R.id.lv_notifly_listview);
		boolean open = new AlarmEventPlan(alarms).getAlarmEventPlan(1).isOpenType();
		// The switch is saved to AlarmEventPlan at once, flipping whatever state slot 1 had.
		list.getChildAt(1).findViewById(R.id.alarm_event_item_open_type).performClick();
		assertEquals(!open, new AlarmEventPlan(alarms).getAlarmEventPlan(1).isOpenType());

		int repeat = new AlarmEventPlan(alarms).getAlarmEventPlan(0).getRepeatTime();
		Intent edit = new Intent(alarms, AlarmEventDetailActivity.class).putExtra(AlarmEventActivity.ALARM_INDEX, 0);
		AlarmEventDetailActivity detail = Robolectric.buildActivity(AlarmEventDetailActivity.class, edit).setup().get();
		detail.findViewById(R.id.ll_alarm_detail_subtitle_7).performClick();
		detail.findViewById(R.id.rl_back).performClick();
		// Back still returns RESULT_OK without a service, and the 0x80 flip is already in the
		// stored repeat value.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(repeat ^ 0x80, new AlarmEventPlan(alarms).getAlarmEventPlan(0).getRepeatTime());

		// Connecting the service to both screens sends the saved changes. The watch then holds
		// slot 1's flipped on state and slot 0's flipped repeat value, and the detail screen
		// finishes.
		alarms.serviceConnected(service);
		detail.serviceConnected(service);
		TimeSetJobTest.idle(500);
		assertEquals(open ? 0 : 1, watch.alarm(1)[4]);
		assertEquals(repeat ^ 0x80, watch.alarm(0)[2]);
		assertTrue(detail.isFinishing());

		// left within the second the sync dialog shows: it goes with the screen
		ActivityController<AlarmEventActivity> left = Robolectric.buildActivity(AlarmEventActivity.class).setup();
		// Taken right after setup, before any looper time passes, so it is still the sync dialog.
		Dialog sync = ShadowDialog.getLatestDialog();
		left.pause().stop().destroy();
		assertFalse(sync.isShowing());
	}

	@Test
	public void defaultAlarmsAreAddedOnFirstLaunchOnly() {
		// Three default alarms already exist once the application has started, and running
		// onCreate a second time must not add three more.
		assertEquals(3, UserDefaults.getUserDefault().getAlarmEventList().length());
		((BApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(3, UserDefaults.getUserDefault().getAlarmEventList().length());
	}

	/**
	 * getChildAt counts only visible rows, so the row index matches the alarm slot only while all
	 * rows are on screen.
	 */
	private static String time(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.alarm_event_item_time)).getText().toString();
	}
}
