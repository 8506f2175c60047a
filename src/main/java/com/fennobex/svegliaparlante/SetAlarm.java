/*
 * Edits a single alarm as a preference screen: onCreate loads the stored row with the lowest id,
 * since AlarmProvider sorts by _id, or defaults when none exists, into mAlarm, which every handler
 * changes in place. Each setting opens a screen with mAlarm's fields as extras, onActivityResult
 * copies the returned extras back, and updateSummaries then redraws every summary from mAlarm.
 * Nothing is stored until save inserts or updates the row and schedules it; delete removes it and
 * starts over with defaults. The volume also travels through the shared preference "volume", which
 * setVolumePref writes and onSharedPreferenceChanged reads back.
 */
package com.fennobex.svegliaparlante;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * The launcher: edits the stored alarm (or a new one) through the settings screens, saves and
 * schedules it or deletes it, and holds the settings the alert reads.
 */
public class SetAlarm extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * onActivityResult tells the returning screens apart by these codes, so each must be distinct.
	 */
	private static final int REQUEST_DATE = 1;
	private static final int REQUEST_PHRASE = 2;
	private static final int REQUEST_VOCAL = 3;
	private static final int REQUEST_VOICE = 4;
	private static final int REQUEST_SOUND = 5;

	/**
	 * The alarm being edited; its id stays -1 until the first save.
	 */
	private AlarmNoPro mAlarm;
	private VolumeTTSPreference mVolumePref;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.alarm_prefs);

		Cursor c = getContentResolver().query(AlarmProvider.CONTENT_URI, null, null, null, null);
		// An empty table makes moveToFirst false, so the screen starts from a new alarm at the
		// current time.
		mAlarm = c.moveToFirst() ? new AlarmNoPro(c) : new AlarmNoPro(this);
		c.close();

		findPreference("label").setOnPreferenceChangeListener(this);
		mVolumePref = (VolumeTTSPreference) findPreference("volume");
		setVolumePref();
		// Unregistered in onDestroy; the pair keeps this screen hearing volume changes while it
		// exists.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		mVolumePref.shutdownTTS();
		super.onStop();
	}

	private void updateSummaries() {
		// Today's date with the alarm's hour and minute; only the time is formatted here.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mAlarm.hour);
		c.set(Calendar.MINUTE, mAlarm.minutes);
		findPreference("time").setSummary(AlarmsPro.formatTime(this, c));
		if (mAlarm.year == -1) {
			findPreference("date").setSummary(R.string.nodate);
		} else {
			// The month is zero-based, so a stored month of 0 shows as January.
			c.set(mAlarm.year, mAlarm.month, mAlarm.dayofmonth);
			findPreference("date").setSummary(DateFormat.getDateFormat(this).format(c.getTime()));
		}
		((EditTextPreference) findPreference("label")).setText(mAlarm.label);
		findPreference("label").setSummary(mAlarm.label);
		findPreference("phrase").setSummary(mAlarm.text);
		findPreference("vocal").setSummary(mAlarm.audiomsg ? mAlarm.audiofilename : getString(R.string.off));
		findPreference("voice").setSummary(getString(R.string.voice_summary, mAlarm.speed, mAlarm.pitch,
				mAlarm.volumetts));
		String sound;
		if (mAlarm.type == 1) {
			// Shows only the last path segment, e.g. "/music/wake.mp3" gives "wake.mp3"; a name
			// without "/" shows whole.
			String[] arr = mAlarm.filename.split("/");
			sound = arr[arr.length - 1];
		} else if (mAlarm.uri == null) {
			sound = getString(R.string.silent_alarm_summary);
		} else {
			Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(mAlarm.uri));
			// When no ringtone can be made from the uri, the raw uri string is shown instead.
			sound = r == null ? mAlarm.uri : r.getTitle(this);
		}
		findPreference("sound").setSummary(sound);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
		// A preference without a key becomes "", so the equals checks below never see null.
		String key = pref.getKey() == null ? "" : pref.getKey();
		if (key.equals("time")) {
			// The picked time changes mAlarm only in memory; it reaches the database and
			// AlarmManager only through save.
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mAlarm.hour = hourOfDay;
					mAlarm.minutes = minute;
					updateSummaries();
				}
			}, mAlarm.hour, mAlarm.minutes, DateFormat.is24HourFormat(this)).show();
		} else if (key.equals("date")) {
			// The date goes out as three ints, all -1 when the alarm has none.
			Intent i = new Intent(this, TimeDatePreference.class);
			i.putExtra("year", mAlarm.year);
			i.putExtra("month", mAlarm.month);
			i.putExtra("dayofmonth", mAlarm.dayofmonth);
			startActivityForResult(i, REQUEST_DATE);
		} else if (key.equals("phrase")) {
			Intent i = new Intent(this, TTSPreference.class);
			i.putExtra("phrasetxt", mAlarm.text);
			i.putExtra("saytime", mAlarm.saytime);
			i.putExtra("fadeintts", mAlarm.fadeintts);
			i.putExtra("repeattts", mAlarm.repeattts);
			i.putExtra("weather", mAlarm.weather);
			i.putExtra("city", mAlarm.city);
			i.putExtra("degree", mAlarm.degree);
			startActivityForResult(i, REQUEST_PHRASE);
		} else if (key.equals("vocal")) {
			Intent i = new Intent(this, VocalMessage.class);
			i.putExtra("phrasetxt", mAlarm.text);
			i.putExtra("audiomsg", mAlarm.audiomsg);
			i.putExtra("audiofilename", mAlarm.audiofilename);
			i.putExtra("fadeintts", mAlarm.fadeintts);
			i.putExtra("repeattts", mAlarm.repeattts);
			i.putExtra("volume", mAlarm.volumetts);
			i.putExtra("label", mAlarm.label);
			i.putExtra("saytime", mAlarm.saytime);
			startActivityForResult(i, REQUEST_VOCAL);
		} else if (key.equals("voice")) {
			Intent i = new Intent(this, VocalParameterPref.class);
			i.putExtra("phrasetxt", mAlarm.text);
			i.putExtra("pitch", mAlarm.pitch);
			i.putExtra("speed", mAlarm.speed);
			i.putExtra("volume", mAlarm.volumetts);
			startActivityForResult(i, REQUEST_VOICE);
		} else if (key.equals("sound")) {
			Intent i = new Intent(this, MusicOrRingtonePref.class);
			i.putExtra("type", mAlarm.type);
			i.putExtra("filename", mAlarm.filename);
			// Sent as a Uri, and read back as a Parcelable Uri in onActivityResult.
			i.putExtra("uri", mAlarm.uri == null ? null : Uri.parse(mAlarm.uri));
			startActivityForResult(i, REQUEST_SOUND);
		} else if (key.equals("save")) {
			save();
		} else if (key.equals("delete")) {
			delete();
		} else {
			// Other preferences, such as the volume dialog, keep their default handling; true
			// marks the click handled.
			return super.onPreferenceTreeClick(screen, pref);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On Cancel, or a result without data, mAlarm and the summaries stay as they were.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_DATE:
			mAlarm.year = data.getIntExtra("year", -1);
			mAlarm.month = data.getIntExtra("month", -1);
			mAlarm.dayofmonth = data.getIntExtra("dayofmonth", -1);
			break;
		case REQUEST_PHRASE:
			mAlarm.weather = data.getBooleanExtra("weather", false);
			mAlarm.city = data.getStringExtra("city");
			mAlarm.degree = data.getIntExtra("degree", 0);
			// fall through: phrase, saytime, repeat and fade-in come back from both screens
		case REQUEST_VOCAL:
			mAlarm.text = data.getStringExtra("phrasetxt");
			mAlarm.saytime = data.getIntExtra("saytime", 0);
			mAlarm.fadeintts = data.getBooleanExtra("fadeintts", false);
			mAlarm.repeattts = data.getIntExtra("repeattts", 1);
			// Only the voice-message screen returns audiomsg and audiofilename; after the phrase
			// screen they keep their values.
			if (requestCode == REQUEST_VOCAL) {
				mAlarm.audiomsg = data.getBooleanExtra("audiomsg", false);
				mAlarm.audiofilename = data.getStringExtra("audiofilename");
			}
			break;
		case REQUEST_VOICE:
			mAlarm.pitch = data.getFloatExtra("pitch", 1.0f);
			mAlarm.speed = data.getFloatExtra("speed", 1.0f);
			// A missing extra keeps the current volume rather than a fixed default.
			mAlarm.volumetts = data.getIntExtra("volume", mAlarm.volumetts);
			// Pushes the new volume to the dialog and to the shared preference, so both match
			// mAlarm.
			setVolumePref();
			break;
		case REQUEST_SOUND:
			mAlarm.type = data.getIntExtra("type", 0);
			mAlarm.filename = data.getStringExtra("filename");
			Uri uri = data.getParcelableExtra("uri");
			mAlarm.uri = uri == null ? null : uri.toString();
			break;
		}
		updateSummaries();
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		// Returning true lets the preference store the new text as well.
		mAlarm.label = (String) value;
		updateSummaries();
		return true;
	}

	/**
	 * Hands the alarm's volume to the Volume dialog and stores it as the dialog's value, so that
	 * an OK that changes the volume always changes that value too.
	 */
	private void setVolumePref() {
		mVolumePref.setVolumePref(mAlarm.volumetts);
		// When the stored number changes, commit calls onSharedPreferenceChanged, which reads the
		// same number back, so mAlarm is unchanged.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("volume", mAlarm.volumetts).commit();
	}

	/** VolumeTTSPreference keeps the volume chosen with OK, or puts back the old one on Cancel. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("volume".equals(key)) {
			// mAlarm's own volume is the fallback when the key holds nothing.
			mAlarm.volumetts = prefs.getInt(key, mAlarm.volumetts);
			mVolumePref.setVolumePref(mAlarm.volumetts);
			updateSummaries();
		}
	}

	/** Stores the alarm and schedules it at its next time (AlarmsPro.nextTime). */
	private void save() {
		if (mAlarm.id == -1) {
			Uri uri = getContentResolver().insert(AlarmProvider.CONTENT_URI, mAlarm.getValues());
			mAlarm.id = (int) ContentUris.parseId(uri);
		} else {
			getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, mAlarm.id),
					mAlarm.getValues(), null, null);
		}
		// Without a date, 07:00 saved at 08:00 gives 07:00 the next day; with a date, that day at
		// that time, even if already past.
		Calendar c = AlarmsPro.nextTime(mAlarm);
		// alertIntent uses the alarm id as the PendingIntent request code with
		// FLAG_UPDATE_CURRENT, so a second save replaces the earlier schedule instead of adding
		// one.
		AlarmsPro.enableAlert(this, mAlarm, c.getTimeInMillis());
		AlarmsPro.initMyStatusBarIcon(this, true, 1);
		Toast.makeText(this, getString(R.string.alarm_saved, DateFormat.getDateFormat(this).format(c.getTime()),
				AlarmsPro.formatTime(this, c)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Removes the stored alarm, its schedule and its snooze notification; the screen then edits a
	 * new alarm.
	 */
	private void delete() {
		// An unsaved alarm has no row, schedule or notification, so only the screen is reset.
		if (mAlarm.id != -1) {
			getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, mAlarm.id), null, null);
			AlarmsPro.disableAlert(this, mAlarm.id);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(mAlarm.id);
			AlarmsPro.initMyStatusBarIcon(this, false, 0);
		}
		mAlarm = new AlarmNoPro(this);
		// Puts the new alarm's default volume back into the dialog and the shared preference.
		setVolumePref();
		updateSummaries();
		Toast.makeText(this, R.string.alarm_deleted, Toast.LENGTH_SHORT).show();
	}
}
