/*
 * Runs the splash screen twice to check where it routes. With nothing stored it opens the search
 * screen and the open counter reads 1. Once broadcast information is stored it opens the main
 * screen and the counter reads 0.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prireto.w07.p0063.db.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

	private Intent routeAfterSplash() throws InterruptedException {
		IndexActivity splash = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// Sleeps 1.6 s of wall time, then runs all due main-looper work, so the started activity
		// is read only after both clocks have moved.
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunGoesToSearchThenStoredWatchGoesToMain() throws Exception {
		assertEquals(SearchActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
		assertEquals(1, UserDefaults.getUserDefault().getOpens());

		UserDefaults.getUserDefault().setBroadcast_Information("0201060BFF50303030310000");
		assertEquals(MainActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
		assertEquals(0, UserDefaults.getUserDefault().getOpens());
	}
}
