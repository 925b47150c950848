/*
 * Robolectric tests of the camera screen, the photo list and viewer, and the find-phone ring,
 * driven by frames from the Watch object. Before each test, connect links the services to the
 * watch and registers a camera and a ringtone. The JpegCamera shadow, installed for the whole
 * class, gives the app a real JPEG so photos are saved to DCIM/Camera. waitFor alternates looper
 * runs with real sleeps because timers and file saving run on real threads, and cameraFrames picks
 * the camera on and off frames out of everything the watch received.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.bean.Pickers;
import com.tallerix.watch.Watch;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** A13 remote shutter and photos, A12 find phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraJobTest.JpegCamera.class)
public class CameraJobTest {
	/**
	 * The exact frames the watch must receive as the camera screen opens and closes; the tests
	 * compare them byte for byte.
	 */
	private static final byte[] CAMERA_ON = {0x24, 4, 2, 3, 2, 1, 6}, CAMERA_OFF = {0x24, 4, 2, 3, 2, 2, 7};

	/** The phone's camera: its JPEG callback gets a real JPEG, where Robolectric's gets no bytes. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The jpeg callback is kept from the superclass and called here instead, with a 640 by
			// 480 solid-colour image compressed at quality 90, so the app's save path gets bytes
			// it can decode.
			super.takePicture(shutter, raw, null);
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.rgb(40, 120, 200));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/**
	 * Every MediaPlayer the app creates during a test, collected by the create listener set in
	 * connect.
	 */
	private final List<MediaPlayer> rings = new ArrayList<MediaPlayer>();
	private Watch watch;

	@Before
	public void connect() {
		// Bluetooth is switched on and the watch's address is saved as the device to use, so the
		// services started next connect to it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		watch = Watch.install();
		UserDefaults.getUserDefault().setDeviceUUID(watch.device().getAddress());
		AndroidHost.startServices();
		// Ten idle rounds give five seconds of looper time for the connection to come up before it
		// is asserted.
		for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(watch.isConnected());
		// Registers one camera for Camera2Activity to open and a 5000 ms alarm ringtone for
		// find-phone to play.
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
		// Up to 200 rounds of 25 ms give about five seconds of real time, and the final check
		// fails the test if the condition still does not hold.
		for (int i = 0; i < 200 && !done.call(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private List<byte[]> cameraFrames() {
		List<byte[]> out = new ArrayList<byte[]>();
		// Keeps only the two camera frames, in the order the watch received them, so the first and
		// last entries show how the screen opened and closed.
		for (byte[] f : watch.frames()) {
			if (Arrays.equals(f, CAMERA_ON) || Arrays.equals(f, CAMERA_OFF)) out.add(f);
		}
		return out;
	}

	private boolean ringing() {
		// Exactly one player must exist and be playing; a second ring would make the size 2 and
		// fail.
		return rings.size() == 1 && rings.get(0).isPlaying();
	}

	@Test
	public void watchShutterTakesPhotosThePhotoScreensShowAndFindPhoneRingsOnceTheCameraIsClosed() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer lets the screen register its orientation listener, whose removal is
		// checked after the screen closes.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<Camera2Activity> camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		idle();
		assertArrayEquals(CAMERA_ON, cameraFrames().get(0));
		watch.findPhone();
		idle();
		assertTrue(rings.isEmpty()); // no ring while the camera is on

		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// Each shutter press must add exactly one file, and waiting for count n before the next
		// press keeps the two shots apart.
		for (int n = 1; n <= 2; n++) {
			final int shots = n;
			watch.shutter();
			waitFor(() -> dir.list() != null && dir.list().length == shots);
		}
		String[] photos = dir.list();
		// After sorting, photos[1] holds the later name, which must match the saved last-photo
		// path.
		Arrays.sort(photos);
		assertEquals(new File(dir, photos[1]).getPath(), UserDefaults.getUserDefault().getLastPhotoPath());

		camera.pause().stop().destroy();
		idle();
		assertTrue(shadowOf(sensors).getListeners().isEmpty()); // the orientation listener is off
		List<byte[]> frames = cameraFrames();
		// After closing, the last camera frame must be the off frame.
		assertArrayEquals(CAMERA_OFF, frames.get(frames.size() - 1));
		// a quiet media volume is raised for the ring, which plays on that stream
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Media volume is set to 1 before the ring, so a rise above half of the maximum can be
		// seen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		watch.findPhone();
		idle();
		assertTrue(ringing());
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
		// the next visit shows the last photo's thumbnail
		camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		assertNotNull(((ImageView) camera.get().findViewById(R.id.review_thumbnail)).getDrawable());
		camera.pause().stop().destroy();

		ActivityController<PhotoListActivity> listScreen = Robolectric.buildActivity(PhotoListActivity.class).setup();
		PhotoListActivity list = listScreen.get();
		idle();
		GridView grid = (GridView) list.findViewById(R.id.photo_list_grid_view);
		// Both photos taken above appear in the grid, and clicking position 1 opens the viewer on
		// the second one.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		ActivityController<PhotoSwitcher> viewerScreen = Robolectric.buildActivity(PhotoSwitcher.class, open).setup();
		PhotoSwitcher viewer = viewerScreen.get();
		idle();
		// The title shows position plus one over the count, so position 1 of 2 reads 2/2.
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.title_text)).getText().toString());
		ImageView shown = (ImageView) ((ImageSwitcher) viewer.findViewById(R.id.photo_switch_switcher)).getCurrentView();
		assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
		// closed photo screens stop watching the media store
		viewerScreen.pause().stop().destroy();
		listScreen.pause().stop().destroy();
		// Once destroyed, both screens must have unregistered from the external images URI.
		assertTrue(shadowOf(viewer.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
		assertTrue(shadowOf(list.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
	}

	@Test
	public void backOnceTheServiceIsGoneAndACameraThatWillNotOpen() {
		ActivityController<Camera2Activity> camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		camera.get().serviceDisconnected(); // the service died
		// With the service gone, back must still finish the screen.
		camera.get().onBackPressed();
		assertTrue(camera.get().isFinishing());
		camera.pause().stop().destroy();

		ShadowCamera.clearCameraInfo(); // the phone has no camera to open
		camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		// With no camera registered, opening fails during setup, and the latest dialog must be the
		// one showing the camera_error text.
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(camera.get().getString(R.string.camera_error),
				((TextView) error.findViewById(R.id.dialog_net_text)).getText().toString());
	}

	@Test
	public void countdownShotThenNoReannounceOnceTheScreenIsInTheBackground() throws Exception {
		// Taken before the screen resumes; the countdown and the re-announce times below are
		// measured from this point.
		long resumed = System.currentTimeMillis();
		ActivityController<Camera2Activity> camera = Robolectric.buildActivity(Camera2Activity.class).setup();
		idle();
		camera.get().onSelect(new Pickers("3", "3")); // the picker reports a 3 s countdown
		watch.shutter();
		idle();
		// Right after the shutter press, the countdown label reads 3s and no photo has been saved
		// yet.
		assertEquals("3s", ((TextView) camera.get().findViewById(R.id.tv_time)).getText().toString());
		assertNull(UserDefaults.getUserDefault().getLastPhotoPath());
		waitFor(() -> UserDefaults.getUserDefault().getLastPhotoPath() != null);
		// The photo arrives only after the three-second countdown, so at least 3000 ms have passed
		// since resume.
		assertTrue(System.currentTimeMillis() - resumed >= 3000);
		assertTrue(cameraFrames().size() >= 2); // the 1 s re-announce came

		camera.pause().stop(); // e.g. the gallery is opened: the screen stays, in the background
		long stopped = System.currentTimeMillis();
		int sent = cameraFrames().size();
		// Stopping sends the off frame at once, and it is recorded as the last camera frame.
		assertArrayEquals(CAMERA_OFF, cameraFrames().get(sent - 1));
		// past the next 5 s re-announce the running task would have made
		long next = resumed + 1000 + 5000 * ((stopped - resumed - 1000) / 5000 + 1);
		// next is the first re-announce time after stopping, resume + 1000 + 5000 * k. If the
		// screen stopped 4200 ms after resume, k = 3200 / 5000 + 1 = 1 and next = resume + 6000.
		// The loop waits until 700 ms past that point, and no further camera frame may have been
		// sent.
		while (System.currentTimeMillis() < next + 700) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(sent, cameraFrames().size());
		// With the screen in the background, find phone must ring.
		watch.findPhone();
		idle();
		assertTrue(ringing());
		// clearTime resets the stored photo time to 0.
		UserDefaults.getUserDefault().clearTime();
		assertEquals(0, UserDefaults.getUserDefault().getTakePhotoTime());
	}
}
