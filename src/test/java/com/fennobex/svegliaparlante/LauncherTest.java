/*
 * Robolectric tests that drive the SetAlarm launcher screen like a user. Tapping list entries
 * opens dialogs or sub-screens whose results are fed back; the save entry stores alarm 1 and
 * schedules it, and fire sends that schedule so the alert speaks. lastOpened keeps the request of
 * the last screen opened so back can return its result. alertController keeps the fired alert so
 * tests can move it through its lifecycle.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));

	/** Starts the launcher the manifest names, as Android does, and prints what it lists. */
	@Test
	public void launcherShowsNewAlarmAndSettings() {
		// Resolving ACTION_MAIN in the launcher category checks that the manifest points at
		// SetAlarm; the activity is then built from the same intent.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
		SetAlarm a = Robolectric.buildActivity(SetAlarm.class, main).setup().get();
		// Prints the entry tree to the test output; the assertions follow.
		print(a.getPreferenceScreen(), "");
		assertEquals(SetAlarm.class.getName(), ri.activityInfo.name);
		// With no stored alarm the summaries show the defaults.
		assertEquals("Wake up!", a.findPreference("phrase").getSummary());
		assertEquals("No date", a.findPreference("date").getSummary());
		assertEquals("10 minutes", a.findPreference("snooze_duration").getSummary());
		assertEquals("Dismiss", a.findPreference("volume_button_setting").getSummary());
		assertEquals("Snooze", a.findPreference("shake_setting").getSummary());

		AlarmNoPro stored = new AlarmNoPro(app);
		stored.text = "Good morning";
		// Once an alarm is stored, a fresh launcher shows its phrase instead of the default.
		app.getContentResolver().insert(AlarmProvider.CONTENT_URI, stored.getValues());
		assertEquals("Good morning", launch().findPreference("phrase").getSummary());
	}

	@Test
	public void saveStoresSchedulesAndTheAlertSpeaksIt() {
		SetAlarm a = launch();
		click(a, "time");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 6:45 and confirms; the saved hour and minutes must reflect it.
		picker.updateTime(6, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		click(a, "phrase");
		Activity tts = open(a);
		((EditText) tts.findViewById(R.id.idtext)).setText("Time to fly");
		tts.findViewById(R.id.save).performClick();
		back(a, tts);

		click(a, "voice");
		Activity voice = open(a);
		((SeekBar) voice.findViewById(R.id.seekspeed)).setProgress(150);
		((SeekBar) voice.findViewById(R.id.seekpitch)).setProgress(80);
		voice.findViewById(R.id.save).performClick();
		back(a, voice);

		volume(a, 7, DialogInterface.BUTTON_POSITIVE);

		click(a, "sound");
		Activity sound = open(a);
		Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		sound.findViewById(R.id.btnringtone).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(sound).getNextStartedActivityForResult();
		// The ringtone picker is never shown; its result, the default ringtone URI, is handed
		// straight to the sound screen.
		shadowOf(sound).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
		sound.findViewById(R.id.okbtn).performClick();
		back(a, sound);

		click(a, "save");
		// In a fresh provider the first saved alarm gets id 1.
		AlarmNoPro saved = AlarmsPro.getAlarm(app.getContentResolver(), 1);
		assertEquals(6, saved.hour);
		assertEquals(45, saved.minutes);
		assertEquals("Time to fly", saved.text);
		// Seek positions 150 and 80 are saved as speed 1.5 and pitch 0.8, each divided by 100.
		assertEquals(1.5f, saved.speed, 0.001);
		assertEquals(0.8f, saved.pitch, 0.001);
		assertEquals(7, saved.volumetts);
		assertEquals(ringtone.toString(), saved.uri);

		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 6);
		at.set(Calendar.MINUTE, 45);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// The expected trigger is the next 6:45: today's if it is still ahead, otherwise
		// tomorrow's. At 9:00, for example, it moves to 6:45 the next day.
		if (at.getTimeInMillis() <= System.currentTimeMillis()) {
			at.add(Calendar.DAY_OF_YEAR, 1);
		}
		assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

		fire();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("Time to fly. It's "));
	}

	@Test
	public void deletedAlarmSnoozeDismisses() {
		SetAlarm a = launch();
		click(a, "save");
		WindowsAlertFS alert = fire();
		// The alert is paused and stopped while its alarm is deleted, then brought back. Its
		// snooze must then close it and schedule nothing.
		alertController.pause().stop();
		click(a, "delete");
		assertNull(AlarmsPro.getAlarm(app.getContentResolver(), 1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		alertController.restart().start().resume();
		alert.findViewById(R.id.snooze).performClick();
		assertTrue(alert.isFinishing());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void deleteOfSnoozedAlarmRemovesItsNotification() {
		SetAlarm a = launch();
		click(a, "save");
		fire().findViewById(R.id.snooze).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The snooze notification uses the alarm id, 1, as its id.
		assertNotNull(shadowOf(nm).getNotification(1));
		click(a, "delete");
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void everyVolumeOkReachesTheAlarmAndCancelKeepsIt() {
		SetAlarm a = launch();
		volume(a, 7, DialogInterface.BUTTON_POSITIVE);
		click(a, "voice");
		Activity voice = open(a);
		((SeekBar) voice.findViewById(R.id.seekvolume)).setProgress(5);
		voice.findViewById(R.id.save).performClick();
		back(a, voice);
		// The OK here sets the volume back to 7 after the voice screen changed it to 5. The change
		// to 3, closed with cancel, is then dropped.
		volume(a, 7, DialogInterface.BUTTON_POSITIVE);
		volume(a, 3, DialogInterface.BUTTON_NEGATIVE);
		click(a, "save");
		assertEquals(7, AlarmsPro.getAlarm(app.getContentResolver(), 1).volumetts);
	}

	@Test
	public void volumeKeySettingSnoozesTheAlert() {
		SetAlarm a = launch();
		click(a, "volume_button_setting");
		// Chooses the list's second item. The volume-up key later snoozes, so this item maps to
		// snooze.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the dismiss that the list dialog posts to its window
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		click(a, "save");
		WindowsAlertFS alert = fire();
		long now = System.currentTimeMillis();
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(alert.isFinishing());
		long snooze = alarms.peekNextScheduledAlarm().triggerAtTime - now;
		// The snooze uses the default 10 minutes; 5 s of slack covers the time between now and the
		// key event.
		assertTrue(snooze >= 10 * 60 * 1000 && snooze < 10 * 60 * 1000 + 5000);
	}

	private SetAlarm launch() {
		return Robolectric.buildActivity(SetAlarm.class).setup().get();
	}

	/** Taps the entry of this key in the launcher's list. */
	static void click(SetAlarm a, String key) {
		ListAdapter list = a.getListView().getAdapter();
		for (int i = 0; i < list.getCount(); i++) {
			// Matches the adapter's items by identity against the preference of this key, so only
			// that entry is clicked.
			if (list.getItem(i) == a.findPreference(key)) {
				a.getListView().performItemClick(null, i, list.getItemId(i));
			}
		}
	}

	/** Opens the Volume dialog, drags its slider to value and closes it with button. */
	private static void volume(SetAlarm a, int value, int button) {
		click(a, "volume");
		Dialog d = ShadowDialog.getLatestDialog();
		findSeekBar(d).setProgress(value);
		((android.app.AlertDialog) d).getButton(button).performClick();
		// Idles so the work the dialog button posts to the main thread finishes before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SeekBar findSeekBar(Dialog d) {
		return (SeekBar) find(d.getWindow().getDecorView(), SeekBar.class);
	}

	/**
	 * Depth-first search that returns the first view of the given type, or null.
	 */
	private static android.view.View find(android.view.View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private ShadowActivity.IntentForResult lastOpened;

	/** The screen the caller opened for result, started from the caller's intent. */
	@SuppressWarnings("unchecked")
	private Activity open(Activity caller) {
		lastOpened = shadowOf(caller).getNextStartedActivityForResult();
		try {
			// Loads the started screen's class from the intent's component, so any sub-screen can
			// be built with the intent that started it.
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(lastOpened.intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, lastOpened.intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void back(Activity caller, Activity screen) {
		// Delivers the screen's result to the caller under the intent that started it, as if the
		// screen had finished.
		shadowOf(caller).receiveResult(lastOpened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private ActivityController<WindowsAlertFS> alertController;

	/** The scheduled broadcast goes off, and the alert it starts gets TTS. */
	private WindowsAlertFS fire() {
		try {
			alarms.getNextScheduledAlarm().operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		alertController = Robolectric.buildActivity(WindowsAlertFS.class, started).setup();
		WindowsAlertFS alert = alertController.get();
		// Makes the default locale available before completing TTS init, so the alert can speak
		// straight away.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return alert;
	}

	/**
	 * Each nested group is indented two more spaces.
	 */
	static void print(PreferenceGroup g, String indent) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : ": " + p.getSummary()));
			if (p instanceof PreferenceGroup) {
				print((PreferenceGroup) p, indent + "  ");
			}
		}
	}
}
