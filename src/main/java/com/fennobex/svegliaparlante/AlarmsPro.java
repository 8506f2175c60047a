package com.fennobex.svegliaparlante;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Reads the stored alarms, schedules them with AlarmManager and shows the status bar icon.
 */
public class AlarmsPro {

	/** The action of the broadcast that AlarmReceiverNoPro gets at an alarm's time. */
	public static final String ALARM_ALERT_ACTION = "com.fennobex.svegliaparlante.ALARM_ALERT";
	/** The status icon's notification id: alarm ids start at 1, so no alarm uses it. */
	private static final int STATUS_ICON_ID = 0;

	/** The stored alarm of this id, or null when there is none. */
	public static AlarmNoPro getAlarm(ContentResolver cr, int id) {
		Cursor c = cr.query(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id), null, null, null, null);
		try {
			return c.moveToFirst() ? new AlarmNoPro(c) : null;
		} finally {
			c.close();
		}
	}

	/** The broadcast of this alarm's time; snoozes of the alarm replace it. */
	private static PendingIntent alertIntent(Context context, int id) {
		Intent intent = new Intent(context, AlarmReceiverNoPro.class);
		intent.setAction(ALARM_ALERT_ACTION);
		intent.putExtra("alarm_id", id);
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Schedules the alarm so that AlarmReceiverNoPro gets it at atTimeInMillis. */
	public static void enableAlert(Context context, AlarmNoPro alarm, long atTimeInMillis) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, alertIntent(context, alarm.id));
	}

	/** Cancels the pending time, or snooze, of the alarm of this id. */
	public static void disableAlert(Context context, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alertIntent(context, id));
	}

	/**
	 * The next time of the alarm: its date at its time, or without a date the next time the clock
	 * shows its time.
	 */
	public static Calendar nextTime(AlarmNoPro alarm) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (alarm.year != -1) {
			c.set(alarm.year, alarm.month, alarm.dayofmonth);
		} else if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return c;
	}

	/** The time of c in the user's 12 or 24 hour format. */
	public static String formatTime(Context context, Calendar c) {
		return DateFormat.format(DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", c).toString();
	}

	/** Shows the "alarm set" status icon with number on it, or clears it. */
	public static void initMyStatusBarIcon(Context context, boolean enabled, int number) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!enabled) {
			nm.cancel(STATUS_ICON_ID);
			return;
		}
		Intent launcher = new Intent(context, SetAlarm.class);
		Notification n = new Notification.Builder(context)
				.setSmallIcon(R.drawable.stat_notify_alarm)
				.setContentTitle(context.getString(R.string.alarm_set_title))
				.setContentIntent(PendingIntent.getActivity(context, 0, launcher, 0))
				.setNumber(number)
				.setOngoing(true)
				.build();
		nm.notify(STATUS_ICON_ID, n);
	}
}
