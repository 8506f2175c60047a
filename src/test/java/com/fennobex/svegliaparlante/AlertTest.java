/*
 * Robolectric tests of the alert screen WindowsAlertFS from the moment a scheduled alarm fires.
 * They cover what TTS speaks and in what order, repeats, volume fade-in, weather, recorded
 * messages, silent mode, and each way to snooze or dismiss. The helpers chain together: alarm
 * builds an unsaved alarm, ring stores and schedules it and then calls fire, fire sends the next
 * scheduled broadcast and builds the activity it started, and talk completes TTS initialisation so
 * speech can begin. Tests that change the default locale or time zone rely on restore to undo
 * those changes after each test.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * PLAY is the action of the service that plays the alarm sound; soundStopped looks for it
	 * among the stopped services.
	 */
	static final String PKG = "com.fennobex.svegliaparlante.", PLAY = PKG + "PLAY_ALARM_O";
	final Application app = RuntimeEnvironment.getApplication();
	final Locale locale = Locale.getDefault();
	final TimeZone zone = TimeZone.getDefault();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/**
	 * Controller of the alert currently shown; fire ends its lifecycle before opening the next
	 * one.
	 */
	ActivityController<WindowsAlertFS> ctl;

	@After
	public void restore() {
		// Both defaults are process-wide and at() and the locale tests change them, so without
		// this later tests would inherit those values.
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	AlarmNoPro alarm(int saytime, int repeat) {
		AlarmNoPro a = new AlarmNoPro(app);
		a.text = "Sveglia";
		a.saytime = saytime;
		a.repeattts = repeat;
		return a;
	}

	WindowsAlertFS ring(AlarmNoPro a) {
		// The insert yields the provider id. Scheduling one minute ahead keeps the alarm in the
		// future until fire sends it at once.
		a.id = (int) ContentUris.parseId(app.getContentResolver().insert(AlarmProvider.CONTENT_URI, a.getValues()));
		AlarmsPro.enableAlert(app, a, System.currentTimeMillis() + 60000);
		return fire();
	}

	WindowsAlertFS fire() {
		if (ctl != null) ctl.pause().stop().destroy();
		try {
			alarms.getNextScheduledAlarm().operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		looper.idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		// A null intent is allowed and returned as null; tests use that to show an alarm did not
		// ring.
		if (i != null) assertEquals(WindowsAlertFS.class.getName(), i.getComponent().getClassName());
		return i == null ? null : (ctl = Robolectric.buildActivity(WindowsAlertFS.class, i).setup()).get();
	}

	void talk() {
		// The shadow TTS reports the default locale as available only after this call.
		// onInit(SUCCESS) is what lets the alert start speaking; a missing language leads to the
		// error dialog instead.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	String said(AlarmNoPro a) {
		ring(a);
		talk();
		// Returns null when nothing was spoken, which the silent-mode test treats as "not spoken".
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	void at(int h, int m, String format) {
		// Finds the zone offset that makes the local clock read h:m right now. Take the wanted
		// time of day minus now, plus 12 h, floorMod it into one day, then subtract 12 h to get an
		// offset in [-12 h, +12 h). For example, at 10:00 UTC asking for 7:30: 27000000 - 36000000
		// + 43200000 gives 34200000 mod a day, minus 43200000 is -9000000, which is UTC-2:30,
		// where it is 7:30.
		long t = (h * 60 + m) * 60000L - System.currentTimeMillis() + 43200000L;
		TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(t, 86400000L) - 43200000L), "T"));
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, format);
	}

	void settings(String key, String shake, String snooze) {
		// These are the stored string values of the volume key, shake and snooze duration
		// settings. commit writes synchronously, so the alert reads them at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("volume_button_setting", key)
				.putString("shake_setting", shake).putString("snooze_duration", snooze).commit();
	}

	void trigger(WindowsAlertFS w, int how, String action) throws Exception {
		// how selects the path: 0 taps the snooze or dismiss button chosen by the action's suffix,
		// 1 releases volume down, 2 feeds a still and then a strong accelerometer reading, and any
		// other value broadcasts the action.
		if (how == 0) w.findViewById(action.endsWith("SNOOZE") ? R.id.snooze : R.id.dismiss).performClick();
		else if (how == 1) w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		else if (how == 2) {
			w.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {0, 0, 0});
			// Two readings 320 ms apart, going from rest to 50 on each axis, are what these tests
			// use as a shake.
			Thread.sleep(320);
			w.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {50, 50, 50});
		} else {
			app.sendBroadcast(new Intent(action));
			looper.idle();
		}
	}

	boolean soundStopped() {
		Intent i;
		// Drains the stopped-service queue, so a later call sees only services stopped since this
		// one; the dismiss test calls it once to clear the stop caused by the snooze.
		while ((i = shadowOf(app).getNextStoppedService()) != null)
			if (PLAY.equals(i.getAction())) return true;
		return false;
	}

	@Test // the scheduled broadcast opens the alert with the stored alarm; a deleted one does not ring
	public void alarmTimeStartsAlertWithStoredAlarm() {
		AlarmNoPro a = alarm(0, 1);
		a.label = "Work";
		WindowsAlertFS w = ring(a);
		assertEquals("Work", ((android.widget.TextView) w.findViewById(R.id.alertTitle)).getText().toString());
		AlarmNoPro gone = alarm(0, 1);
		// Id 99 has no stored row, so its broadcast starts nothing and fire returns null.
		gone.id = 99;
		AlarmsPro.enableAlert(app, gone, System.currentTimeMillis());
		assertNull(fire());
	}

	@Test // saytime 0, 1, 2, 4 in English and Italian
	public void speaksTextAndTimeBySaytimeInEnglishAndItalian() {
		// Sets the local time to 7:30 in 24-hour format. The expected strings show that saytime 0
		// speaks text then time, 1 text only, 2 time, text, time, and 4 time then text.
		at(7, 30, "24");
		for (Locale l : new Locale[] {Locale.US, Locale.ITALIAN}) {
			Locale.setDefault(l);
			String t = l == Locale.US ? "It's 7 30!" : "Sono le 7 e 30!";
			assertEquals("Sveglia. " + t, said(alarm(0, 1)));
			// Text only still keeps the ". " separator with nothing after it.
			assertEquals("Sveglia. ", said(alarm(1, 1)));
			assertEquals(t + ". Sveglia. " + t, said(alarm(2, 1)));
			assertEquals(t + ". Sveglia", said(alarm(4, 1)));
		}
	}

	@Test // afternoon hours in 24-hour format, 12 for noon and midnight, Italian one o'clock
	public void timeFollowsThe12Or24HourSetting() {
		at(15, 5, "24");
		// 15 stays 15 in 24-hour format and becomes 3 in 12-hour format; midnight reads as 12.
		assertEquals("It's 15 5!. Sveglia", said(alarm(4, 1)));
		at(15, 5, "12");
		assertEquals("It's 3 5!. Sveglia", said(alarm(4, 1)));
		at(0, 5, "12");
		assertEquals("It's 12 5!. Sveglia", said(alarm(4, 1)));
		Locale.setDefault(Locale.ITALIAN);
		at(13, 10, "12");
		// Italian at 13:10 in 12-hour format uses the singular one o'clock phrase.
		assertEquals("e l'una e 10!. Sveglia", said(alarm(4, 1)));
	}

	@Test // repeat count 3, then the alarm sound service with the alarm
	public void repeatsThreeTimesThenStartsAlarmSound() {
		AlarmNoPro a = alarm(1, 3);
		ring(a);
		talk();
		looper.idle();
		// With repeat 3 and saytime 1, all three phrases are spoken in one looper drain. Only then
		// is the sound service started, with the same alarm attached.
		assertEquals(3, spoken().size());
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(PLAY, play.getAction());
		assertEquals(a.id, ((AlarmNoPro) play.getParcelableExtra("intent.extra.alarm_nopro")).id);
	}

	@Test // repeat 0 never stops; TTS fade-in adds one volume step per round up to the maximum
	public void endlessRepeatFadesInOneStepPerRoundUpToMaximum() {
		AlarmNoPro a = alarm(1, 0);
		a.fadeintts = true;
		ring(a);
		talk();
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Each round speaks once more and raises the music stream one step up to the maximum.
		// Running three rounds past the maximum shows the cap holds, and two looper tasks are run
		// to reach the next round.
		for (int round = 1; round <= max + 3; round++) {
			assertEquals(round, spoken().size());
			assertEquals(Math.min(round, max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			looper.runOneTask();
			looper.runOneTask();
		}
		// Repeat 0 never hands over to the sound service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test // the weather from the stand-in server is spoken after each round
	public void weatherIsSpokenBetweenRounds() throws Exception {
		WeatherTest.startStandIn();
		try {
			AlarmNoPro a = alarm(1, 2);
			a.weather = true;
			a.city = "Milan";
			ring(a);
			talk();
			looper.idle();
			List<String> s = spoken();
			// Two rounds with weather give four utterances in the order phrase, weather, phrase,
			// weather; the weather line starts with the reply's condition and temperature.
			assertEquals(4, s.size());
			assertEquals(s.get(0), s.get(2));
			assertTrue(s.get(1), s.get(1).startsWith("Sunny. 25 "));
			assertEquals(s.get(1), s.get(3));
		} finally {
			// Clears the weather.server property even when an assertion fails, so later tests do
			// not inherit it.
			System.clearProperty("weather.server");
			WeatherTest.stopStandIn();
		}
	}

	@Test // silent and vibrate modes speak only with the silent-mode setting
	public void silentOrVibrateSpeaksOnlyWithSilentModeSetting() {
		for (int mode : new int[] {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
			for (boolean on : new boolean[] {true, false}) {
				audio.setRingerMode(mode);
				PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_in_silent_mode", on).commit();
				// Speech happens exactly when the ringer is normal or alarm_in_silent_mode is on;
				// all six combinations are checked.
				assertEquals(mode + " " + on, mode == AudioManager.RINGER_MODE_NORMAL || on, said(alarm(1, 1)) != null);
			}
		}
	}

	@Test // the recorded message plays first, then the phrase; a missing file goes straight to the phrase
	public void recordedMessagePlaysFirstThenPhraseAndMissingFileGoesToPhrase() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SvegliaParlante/VocalMsg/";
		// The shadow player is told hello.3gp lasts 2000 ms and gone.3gp throws on load.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "hello.3gp"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(dir + "gone.3gp"), new FileNotFoundException());
		AlarmNoPro a = alarm(1, 1);
		a.audiomsg = true;
		a.audiofilename = "hello.3gp";
		ring(a);
		talk();
		// At 1900 ms the message is still playing and nothing has been spoken; by 2100 ms it has
		// ended and the phrase follows.
		looper.idleFor(Duration.ofMillis(1900));
		assertTrue(spoken().isEmpty());
		looper.idleFor(Duration.ofMillis(200));
		assertEquals("Sveglia. ", spoken().get(0));
		a = alarm(1, 1);
		a.audiomsg = true;
		a.audiofilename = "gone.3gp";
		assertEquals("Sveglia. ", said(a));
	}

	@Test // a snooze or a dismiss during the recorded message stops it with the screen
	public void snoozeOrDismissDuringRecordedMessageStopsIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SvegliaParlante/VocalMsg/";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "long.3gp"), new ShadowMediaPlayer.MediaInfo(20000, 0));
		for (int button : new int[] {R.id.snooze, R.id.dismiss}) {
			AlarmNoPro a = alarm(1, 1);
			a.audiomsg = true;
			a.audiofilename = "long.3gp";
			WindowsAlertFS w = ring(a);
			talk();
			looper.idleFor(Duration.ofMillis(2000));
			// The alert's player field is read by name so its state can be checked after the
			// screen closes.
			MediaPlayer player = ReflectionHelpers.getField(w, "mPlayer");
			assertTrue(shadowOf(player).isReallyPlaying());
			w.findViewById(button).performClick();
			// The player is checked only after pause, stop and destroy. ctl is reset so the next
			// fire does not tear this alert down again.
			ctl.pause().stop().destroy();
			ctl = null;
			assertFalse(shadowOf(player).isReallyPlaying());
		}
	}

	@Test // each way to snooze reschedules, notifies, toasts, stops the sound and closes
	public void snoozeByButtonKeyShakeAndBroadcast() throws Exception {
		settings("1", "1", "5");
		for (int how = 0; how < 4; how++) {
			AlarmNoPro a = alarm(1, 1);
			WindowsAlertFS w = ring(a);
			// Lower bound for the new trigger: five minutes from just before the snooze. The upper
			// bound is taken afterwards, matching the snooze setting of 5.
			long now = System.currentTimeMillis() + 300000;
			trigger(w, how, PKG + "ALARM_SNOOZE");
			assertTrue(w.isFinishing());
			ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
			assertTrue(next.triggerAtTime >= now && next.triggerAtTime <= System.currentTimeMillis() + 300000);
			assertEquals(a.id, shadowOf(next.operation).getSavedIntent().getIntExtra("alarm_id", -1));
			assertNotNull(shadowOf(nm).getNotification(a.id));
			// Toasts accumulate across the loop, so the count grows by one for each snooze path.
			assertEquals(how + 1, ShadowToast.shownToastCount());
			assertEquals("Snoozing for 5 minutes", ShadowToast.getTextOfLatestToast());
			assertTrue(soundStopped());
		}
	}

	@Test // snooze of an alarm deleted meanwhile dismisses
	public void snoozeOfDeletedAlarmDismisses() {
		AlarmNoPro a = alarm(1, 1);
		WindowsAlertFS w = ring(a);
		app.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, a.id), null, null);
		// The snooze tap comes after a pause and resume made once the row was deleted. Snoozing a
		// missing alarm must then act as dismiss: nothing is scheduled and no notification
		// remains.
		ctl.pause().resume();
		w.findViewById(R.id.snooze).performClick();
		assertTrue(w.isFinishing());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(shadowOf(nm).getNotification(a.id));
		assertTrue(soundStopped());
	}

	@Test // the notification's tap cancels the snooze, the notification and the status icon
	public void tappingSnoozeNotificationCancelsSnooze() throws Exception {
		AlarmNoPro a = alarm(1, 1);
		ring(a).findViewById(R.id.snooze).performClick();
		// Sends the snooze notification's own tap intent. Notification id 0 is the status icon,
		// which must also go.
		shadowOf(nm).getNotification(a.id).contentIntent.send();
		looper.idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(shadowOf(nm).getNotification(a.id));
		assertNull("status icon", shadowOf(nm).getNotification(0));
	}

	@Test // each way to dismiss the snoozed alarm's alert cancels the notification and icon, stops the sound, closes
	public void dismissByButtonKeyShakeAndBroadcastAfterSnooze() throws Exception {
		settings("2", "2", "5");
		for (int how = 0; how < 4; how++) {
			AlarmNoPro a = alarm(1, 1);
			ring(a).findViewById(R.id.snooze).performClick();
			// Drains the stop caused by the snooze, so the final check sees only the stop caused
			// by the dismiss.
			soundStopped();
			// The snooze alarm itself fires and opens a new alert for the same alarm.
			WindowsAlertFS w = fire();
			trigger(w, how, PKG + "ALARM_DISMISS");
			assertTrue(w.isFinishing());
			assertNull(shadowOf(nm).getNotification(a.id));
			assertNull("status icon", shadowOf(nm).getNotification(0));
			assertTrue(soundStopped());
		}
	}

	@Test // another alarm's kill, Back, and keys or shake set to nothing leave the alert; its own kill closes it
	public void killOfOtherAlarmBackAndIgnoredKeysOrShakeLeaveScreen() throws Exception {
		// Setting 0 makes both the volume keys and shake do nothing.
		settings("0", "0", "5");
		AlarmNoPro a = alarm(1, 1);
		WindowsAlertFS w = ring(a);
		Intent kill = new Intent("alarm_nopro_killed");
		AlarmNoPro other = alarm(1, 1);
		other.id = a.id + 1;
		// A kill broadcast carrying a different id must be ignored.
		app.sendBroadcast(kill.putExtra("intent.extra.alarm_nopro", other));
		looper.idle();
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		trigger(w, 1, "");
		trigger(w, 2, "");
		assertFalse(w.isFinishing());
		// Reuses the intent; putExtra replaces the alarm with a's own. That closes the alert
		// without stopping the sound service.
		app.sendBroadcast(kill.putExtra("intent.extra.alarm_nopro", a));
		looper.idle();
		assertTrue(w.isFinishing());
		assertFalse(soundStopped());
	}

	@Test // init error or missing language shows the TTS error dialog
	public void noUsableTtsShowsErrorDialog() {
		ring(alarm(1, 1));
		// An init failure alone shows the TTS error dialog.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("Text-to-speech error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		// Init succeeds this time, but talk() is skipped, so no language was made available: the
		// dialog shows and nothing is spoken.
		ring(alarm(1, 1));
		ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(t.getSpokenTextList().isEmpty());
	}
}
