package com.tallerix.zs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.bean.Pickers;
import com.tallerix.watch.Watch;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

/** A13 remote shutter and photos, A12 find phone. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
	private static final byte[] CAMERA_ON = {0x24, 4, 2, 3, 2, 1, 6}, CAMERA_OFF = {0x24, 4, 2, 3, 2, 2, 7};

	/** Plays the gallery's media store: it lists the files handed to the media scanner, newest first. */
	public static class Media extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
			List<String> paths = new ArrayList<String>(ShadowMediaScannerConnection.getSavedPaths());
			for (int i = paths.size() - 1; i >= 0; i--) c.addRow(new Object[]{i + 1, paths.get(i)});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final List<MediaPlayer> rings = new ArrayList<MediaPlayer>();
	private Watch watch;

	@Before
	public void connect() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		watch = Watch.install();
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		AndroidHost.startServices();
		for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(watch.isConnected());
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the app's timers and savers are real threads. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private List<byte[]> cameraFrames() {
		List<byte[]> out = new ArrayList<byte[]>();
		for (byte[] f : watch.frames()) {
			if (Arrays.equals(f, CAMERA_ON) || Arrays.equals(f, CAMERA_OFF)) out.add(f);
		}
		return out;
	}

	private boolean ringing() {
		return rings.size() == 1 && rings.get(0).isPlaying();
	}

	@Test
	public void watchShutterTakesPhotosThePhotoScreensShowAndFindPhoneRingsOnceTheCameraIsClosed() throws Exception {
		ActivityController<Camera2Activity> camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		idle();
		assertArrayEquals(CAMERA_ON, cameraFrames().get(0));
		watch.findPhone();
		idle();
		assertTrue(rings.isEmpty()); // no ring while the camera is on

		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		for (int n = 1; n <= 2; n++) {
			final int shots = n;
			watch.shutter();
			waitFor(() -> dir.list() != null && dir.list().length == shots);
		}
		String[] photos = dir.list();
		Arrays.sort(photos);
		assertEquals(new File(dir, photos[1]).getPath(), UserDefaults.getUserDefault().getLastPhotoPath());

		camera.pause().stop().destroy();
		idle();
		List<byte[]> frames = cameraFrames();
		assertArrayEquals(CAMERA_OFF, frames.get(frames.size() - 1));
		watch.findPhone();
		idle();
		assertTrue(ringing());

		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		idle();
		GridView grid = (GridView) list.findViewById(R.id.photo_list_grid_view);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		PhotoSwitcher viewer = Robolectric.buildActivity(PhotoSwitcher.class, open).setup().get();
		idle();
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void countdownShotThenNoReannounceOnceTheScreenIsInTheBackground() throws Exception {
		long resumed = System.currentTimeMillis();
		ActivityController<Camera2Activity> camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		idle();
		camera.get().onSelect(new Pickers("3", "3")); // the picker reports a 3 s countdown
		watch.shutter();
		idle();
		assertEquals("3s", ((TextView) camera.get().findViewById(R.id.tv_time)).getText().toString());
		assertNull(UserDefaults.getUserDefault().getLastPhotoPath());
		waitFor(() -> UserDefaults.getUserDefault().getLastPhotoPath() != null);
		assertTrue(System.currentTimeMillis() - resumed >= 3000);
		assertTrue(cameraFrames().size() >= 2); // the 1 s re-announce came

		camera.pause().stop(); // e.g. the gallery is opened: the screen stays, in the background
		long stopped = System.currentTimeMillis();
		int sent = cameraFrames().size();
		assertArrayEquals(CAMERA_OFF, cameraFrames().get(sent - 1));
		// past the next 5 s re-announce the running task would have made
		long next = resumed + 1000 + 5000 * ((stopped - resumed - 1000) / 5000 + 1);
		while (System.currentTimeMillis() < next + 700) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(sent, cameraFrames().size());
		watch.findPhone();
		idle();
		assertTrue(ringing());
	}
}
