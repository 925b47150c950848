/*
 * Robolectric tests of the app's custom views, each built directly on the application context and
 * driven through layout, touch, key, draw or surface callbacks. Dial tests set the inner MyTime
 * state by hand and read the results through the view's change callback. The camera and
 * sport-clock tests read private fields through the reflective field helper, and the at helper
 * builds today's date at a chosen local time. Some checks pass just by not throwing, covering
 * views that are touched, drawn or laid out before they have any data.
 */
package com.tallerix.w05.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.prireto.p0063.R;
import com.tallerix.w05.bean.Data;
import com.tallerix.zs.SportTwoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	@Test
	public void dialTouchGivesClockwiseAngleFromTwelve() {
		// TimeSetView3 (the time screen's dial): a touch at view coordinates moves the selected hand
		final int[] last = new int[3];
		// The callback copies hour, minute and second into last, so each assertion reads what the
		// most recent touch reported; an array is used because the anonymous class can only
		// capture effectively final locals.
		TimeSetView3 dial = new TimeSetView3(RuntimeEnvironment.getApplication(), new TimeSetView3.TimeSetViewCallBack() {
			@Override
			public void onChangeClock(int hour, int min, int sec, int amTimep) {
				last[0] = hour;
				last[1] = min;
				last[2] = sec;
			}
		});
		// A 200 by 200 frame puts the dial's centre at (100, 100), and the touch table below is
		// measured from that point.
		dial.layout(0, 0, 200, 200);
		// a touch before the time is loaded sets nothing
		Context app = RuntimeEnvironment.getApplication();
		// All three dial types get a touch while mCurTime is still unset; these calls only need to
		// return without throwing.
		for (View early : new View[] {new TimeSetView(app), new TimeSetView2(app), dial})
			early.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 0, 0));
		// MyTime is an inner class, so it is created through the dial instance; initBySystem with
		// the epoch gives a fixed starting time without calling initTimeSet.
		dial.mCurTime = dial.new MyTime();
		dial.mCurTime.initBySystem(new Date(0));
		// Each row is x, y and the expected second: twelve o'clock (100, 0) gives 0, and three
		// o'clock (200, 100) is 90 degrees clockwise, so 90 / 6 gives 15. Six gives 30 and nine
		// gives 45. The point (99, 0), one pixel left of twelve, is just under a full turn and
		// gives 59, and the centre itself must come out as 0.
		int[][] touchAndSecond = {{100, 0, 0}, {200, 100, 15}, {100, 200, 30}, {0, 100, 45}, {99, 0, 59}, {100, 100, 0}};
		for (int[] t : touchAndSecond) {
			dial.calcDegree(t[0], t[1], true);
			assertEquals("touch " + t[0] + "," + t[1], t[2], last[2]);
		}
		// In minute mode the same right-edge touch must move only the minute, to 15, leaving the
		// second at the 0 that the loop's last touch set.
		dial.toChangeTimeSetType(TimeSetView3.TimeSetType.MIN);
		dial.calcDegree(200, 100, true);
		assertEquals(15, last[1]);
		assertEquals(0, last[2]);
	}

	/**
	 * Today's date in the default time zone at the given hour, minute and second; the millisecond
	 * part keeps whatever the clock had, so only second-level precision is meant.
	 */
	private static Date at(int hour, int min, int sec) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, sec);
		return c.getTime();
	}

	/**
	 * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
	 * so an inherited field would throw NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void cameraPreviewRunsWithOneCameraAndAfterEachSurfaceChange() throws Exception {
		// Registering camera 0 gives the view one camera to open in surfaceCreated.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraSurfaceView view = new CameraSurfaceView(RuntimeEnvironment.getApplication(), null);
		view.surfaceCreated(view.getHolder());
		// mCamera is read only after surfaceCreated, and the next assertion shows that call has
		// opened the camera and started its preview.
		Camera camera = (Camera) field(view, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		// Two resizes in a row check that every surfaceChanged leaves the preview running, not
		// just the first.
		view.surfaceChanged(view.getHolder(), PixelFormat.TRANSPARENT, 1080, 1920);
		view.surfaceChanged(view.getHolder(), PixelFormat.TRANSPARENT, 720, 1280);
		assertTrue(shadowOf(camera).isPreviewing());
		// a tap near the top middle of a portrait preview is at the sensor's left edge, turned by 90
		assertEquals(new Rect(-947, -93, -842, 92), view.calculateTapArea(100, 100, 1f, 540, 100, 0, 1080, 0, 1920));
		// a photo restarts the preview at the sizes chosen for the camera now in use
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// The second registered camera gives changeCamera another id to switch to, and mCamera is
		// read again so the assertions use whichever Camera is in use after the switch.
		view.changeCamera();
		camera = (Camera) field(view, "mCamera");
		view.takePicture();
		Camera.Size picture = camera.getParameters().getPictureSize();
		// The picture size must equal the first entry in that camera's list of supported sizes.
		assertEquals(camera.getParameters().getSupportedPictureSizes().get(0), picture);
		// with no camera open, a tap has nothing to focus
		CameraSurfaceView closed = new CameraSurfaceView(RuntimeEnvironment.getApplication(), null);
		// This second view never received surfaceCreated, so it has no open camera; the call
		// passes if it returns without throwing.
		closed.focusOnTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 100, 0), closed);
	}

	@Test
	public void weekChartIsWideEnoughForItsOldestBar() {
		Context app = RuntimeEnvironment.getApplication();
		// Thirty weeks of daily values, each 1000, give the chart many week bars to lay out.
		int[] days = new int[30 * 7];
		Arrays.fill(days, 1000);
		HomeTwoColumnar chart = new HomeTwoColumnar(app, "week", days);
		float tb = app.getResources().getDimension(R.dimen.historyscore_tb);
		// Expected right edge of the oldest bar. With tb at 10 and iWeek at 30, for example, it is
		// 83 + 32 + 66 * 29 = 2029 pixels, and the chart's layout width must reach it.
		float oldestBarRight = 83 + tb * 3.2f + tb * 6.6f * (SportTwoActivity.iWeek - 1);
		assertTrue(chart.getLayoutParams().width >= oldestBarRight);
	}

	@Test
	public void viewsDrawAndLayOutBeforeAnyData() {
		Context app = RuntimeEnvironment.getApplication();
		// StepView and RingLayout are laid out, and StepView is drawn into a bitmap, with no data
		// set; this passes if nothing throws.
		StepView steps = new StepView(app);
		steps.layout(0, 0, 480, 200);
		steps.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		new RingLayout(app).layout(0, 0, 200, 200);
	}

	@Test
	public void ringLayoutPlacesChildrenAddedWithinTheSameBounds() {
		Context app = RuntimeEnvironment.getApplication();
		RingLayout ring = new RingLayout(app);
		View top = new View(app), bottom = new View(app);
		// The second child is added only after the first layout pass, so the check covers children
		// that arrive after a layout, not only those present the first time.
		ring.addView(top, new FrameLayout.LayoutParams(20, 20));
		int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
		ring.measure(exactly, exactly);
		ring.layout(0, 0, 200, 200);
		ring.addView(bottom, new FrameLayout.LayoutParams(20, 20));
		ring.measure(exactly, exactly);
		ring.layout(0, 0, 200, 200);
		// Both 20 pixel children are centred horizontally at (200 - 20) / 2 = 90, the first on the
		// ring's top edge and the second on its bottom edge.
		assertEquals(new Rect(90, 0, 110, 20), new Rect(top.getLeft(), top.getTop(), top.getRight(), top.getBottom()));
		assertEquals(new Rect(90, 180, 110, 200), new Rect(bottom.getLeft(), bottom.getTop(), bottom.getRight(), bottom.getBottom()));
	}

	@Test
	public void sportClockRunsOneSecondAnimationAndOneProgressThread() throws Exception {
		Data.setSportRatio(0.1f); // ten 3.6 degree steps, 36 degrees of arc
		SportClockView clock = new SportClockView(RuntimeEnvironment.getApplication(), null);
		clock.layout(0, 0, 200, 200);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		// Four pre-draw and draw rounds act as repeated frames; an animator count of exactly 1
		// shows the redraws did not start extra animations.
		for (int frame = 0; frame < 4; frame++) {
			clock.getViewTreeObserver().dispatchOnPreDraw();
			clock.draw(canvas);
		}
		assertEquals(1, ValueAnimator.getCurrentAnimationsCount());
		// The real-time sleep outlasts the one-second animation, after which progressSweep must
		// have reached 36 degrees, give or take one.
		Thread.sleep(1500);
		assertEquals(36f, (Float) field(clock, "progressSweep"), 1f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dialsShowTheTouchHintUntilTouched() {
		// Native graphics mode makes draw produce real pixels, so the colour of the hand can be
		// read back.
		Context app = RuntimeEnvironment.getApplication();
		View[] dials = {new TimeSetView2(app), new TimeSetView3(app)};
		for (View dial : dials) {
			dial.layout(0, 0, 300, 300);
			// Both dials get the same setProgress(-1) call and are set to 3:30:00 in second mode,
			// so the second hand points straight up from the centre at (150, 150).
			if (dial instanceof TimeSetView2) {
				((TimeSetView2) dial).setProgress(-1);
				((TimeSetView2) dial).initTimeSet(at(3, 30, 0));
				((TimeSetView2) dial).toChangeTimeSetType(TimeSetView2.TimeSetType.SEC);
			} else {
				((TimeSetView3) dial).setProgress(-1);
				((TimeSetView3) dial).initTimeSet(at(3, 30, 0));
				((TimeSetView3) dial).toChangeTimeSetType(TimeSetView3.TimeSetType.SEC);
			}
			Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			dial.draw(new Canvas(drawn));
			// the second hand points to twelve: blue for the touch hint, red once touched
			int pixel = drawn.getPixel(150, 60);
			// Pixel (150, 60) lies 90 pixels above the centre, on that hand.
			assertTrue(dial.getClass().getSimpleName(), Color.blue(pixel) > Color.red(pixel));
		}
	}

	@Test
	public void dialTimersStopWhenTheViewGoesUntouched() throws Exception {
		// A real activity window is used so the dials are attached and then detached the way they
		// are in the app.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		TimeSetView first = new TimeSetView(activity);
		TimeSetView2 second = new TimeSetView2(activity);
		TimeSetView3 third = new TimeSetView3(activity);
		for (View dial : new View[] {first, second, third}) {
			root.addView(dial);
			dial.layout(0, 0, 200, 200);
		}
		first.initTimeSet(new Date());
		second.initTimeSet(new Date());
		third.initTimeSet(new Date());
		// Once real time has passed, the dials' timers have posted work, so the main looper has
		// messages waiting.
		Thread.sleep(300);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// Removing the dials detaches them. The pending messages are drained once, and after
		// another 300 ms no new ones may appear, which shows each timer stopped on detach.
		root.removeAllViews();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void dpadStepsTheMinuteRoundTheHour() {
		Context app = RuntimeEnvironment.getApplication();
		final int[] minute = new int[1];
		KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Each lambda records the minute its dial reports, so one array serves all four dial
		// types.
		TimeSetView first = new TimeSetView(app, (h, m, s, p) -> minute[0] = m);
		first.mCurTime = first.new MyTime();
		first.mCurTime.initBySystem(at(10, 0, 0));
		TimeSetView2 second = new TimeSetView2(app, (h, m, s, p) -> minute[0] = m);
		second.mCurTime = second.new MyTime();
		second.mCurTime.initBySystem(at(10, 0, 0));
		TimeSetView3 third = new TimeSetView3(app, (h, m, s, p) -> minute[0] = m);
		third.mCurTime = third.new MyTime();
		third.mCurTime.initBySystem(at(10, 0, 0));
		SmartClockView fourth = new SmartClockView(app, (h, m, s, p) -> minute[0] = m);
		fourth.mCurTime = fourth.new MyTime();
		fourth.mCurTime.initBySystem(at(10, 0, 0));
		// Starting from 10:00, one left press must wrap the minute back to 59, and one right press
		// must wrap it forward to 0 again.
		for (View dial : new View[] {first, second, third, fourth}) {
			dial.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
			assertEquals(dial.getClass().getSimpleName(), 59, minute[0]);
			dial.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
			assertEquals(dial.getClass().getSimpleName(), 0, minute[0]);
		}
	}

	@Test
	public void smartClockSetsTimeWhateverTheOrderOfSetupAndLayout() {
		// Starts at -1, so a touch that reports nothing fails the assertion.
		final int[] hour = {-1};
		// In one pass the background bitmap is set before layout, and in the other after
		// initTimeSet; the dial must set the time the same way in both orders.
		for (boolean dateFirst : new boolean[] {true, false}) {
			SmartClockView clock = new SmartClockView(RuntimeEnvironment.getApplication(), (h, m, s, p) -> hour[0] = h);
			clock.toChangeTimeSetType(SmartClockView.TimeSetType.HOUR);
			if (!dateFirst)
				clock.setBgBitmapResId(R.drawable.img_clock);
			clock.layout(0, 0, 200, 200);
			clock.initTimeSet(at(10, 0, 0));
			if (dateFirst)
				clock.setBgBitmapResId(R.drawable.img_clock);
			// A touch at (200, 100) is three o'clock on the 200 by 200 dial: 90 degrees clockwise,
			// and 90 / 30 gives hour 3.
			clock.onTouch(clock, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
			assertEquals(3, hour[0]);
		}
	}
}
