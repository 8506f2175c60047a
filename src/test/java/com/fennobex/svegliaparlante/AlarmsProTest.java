/*
 * Robolectric tests of AlarmsPro scheduling, alarm lookup and time formatting, and of the
 * broadcast path from a fired alarm to the alert screen. Each test first stores alarms through
 * AlarmProvider to get real ids. It then schedules them with AlarmsPro.enableAlert and either
 * inspects the shadow AlarmManager or fires its next alarm and drains the main looper so the
 * receiver runs. Trigger times are checked as offsets from t, so the assertions do not depend on
 * the clock.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmsProTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * One hour ahead, so every enableAlert here lands in the future; scheduled() reports trigger
	 * times as offsets from this value.
	 */
	private final long t = System.currentTimeMillis() + 3600000;

	private AlarmNoPro store(String text) {
		AlarmNoPro a = new AlarmNoPro(app);
		a.text = text;
		// The URI the insert returns carries the id the provider assigned; enableAlert and the
		// broadcast's alarm_id extra both use that id.
		a.id = (int) ContentUris.parseId(cr.insert(AlarmProvider.CONTENT_URI, a.getValues()));
		return a;
	}

	private List<String> scheduled() {
		List<String> l = new ArrayList<>();
		for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
			// Encodes each alarm as type:alarm_id@offset, where type 0 is AlarmManager.RTC_WAKEUP
			// and -1 marks a missing extra. For example, alarm 2 set for t+2000 in wakeup mode
			// gives "0:2@2000".
			l.add(s.type + ":" + shadowOf(s.operation).getSavedIntent().getIntExtra("alarm_id", -1) + "@" + (s.triggerAtTime - t));
		}
		return l;
	}

	private void fire() throws Exception {
		// Sends the earliest scheduled PendingIntent; idling the main looper lets the broadcast
		// receiver run before the assertions.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String times() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 5);
		String s = "";
		// Hours 7, 19, 12 and 0, each at minute 5, cover morning, evening, noon and midnight, the
		// cases where 12-hour output differs most.
		for (int h : new int[] { 7, 19, 12, 0 }) {
			c.set(Calendar.HOUR_OF_DAY, h);
			s += AlarmsPro.formatTime(app, c) + "|";
		}
		return s;
	}

	@Test
	public void enableAlertSchedulesAtGivenTimeAndASnoozeReplacesIt() {
		AlarmNoPro a = store("A"), b = store("B");
		AlarmsPro.enableAlert(app, a, t + 1000);
		AlarmsPro.enableAlert(app, b, t + 2000);
		AlarmsPro.enableAlert(app, a, t + 3000);
		// Only two entries remain: the second enableAlert for a replaced its t+1000 entry instead
		// of adding a third.
		assertEquals(List.of("0:" + b.id + "@2000", "0:" + a.id + "@3000"), scheduled());
	}

	@Test
	public void scheduledBroadcastStartsAlertWithStoredAlarmInNewTask() throws Exception {
		AlarmNoPro a = store("Old");
		AlarmsPro.enableAlert(app, a, t);
		a.text = "Changed";
		// The row changes after scheduling, so the checks below show the receiver reloads the
		// alarm from the provider rather than using the copy passed to enableAlert.
		cr.update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, a.id), a.getValues(), null, null);
		fire();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(WindowsAlertFS.class.getName(), i.getComponent().getClassName());
		// A broadcast receiver has no task of its own, so the alert must be started with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		AlarmNoPro got = i.getParcelableExtra("intent.extra.alarm_nopro");
		assertEquals(a.id, got.id);
		assertEquals(a.getValues(), got.getValues());
	}

	@Test
	public void deletedAlarmIsNullAndItsBroadcastStartsNothing() throws Exception {
		AlarmNoPro a = store("Gone"), b = store("Kept");
		AlarmsPro.enableAlert(app, a, t);
		cr.delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, a.id), null, null);
		// getAlarm returns null for a deleted id rather than throwing, and the other row is still
		// readable.
		assertNull(AlarmsPro.getAlarm(cr, a.id));
		assertEquals("Kept", AlarmsPro.getAlarm(cr, b.id).text);
		fire();
		// With a's row gone, its fired broadcast must start no activity at all.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cancelSnoozeCancelsOnlyThatAlarmsBroadcastAndNotification() throws Exception {
		AlarmNoPro a = store("A"), b = store("B");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (AlarmNoPro x : new AlarmNoPro[] { a, b }) {
			AlarmsPro.enableAlert(app, x, t);
			nm.notify(x.id, new Notification.Builder(app).setSmallIcon(R.drawable.stat_notify_alarm).build());
		}
		// Uses action cancel_nopro_snooze with a's id both as the extra and as the request code.
		// The receiver must cancel only a's scheduled broadcast and notification, which the checks
		// after idle confirm.
		Intent cancel = new Intent(app, AlarmReceiverNoPro.class).setAction("cancel_nopro_snooze")
				.putExtra("alarm_id", a.id).putExtra("alarm", a);
		PendingIntent.getBroadcast(app, a.id, cancel, PendingIntent.FLAG_UPDATE_CURRENT).send();
		shadowOf(Looper.getMainLooper()).idle();
		// b's wakeup alarm at offset 0 is untouched.
		assertEquals(List.of("0:" + b.id + "@0"), scheduled());
		assertNull(shadowOf(nm).getNotification(a.id));
		assertNotNull(shadowOf(nm).getNotification(b.id));
	}

	@Test
	public void formatTimeFollowsThe12Or24HourSetting() {
		// TIME_12_24 is read at format time, so changing it between calls changes the output
		// within one test.
		Settings.System.putString(cr, Settings.System.TIME_12_24, "24");
		assertEquals("07:05|19:05|12:05|00:05|", times());
		Settings.System.putString(cr, Settings.System.TIME_12_24, "12");
		assertEquals("7:05 AM|7:05 PM|12:05 PM|12:05 AM|", times());
	}
}
