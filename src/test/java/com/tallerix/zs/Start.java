package com.tallerix.zs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tallerix.watch.Watch;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what the phone's launcher does. BApplication comes up through the manifest,
 * IndexActivity is launched, the main looper runs past the splash, and the screen it routes to is
 * started. With -Dscreen=CLASS that screen is started instead, as an explicit intent would.
 * The stand-in watch is in range and advertises to the scan the screen starts (SearchActivity lists it).
 * It prints the screen that shows and writes a PNG of it under target/.
 * Run: mvn test -Dtest=Start [-Dscreen=com.tallerix.zs.NFCActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "");
		// the phone's Bluetooth is on, and the stand-in watch is in range
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// and has NFC, on, for the NFC card screen
		AndroidHost.nfcOn();
		Watch watch = Watch.install();
		AndroidHost.startServices();
		Activity shown;
		// A value starting with "${" counts as unset, the same as an empty one, and takes the
		// launcher path.
		if (screen.isEmpty() || screen.startsWith("${")) {
			Activity splash = Robolectric.buildActivity(IndexActivity.class).setup().get();
			System.out.println("Showing: " + splash.getClass().getName());
			// This is a real-time sleep before the looper runs: idle() alone does not let
			// wall-clock time pass.
			Thread.sleep(1600);
			shadowOf(Looper.getMainLooper()).idle();
			// This is null if the splash started nothing, and then the next line throws
			// NullPointerException.
			Intent next = shadowOf(splash).getNextStartedActivity();
			shown = launch(Class.forName(next.getComponent().getClassName()), next);
		} else {
			shown = launch(Class.forName(screen), null);
		}
		// Runs what setup posted, so the screen's scan is started before the watch advertises.
		shadowOf(Looper.getMainLooper()).idle();
		// the stand-in watch advertises to the scan that the screen may have started
		watch.scanIn();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Showing: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		// A width of 0 means no layout pass ran. A fixed 480x800 layout is forced because
		// createBitmap throws on a zero size.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The PNG is named after the shown class, so a rerun of the same screen overwrites it. The
		// target folder must already exist or FileOutputStream throws.
		File png = new File("target", shown.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * The cast is unchecked, so a -Dscreen class that is not an Activity is not rejected here.
	 */
	@SuppressWarnings("unchecked")
	private static Activity launch(Class<?> type, Intent intent) {
		return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
	}
}
