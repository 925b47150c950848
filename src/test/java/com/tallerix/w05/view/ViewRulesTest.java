package com.tallerix.w05.view;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	@Test
	public void dialTouchGivesClockwiseAngleFromTwelve() {
		// TimeSetView3 (the time screen's dial): a touch at view coordinates moves the selected hand
		final int[] last = new int[3];
		TimeSetView3 dial = new TimeSetView3(RuntimeEnvironment.getApplication(), new TimeSetView3.TimeSetViewCallBack() {
			@Override
			public void onChangeClock(int hour, int min, int sec, int amTimep) {
				last[0] = hour;
				last[1] = min;
				last[2] = sec;
			}
		});
		dial.layout(0, 0, 200, 200);
		dial.mCurTime = dial.new MyTime();
		dial.mCurTime.initBySystem(new Date(0));
		int[][] touchAndSecond = {{100, 0, 0}, {200, 100, 15}, {100, 200, 30}, {0, 100, 45}, {99, 0, 59}, {100, 100, 0}};
		for (int[] t : touchAndSecond) {
			dial.calcDegree(t[0], t[1], true);
			assertEquals("touch " + t[0] + "," + t[1], t[2], last[2]);
		}
		dial.toChangeTimeSetType(TimeSetView3.TimeSetType.MIN);
		dial.calcDegree(200, 100, true);
		assertEquals(15, last[1]);
		assertEquals(0, last[2]);
	}
}
