/*
 * Checks the event-plan store against the alarm and notification services. Saving three plans
 * keeps only the two in the future, soonest first, and arms a single alarm for the soonest. Firing
 * that alarm posts its title and note, drops it from the list and re-arms for the next plan.
 * Deleting the last plan leaves no alarm.
 */
package com.tallerix.zs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.prireto.w07.p0063.db.EventPlan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventReminderJobTest {

	@Test
	public void duePlanIsNotifiedAndTheNextOneArmedWhilePastPlansAreDropped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		EventPlan plan = new EventPlan(app);
		// Times are relative to now, so the test holds on any clock; the plan an hour ago is the
		// one the size check expects to be gone.
		Calendar in2h = Calendar.getInstance(), in1h = Calendar.getInstance(), ago1h = Calendar.getInstance();
		in2h.add(Calendar.HOUR_OF_DAY, 2);
		in1h.add(Calendar.HOUR_OF_DAY, 1);
		ago1h.add(Calendar.HOUR_OF_DAY, -1);
		plan.savePlan("Dentist", in2h, "Bring the card");
		plan.savePlan("Call Ann", in1h, "About Sunday");
		plan.savePlan("Gone", ago1h, "Already past");
		List<JSONObject> plans = plan.loadPlan();
		assertEquals(2, plans.size());
		// Index 0 is the plan due in one hour although it was saved second, so loadPlan orders
		// plans by time, not by insertion.
		assertEquals("Call Ann", plans.get(0).getString(EventPlan.TITLE));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(in1h.getTimeInMillis(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());

		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		// The notification is read only after the main looper has run the work the fired alarm
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
		assertEquals("Call Ann", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("About Sunday", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, plan.loadPlan().size());
		assertEquals(in2h.getTimeInMillis(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());

		plan.deletePlan(0);
		assertEquals(0, plan.loadPlan().size());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
