package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.view.UVRingView;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UvJobTest {

	/** Connects a stand-in watch of the given model code (scan record 06 FF 'P' + code) with MainActivity showing. */
	private static MainActivity connected(String model, String scanHex) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Watch watch = Watch.install("C0:FF:EE:00:00:02", "ELETTA-W05", model);
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		UserDefaults.getUserDefault().setBroadcast_Information(scanHex);
		AndroidHost.startServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Set before the loop, because settingsSent reads this field.
		pushes = watch;
		// At most 100 rounds of 100 ms of looper time, about 10 s, are spent waiting; if the frame
		// never comes, the method returns anyway.
		for (int i = 0; i < 100 && !settingsSent(); i++) {
			idle(100);
		}
		return main;
	}

	private static Watch pushes;

	/** The settings burst after authorization ends with the sedentary frame 24 05 02 0A 01 05. */
	private static boolean settingsSent() {
		for (byte[] f : pushes.frames()) {
			// Each frame the app wrote is checked; a match is eight bytes long, with command 0x0a
			// and value 5 at index 5.
			if (f.length == 8 && f[3] == 0x0a && f[5] == 0x05) return true;
		}
		return false;
	}

	private static void idle(int ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The short real sleep lets the background storing thread run; idling the looper alone
		// does not advance other threads.
		Thread.sleep(10);
	}

	/** UV pushes are stored by a background thread: waits for the rows. */
	private static int rows(int expected) throws InterruptedException {
		DBUtils db = new DBUtils(RuntimeEnvironment.getApplication());
		// Polls every 20 ms of looper time for up to 100 rounds and returns the count it finds, so
		// an absent row gives a smaller number rather than an error.
		for (int i = 0; i < 100 && db.sportsDBUtils.getUVData(null, 0, true).size() < expected; i++) {
			idle(20);
		}
		return db.sportsDBUtils.getUVData(null, 0, true).size();
	}

	@Test
	public void pushesFromUvWatchAreListedShownAndShared() throws Exception {
		MainActivity main = connected("2005", "02010606FF5032303035");
		pushes.uv(350);
		idle(1100);
		pushes.uv(1650);
		idle(100);
		// After the 1100 ms gap between the two pushes, both pushes are expected to be stored as
		// separate rows.
		assertEquals(2, rows(2));
		assertEquals(15, ((UVRingView) main.findViewById(R.id.iv_uv)).getUVValue());

		UVActivity uv = Robolectric.buildActivity(UVActivity.class).setup().get();
		idle(200);
		ListView list = uv.findViewById(R.id.uv_listView);
		assertEquals(2, list.getAdapter().getCount());
		// The newest reading comes first: position 0 shows 15 and position 1 shows 4, matching the
		// ring's 15.
		assertEquals("15", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_uv_index)).getText());
		assertEquals("4", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_uv_index)).getText());
		assertEquals(uv.getString(R.string.uv_prompt5), ((TextView) uv.findViewById(R.id.tv_uv_point)).getText());
		assertTrue(uv.findViewById(R.id.iv_uv_glass).isSelected());

		// a phone slow to draw the screen: the screenshot takes longer than 200 ms
		((ViewGroup) uv.findViewById(R.id.rl_uv_content)).addView(new View(uv) {
			@Override
			protected void onDraw(Canvas canvas) {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
				}
			}
		}, 0, new LinearLayout.LayoutParams(10, 10));
		idle(100);
		uv.findViewById(R.id.rl_share).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qzone).performClick();
		Intent chooser = shadowOf(uv).getNextStartedActivity();
		// The share intent sits inside the chooser as EXTRA_INTENT and must carry an EXTRA_STREAM
		// image.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "sdcard/Smart/screen.png").isFile());

		UVSettingActivity setting = Robolectric.buildActivity(UVSettingActivity.class).setup().get();
		setting.findViewById(R.id.rl_nv_notifly).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(UVSettingActivity.UV_ID)).setCurrentItem(7);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confrim).performClick();
		assertEquals(7, UserDefaults.getUserDefault().getUVTarget());
		// A fresh activity has to read the chosen target 7 back from the store.
		setting = Robolectric.buildActivity(UVSettingActivity.class).setup().get();
		assertEquals("7", ((TextView) setting.findViewById(R.id.uv_notifly_time)).getText());
	}

	@Test
	public void familyWithoutUvStoresNoPush() throws Exception {
		connected("0001", "02010606FF5030303031");
		// The settings burst shows that the link came up, so any missing row is owed to the model
		// and not to a dropped connection.
		assertTrue(settingsSent());
		pushes.uv(800);
		idle(300);
		// Asking for one row makes rows() wait through all its rounds, giving the push time to be
		// stored; the count must still be 0.
		assertEquals(0, rows(1));
	}
}
