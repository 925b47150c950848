/*
 * Tests the settings screen, the firmware update and the app update. A local HTTP server is
 * reached through the JVM proxy properties, a Watch object records each frame the app writes, and
 * PgyUpdateManager returns whatever description the test sets. In the server case,
 * SystemSetActivity finds the newer zip, offers its release note, downloads and unzips it under
 * the OTA folder, and starts OTAUpdateActivity, which sends the image to the watch. Other tests
 * cover the local file list, a watch that goes silent, leaving or cancelling early, a missed data
 * block and the app-update dialog. The @After hook resets the global state each test changes.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pgyersdk.update.PgyUpdateManager;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.server.FirmwareServer;
import com.tallerix.watch.Watch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A16: system settings, firmware update (server download or local .bin) and app update. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {
	/**
	 * Gives each test a fresh folder for fw.bin files and server content, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FirmwareServer server;
	/**
	 * Target of the unzip: the first test expects P0062_V1.01/fw.bin under it and checks the
	 * folder is gone after a successful update.
	 */
	private final File ota = new File(Environment.getExternalStorageDirectory(), "OTA");

	@After
	public void stopServer() {
		if (server != null) server.stop();
		// The update description and the proxy properties are JVM-wide, so they are cleared here
		// or they would reach later tests.
		PgyUpdateManager.setUpdateDescription(null);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The firmware server stand-in serves the folder, and ota.example is routed to it. */
	private void serve(File folder) throws Exception {
		server = FirmwareServer.start(folder);
		// http.proxyHost and http.proxyPort are the standard JVM proxy properties, so plain http
		// requests go to the local server whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	private static Watch connect(int battery) {
		// Bluetooth is switched on before the services start, so they have an enabled adapter to
		// reach the watch through.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Watch watch = Watch.install();
		watch.battery = battery;
		// Storing the watch's address as the paired device makes the started services connect to
		// this watch.
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		AndroidHost.startServices();
		// Ten 500 ms steps give 5 s of looper time for the link to come up before it is asserted.
		for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(watch.isConnected());
		return watch;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (250 ms steps) until the condition holds; HTTP, unzip and OTA timers use real threads. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 240 rounds, that is 60 s of looper time and about 6 s of real sleep; if the
		// condition never holds, the final assert fails.
		for (int i = 0; i < 240 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	/**
	 * Counted in the write log to tell how many handshakes were sent.
	 */
	private static final byte[] STEP1 = {0x24, 4, 2, 0x0b, (byte) 0x9d, 0x2b, (byte) 0xd3}; // no check file: the default bytes

	/** The intent that opens an update screen on a local fw.bin holding image(size). */
	private Intent updateOf(int size) throws Exception {
		File bin = tmp.newFile("fw.bin");
		// newFile fails if the name already exists, so a test can call updateOf only once.
		Files.write(bin.toPath(), image(size));
		// Only FILE_PATH is set; callers add FILE_LOCAL themselves when a test needs it.
		return new Intent().putExtra("FILE_PATH", bin.getPath());
	}

	private static byte[] image(int size) {
		byte[] b = new byte[size];
		// Each byte is i * 7 + 3 cut to 8 bits, so order errors show; for example index 37 gives
		// 262, stored as 6.
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + 3);
		return b;
	}

	private static void zip(File file, Object... nameAndBytes) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments alternate entry name and content, so their count must be even; a null
			// content makes an empty entry.
			for (int i = 0; i < nameAndBytes.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
				if (nameAndBytes[i + 1] != null) z.write((byte[]) nameAndBytes[i + 1]);
			}
		}
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static int count(Watch watch, byte[] frame) {
		int n = 0;
		// Only whole-frame matches count, so a frame with the same start but different bytes after
		// it is not counted.
		for (byte[] f : watch.frames()) n += Arrays.equals(f, frame) ? 1 : 0;
		return n;
	}

	@Test
	public void newerFirmwareOnTheServerIsDownloadedUnzippedAndSentToTheWatch() throws Exception {
		byte[] bin = image(100);
		File folder = tmp.newFolder();
		// The V0.99 zip is older than the watch and is not offered; the .txt with the V1.01 base
		// name supplies the release note shown in the offer.
		zip(new File(folder, "P0062_V1.01.zip"), "fw.bin", bin, "checkFile.chk", new byte[]{0x12, 0x34});
		Files.write(new File(folder, "P0062_V1.01.txt").toPath(), "Faster sync".getBytes("UTF-8"));
		zip(new File(folder, "P0062_V0.99.zip"), "old.bin", new byte[16]);
		serve(folder);
		Watch watch = connect(100); // firmware V1.0.000 (family C001, serial P0062), battery 100

		final SystemSetActivity set = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		// The version check and download run off the main thread, so the test waits for the offer
		// dialog to show.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("V1.01", ((TextView) set.findViewById(R.id.system_set_2_fw_version_tv)).getText().toString());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("Faster sync", text(offer, R.id.dialog_notifly_text));
		// Confirming starts the download; the update intent is only started after the zip has been
		// unpacked.
		offer.findViewById(R.id.dialog_confrim).performClick();
		waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
		Intent update = shadowOf(set).getNextStartedActivity();
		// The zip is unpacked into a folder named after it under OTA.
		assertEquals(new File(ota, "P0062_V1.01/fw.bin").getPath(), update.getStringExtra("FILE_PATH"));

		Robolectric.buildActivity(OTAUpdateActivity.class, update).setup();
		// Finished once the watch holds exactly the served image and the result dialog is showing.
		waitFor(() -> Arrays.equals(bin, watch.otaImage()) && ShadowDialog.getLatestDialog().isShowing());
		// the handshake carried the check bytes of the zip's checkFile.chk
		assertEquals(1, count(watch, new byte[]{0x24, 4, 2, 0x0b, 0x12, 0x34, 0x51}));
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals(set.getString(R.string.ota_update_succee), text(result, R.id.dialog_notifly_text));
		// The unpacked files are deleted after success.
		assertFalse(ota.exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // past the 50 s handshake guard
		// The text still says success, so the later guard does not replace the result.
		assertEquals(set.getString(R.string.ota_update_succee), text(result, R.id.dialog_notifly_text));
	}

	@Test
	public void rowsShowTheWatchWithNothingNewerAndTheWatchRowUnpairs() throws Exception {
		// An empty folder means the version check finds nothing to offer.
		serve(tmp.newFolder()); // the server has nothing newer
		Watch watch = connect(50);
		SystemSetActivity set = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(set.getString(R.string.system_update_nonew), ShadowToast.getTextOfLatestToast());
		assertEquals("V1.0.000", ((TextView) set.findViewById(R.id.system_set_2_fw_version_text)).getText().toString());
		ImageView battery = (ImageView) set.findViewById(R.id.system_set_2_power_image);
		// A battery level of 50 selects the half battery image.
		assertEquals(R.drawable.img_battery_half, shadowOf(battery.getDrawable()).getCreatedFromResId());

		set.findViewById(R.id.system_set_2_ble).performClick();
		// Confirming the dialog opened from the watch row sends the unpair frame once and resets
		// the row text.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notifly_confrim1).performClick();
		idle();
		assertEquals(1, count(watch, new byte[]{0x24, 4, 2, 0x0a, 1, 1, 0x0c}));
		assertEquals(set.getString(R.string.click_plice_conn), ((TextView) set.findViewById(R.id.system_set_2_ble_text)).getText().toString());
	}

	@Test
	public void aBinInLocalStorageIsOfferedInTheFileListAndHandedToTheUpdate() throws Exception {
		File what = new File(Environment.getExternalStorageDirectory(), "what");
		what.mkdirs();
		Files.write(new File(what, "fw.bin").toPath(), image(32));
		// The .txt file is there to show that only .bin files are listed, hence a count of 1.
		Files.write(new File(what, "notes.txt").toPath(), new byte[1]);
		AndroidHost.startServices();
		SystemSetActivity set = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		set.findViewById(R.id.system_set_2_fw).performClick();
		// With no server update in play, the firmware row opens the file list.
		Intent next = shadowOf(set).getNextStartedActivity();
		assertEquals(OTAFileListActivity.class.getName(), next.getComponent().getClassName());
		OTAFileListActivity files = Robolectric.buildActivity(OTAFileListActivity.class, next).setup().get();
		ListView list = (ListView) files.findViewById(R.id.lv_notifly_listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent update = shadowOf(files).getNextStartedActivity();
		assertEquals(OTAUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals(new File(what, "fw.bin").getPath(), update.getStringExtra("FILE_PATH"));
		// FILE_LOCAL marks a file picked from storage rather than one downloaded.
		assertTrue(update.getBooleanExtra("FILE_LOCAL", false));
	}

	@Test
	public void aWatchThatStopsAnsweringGetsTheHandshakeAgainThenTheUpdateFails() throws Exception {
		Watch watch = connect(100);
		// From here the watch takes writes but sends no replies.
		watch.setSilent(true);
		OTAUpdateActivity update = Robolectric.buildActivity(OTAUpdateActivity.class,
				updateOf(64).putExtra("FILE_LOCAL", true)).setup().get();
		// The first handshake goes out after 3 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, count(watch, STEP1));
		// The retry runs on a real timer, so this waits real time, up to 300 x 25 ms = 7.5 s, for
		// the second handshake.
		for (int i = 0; i < 300 && count(watch, STEP1) < 2; i++) Thread.sleep(25); // the 5 s retry timer
		assertEquals(2, count(watch, STEP1));
		// Another 50 s of looper time lets the guard end the update and show the failure dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(result.isShowing());
		assertEquals(update.getString(R.string.ota_update_fail), text(result, R.id.dialog_notifly_text));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void beforeTheServiceConnectsBackIsIgnoredAndCancelClosesTheScreen() throws Exception {
		// No watch is installed; the services start but the update screen's connection stays
		// queued.
		AndroidHost.startServices();
		// create, start and resume leave the service connection queued on the main looper
		ActivityController<OTAUpdateActivity> c = Robolectric.buildActivity(OTAUpdateActivity.class, updateOf(16)).create().start().resume();
		// Back is ignored while the service is not yet connected.
		c.get().onBackPressed();
		assertFalse(c.get().isFinishing());
		// The subtitle opens a confirm dialog, and its yes button finishes the screen.
		c.get().findViewById(R.id.ota_update_subtitle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void leavingBeforeTheFirstStepSendsNothingAndReportsNoFailure() throws Exception {
		Watch watch = connect(100);
		Intent intent = updateOf(16);
		// OTAUpdateActivity2 is run and left first on the same intent, then OTAUpdateActivity is
		// opened and cancelled.
		ActivityController<OTAUpdateActivity2> logged = Robolectric.buildActivity(OTAUpdateActivity2.class, intent).setup();
		idle(); // the service is connected and the first step waits 3 s
		logged.get().onBackPressed();
		logged.pause().stop().destroy();
		ActivityController<OTAUpdateActivity> update = Robolectric.buildActivity(OTAUpdateActivity.class, intent).setup();
		idle();
		update.get().findViewById(R.id.ota_update_subtitle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		update.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // past the 3 s step and the 50 s guard
		// No handshake was sent and no notification 9001 was posted, so leaving early reported no
		// failure.
		assertEquals(0, count(watch, STEP1));
		assertNull(shadowOf(notifications()).getNotification(9001));
	}

	@Test
	public void cancellingDuringTheHandshakeStopsItsRetryAndReportsNoFailure() throws Exception {
		Watch watch = connect(100);
		watch.setSilent(true);
		ActivityController<OTAUpdateActivity> update = Robolectric.buildActivity(OTAUpdateActivity.class, updateOf(16)).setup();
		// 3 s of looper time brings the first handshake.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, count(watch, STEP1));
		update.get().findViewById(R.id.ota_update_subtitle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		update.pause().stop().destroy();
		// Real sleep is needed because the retry timer runs on the wall clock; a second handshake
		// here would mean the retry outlived the cancel.
		Thread.sleep(6000); // past the 5 s retry timer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(1, count(watch, STEP1));
		assertNull(shadowOf(notifications()).getNotification(9001));
	}

	@Test
	public void aDataBlockTheWatchMissedIsSentAgainOnTheDataCharacteristic() throws Exception {
		final Watch watch = connect(100);
		// the watch misses the first block: it hears nothing from the offset request until that block's write is done
		IntentFilter filter = new IntentFilter("BLE_OTA_ASK_BIN_FLAG_ACTION");
		filter.addAction("BLE_OTA_SEND_NEXT_OFFSET_ACTION");
		// Registered on the application context, so it hears the update's broadcasts for the whole
		// test.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				watch.setSilent("BLE_OTA_ASK_BIN_FLAG_ACTION".equals(intent.getAction()));
			}
		}, filter);
		byte[] image = image(16);
		OTAUpdateActivity update = Robolectric.buildActivity(OTAUpdateActivity.class, updateOf(image.length)).setup().get();
		waitFor(() -> watch.otaImage() != null); // the data phase has begun
		// Up to 1600 x 25 ms = 40 s of real time, past the 30 s timer; the loop only runs due
		// looper work and does not advance looper time.
		for (int i = 0; i < 1600 && !Arrays.equals(image, watch.otaImage()); i++) { // the 30 s fail timer resends the block
			idle();
			Thread.sleep(25);
		}
		assertArrayEquals(image, watch.otaImage());
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(update.getString(R.string.ota_update_succee), text(ShadowDialog.getLatestDialog(), R.id.dialog_notifly_text));
	}

	@Test
	public void appUpdateDialogOnlyWhenPgyerOffersANewerBuild() throws Exception {
		AndroidHost.startServices();
		// versionCode 5 is newer than this build, so the offer dialog opens and the row shows
		// versionName 1.5.
		PgyUpdateManager.setUpdateDescription("{\"data\":{\"versionCode\":\"5\",\"versionName\":\"1.5\",\"downloadURL\":\"http://ota.example/app.apk\"}}");
		SystemSetActivity set = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		idle();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("1.5", ((TextView) set.findViewById(R.id.system_set_2_version_tv1)).getText().toString());
		offer.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(offer.isShowing());

		// With the same versionCode as the build, clicking the version row opens no dialog.
		PgyUpdateManager.setUpdateDescription("{\"data\":{\"versionCode\":\"1\",\"versionName\":\"1.0\"}}"); // this build
		set.findViewById(R.id.system_set_2_version).performClick();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With no description, there is no dialog and the no-new toast shows.
		PgyUpdateManager.setUpdateDescription(null);
		set.findViewById(R.id.system_set_2_version).performClick();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(set.getString(R.string.system_update_nonew), ShadowToast.getTextOfLatestToast());
	}
}
