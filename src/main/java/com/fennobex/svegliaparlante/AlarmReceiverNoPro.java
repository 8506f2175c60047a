package com.fennobex.svegliaparlante;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * At an alarm's time it opens the alert screen with the stored alarm. The snooze notification's
 * tap (action cancel_nopro_snooze) cancels that alarm's snooze and its notification instead. Either
 * way the alarm is no longer set, so the "alarm set" status icon is cleared; a snooze sets it again.
 */
public class AlarmReceiverNoPro extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("alarm_id", -1);
		if ("cancel_nopro_snooze".equals(intent.getAction())) {
			AlarmsPro.disableAlert(context, id);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
			AlarmsPro.initMyStatusBarIcon(context, false, 0);
			return;
		}
		// An alarm deleted since it was scheduled does not go off.
		AlarmNoPro alarm = AlarmsPro.getAlarm(context.getContentResolver(), id);
		if (alarm == null) {
			return;
		}
		AlarmsPro.initMyStatusBarIcon(context, false, 0);
		Intent alert = new Intent(context, WindowsAlertFS.class);
		alert.putExtra("intent.extra.alarm_nopro", alarm);
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(alert);
	}
}
