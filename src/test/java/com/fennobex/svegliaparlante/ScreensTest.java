/*
 * Robolectric tests for the screens that SetAlarm opens to edit an alarm's phrase, voice, volume,
 * date, sound and recorded message. Most tests follow the same chain. They store an alarm row
 * before calling launcher(), open a screen by preference key or button id, and build the child
 * activity from the intent it launched. They then act on its views, read its result, pass that
 * result back to the caller, and check the caller's summaries. Media is a content provider
 * registered under the media store authority to supply fixed song rows, and EmptyRecorder is a
 * recorder shadow whose stop throws. mount() marks external storage as mounted before each test,
 * and dir is the folder where named recordings are expected to appear.
 */
package com.fennobex.svegliaparlante;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * These are the _data paths of the two rows Media returns; tests register player media info
	 * for them so previews can start.
	 */
	static final String SONG = "/sdcard/Music/dawn.mp3", DUSK = "/sdcard/Music/dusk.mp3";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private File dir;

	/**
	 * Every query returns the Dawn row, and the Dusk row is added only when the URI's last segment
	 * is not "1". A URI ending in /1 therefore yields one row, while the collection URI yields
	 * two. MatrixCursor keeps only the columns in the requested projection and ignores the others.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.newRow().add("_id", 1).add("title", "Dawn").add("artist", "Ada").add("_data", SONG).add("duration", 5000);
			if (!u.getLastPathSegment().equals("1")) c.newRow().add("_id", 2).add("title", "Dusk").add("artist", "Bo").add("_data", DUSK).add("duration", 7000);
			return c;
		}
		/**
		 * All write and type methods return null or 0 and change nothing.
		 */
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The raw recording is written one level above this folder as vocalmsg.3gp by record(),
		// and the named copies are read back from this folder.
		dir = new File(Environment.getExternalStorageDirectory(), "SvegliaParlante/VocalMsg");
	}

	private AlarmNoPro alarm() { return new AlarmNoPro(ctx); }

	/**
	 * The id the provider returns is not kept; tests call this before launcher(), and the screens
	 * opened afterwards show the stored values.
	 */
	private void store(AlarmNoPro a) { ctx.getContentResolver().insert(AlarmProvider.CONTENT_URI, a.getValues()); }

	private SetAlarm launcher() { return Robolectric.buildActivity(SetAlarm.class).setup().get(); }

	/**
	 * An Integer key is a view id that is clicked; a String key is a preference key passed to
	 * onPreferenceTreeClick. Either way, the intent of the next activity started for a result is
	 * returned.
	 */
	private Intent open(Activity s, Object key) {
		if (key instanceof Integer) click(s, (Integer) key);
		else ((SetAlarm) s).onPreferenceTreeClick(((SetAlarm) s).getPreferenceScreen(), ((SetAlarm) s).findPreference((String) key));
		return shadowOf(s).getNextStartedActivityForResult().intent;
	}

	private <T extends Activity> T screen(Class<T> c, Intent i) {
		// Checks the target class named in the intent before building, so a wrong destination
		// fails here rather than in a later view lookup.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private void hand(Activity caller, Intent req, Activity a) {
		// Delivers the finished child's result code and intent to the caller's onActivityResult,
		// matched against the original request intent req.
		shadowOf(caller).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private Intent result(Activity a) {
		assertEquals(RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	/**
	 * Idling after the click runs any work the handler posted, such as dialogs or result handling.
	 */
	private static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static String summary(SetAlarm s, String key) { return String.valueOf(s.findPreference(key).getSummary()); }

	private static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }

	private static AlertDialog lastAlert() { return ShadowAlertDialog.getLatestAlertDialog(); }

	/**
	 * Searches depth-first in pre-order and returns the first view of the class, the view itself
	 * included, or null if none matches.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Calls onInit on the most recently created shadow engine, so it must run after the screen
	 * under test has created its engine.
	 */
	private static ShadowTextToSpeech tts(int status) {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		t.getOnInitListener().onInit(status);
		return t;
	}

	private int musicVolume() { return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC); }

	private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

	/**
	 * Opening the vocal screen from a fresh launcher and checking the audio box with no file set
	 * leads to the record dialog.
	 */
	private AudioMsgRecordDialog recorder() {
		VocalMessage v = screen(VocalMessage.class, open(launcher(), "vocal"));
		return screen(AudioMsgRecordDialog.class, open(v, R.id.audiovocalchkbox));
	}

	/**
	 * The first click on R.id.recording starts recording and the second stops it. The bytes are
	 * written to the raw file in between, and later read() calls compare the named copy against
	 * them. Stopping launches EditTextDialog for the name, and its result is handed back to the
	 * record dialog.
	 */
	private void record(AudioMsgRecordDialog d, String name, String bytes) throws Exception {
		click(d, R.id.recording);
		Files.write(new File(dir.getParentFile(), "vocalmsg.3gp").toPath(), bytes.getBytes());
		click(d, R.id.recording);
		Intent req = shadowOf(d).getNextStartedActivityForResult().intent;
		EditTextDialog e = screen(EditTextDialog.class, req);
		((EditText) e.findViewById(R.id.fileName)).setText(name);
		click(e, R.id.btnDone);
		hand(d, req, e);
	}

	// VocalMessage: extras shown, label appended, saytime/repeat/fade-in chosen, Save returns them to the launcher
	@Test
	public void vocalMessageShowsExtrasAndSaveReturnsChoices() {
		AlarmNoPro a = alarm();
		a.text = "Hi";
		a.label = "Gym";
		a.saytime = 1;
		a.repeattts = 3;
		a.audiomsg = true;
		a.audiofilename = "m.3gp";
		store(a);
		SetAlarm s = launcher();
		Intent req = open(s, "vocal");
		VocalMessage v = screen(VocalMessage.class, req);
		EditText t = v.findViewById(R.id.idtext);
		CheckBox fade = v.findViewById(R.id.tts_frase_fadein);
		Spinner loop = v.findViewById(R.id.spinner_loop);
		assertEquals("Hi", t.getText().toString());
		assertEquals("m.3gp", text(v, R.id.txtaudiofilename));
		assertTrue(((CheckBox) v.findViewById(R.id.audiovocalchkbox)).isChecked());
		// A stored saytime of 1 shows as the no_time option.
		assertTrue(((RadioButton) v.findViewById(R.id.no_time)).isChecked());
		// A stored repeattts of 3 selects position 2. Later in this test position 4 returns
		// repeattts 0, and in the next test position 1 returns 2.
		assertEquals(2, loop.getSelectedItemPosition());
		// Fade-in stays disabled while the repeat choice is not the endless one.
		assertFalse(fade.isEnabled());
		// The first Button found from the phrase field's root view appends the label, so "Hi"
		// becomes "Hi Gym".
		find(v.findViewById(R.id.idtext).getRootView(), Button.class).performClick();
		assertEquals("Hi Gym", t.getText().toString());
		click(v, R.id.time_before_the_phrase);
		loop.setSelection(4);
		idle();
		assertTrue(fade.isEnabled());
		fade.performClick();
		click(v, R.id.save);
		Intent r = result(v);
		assertEquals("Hi Gym", r.getStringExtra("phrasetxt"));
		// The before-the-phrase option is returned as saytime 4.
		assertEquals(4, r.getIntExtra("saytime", -1));
		assertEquals(0, r.getIntExtra("repeattts", -1));
		assertTrue(r.getBooleanExtra("fadeintts", false));
		assertTrue(r.getBooleanExtra("audiomsg", false));
		hand(s, req, v);
		assertEquals("Hi Gym", summary(s, "phrase"));
		assertEquals("m.3gp", summary(s, "vocal"));
	}

	// Fade-in only with endless repeat; Back returns the choices, Revert returns nothing
	@Test
	public void vocalFadeInOnlyWithEndlessRepeatBackSavesRevertDoesNot() {
		AlarmNoPro a = alarm();
		a.repeattts = 0;
		a.fadeintts = true;
		store(a);
		Intent req = open(launcher(), "vocal");
		VocalMessage v = screen(VocalMessage.class, req);
		CheckBox fade = v.findViewById(R.id.tts_frase_fadein);
		assertTrue(fade.isEnabled() && fade.isChecked());
		((Spinner) v.findViewById(R.id.spinner_loop)).setSelection(1);
		idle();
		assertFalse(fade.isEnabled() || fade.isChecked());
		// Back returns RESULT_OK with the current choices, just as Save does.
		v.onBackPressed();
		Intent r = result(v);
		assertEquals(2, r.getIntExtra("repeattts", -1));
		assertFalse(r.getBooleanExtra("fadeintts", true));
		// A second screen built from the same request checks that Revert cancels with no result
		// intent.
		VocalMessage w = screen(VocalMessage.class, req);
		click(w, R.id.revert);
		assertEquals(RESULT_CANCELED, shadowOf(w).getResultCode());
		assertNull(shadowOf(w).getResultIntent());
	}

	// Audio on with no file opens the recorder; unmounted storage disables audio
	@Test
	public void vocalAudioOnOpensRecorderUnlessStorageUnmounted() {
		Intent i = recorder().getIntent();
		assertTrue(i.getBooleanExtra("audiomsg", false));
		// The record dialog receives audiomsg true and an empty file name.
		assertEquals("", i.getStringExtra("audiofilename"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		VocalMessage v = screen(VocalMessage.class, open(launcher(), "vocal"));
		assertFalse(v.findViewById(R.id.audiovocalchkbox).isEnabled());
		assertFalse(v.findViewById(R.id.microfonoid).isEnabled());
		// With storage unmounted, the file name field shows the not-available message instead of a
		// name.
		assertEquals(ctx.getString(R.string.sd_not_available), text(v, R.id.txtaudiofilename));
	}

	// Record, stop, name it: the copy is saved, shown, and Save returns the name through VocalMessage to the launcher
	@Test
	public void recordNameSaveReturnsToVocalMessage() throws Exception {
		SetAlarm s = launcher();
		Intent vreq = open(s, "vocal");
		VocalMessage v = screen(VocalMessage.class, vreq);
		Intent rreq = open(v, R.id.audiovocalchkbox);
		AudioMsgRecordDialog d = screen(AudioMsgRecordDialog.class, rreq);
		record(d, "ciao", "abc");
		// The named copy holds exactly the bytes written as the raw recording.
		assertEquals("abc", read(new File(dir, "ciao.3gp")));
		assertEquals("ciao.3gp", text(d, R.id.txtaudiofilename));
		click(d, R.id.save);
		hand(v, rreq, d);
		assertEquals("ciao.3gp", text(v, R.id.txtaudiofilename));
		click(v, R.id.save);
		assertEquals("ciao.3gp", result(v).getStringExtra("audiofilename"));
		hand(s, vreq, v);
		assertEquals("ciao.3gp", summary(s, "vocal"));
	}

	// An empty name shows the file-name error; an existing name asks, and Yes replaces the file
	@Test
	public void recordEmptyNameErrorsExistingNameAsksThenReplaces() throws Exception {
		AudioMsgRecordDialog d = recorder();
		// An empty name ends in the file-name error dialog.
		record(d, "", "x");
		assertEquals(ctx.getString(R.string.dialog_filename_error_title), shadowOf(lastAlert()).getTitle());
		record(d, "a", "old");
		// Reusing the name "a" asks first; the file keeps "old" until the positive button is
		// pressed.
		record(d, "a", "new");
		AlertDialog ask = lastAlert();
		assertEquals(ctx.getString(R.string.dialog_file_exists_message), shadowOf(ask).getMessage());
		assertEquals("old", read(new File(dir, "a.3gp")));
		press(ask, BUTTON_POSITIVE);
		assertEquals("new", read(new File(dir, "a.3gp")));
	}

	/** A recorder that got no sound: its stop fails, as a device's does. */
	@Implements(MediaRecorder.class)
	public static class EmptyRecorder extends ShadowMediaRecorder {
		/**
		 * Every stop() call in a test that uses this shadow throws IllegalStateException.
		 */
		@Implementation
		protected void stop() { throw new IllegalStateException(); }
	}

	// Stop at once after Record: no crash, no name asked, the recorder is let go
	@Test
	@Config(shadows = EmptyRecorder.class)
	public void recordStoppedAtOnceAsksNoName() {
		AudioMsgRecordDialog d = recorder();
		click(d, R.id.recording);
		click(d, R.id.recording);
		assertNull(shadowOf(d).getNextStartedActivityForResult());
		// After the failed stop, the dialog's mRecorder field is null.
		assertNull(ReflectionHelpers.getField(d, "mRecorder"));
	}

	// Open lists the saved .3gp files and plays the chosen one; Delete asks, then removes it
	@Test
	public void recordOpenPlaysSavedFileDeleteRemovesIt() throws Exception {
		AudioMsgRecordDialog d = recorder();
		record(d, "b", "x");
		// A non-.3gp file in the folder must be left out, so the list count below is 1.
		Files.write(new File(dir, "notes.txt").toPath(), new byte[1]);
		File b = new File(dir, "b.3gp");
		// Registers media info for the saved file so the player in the record dialog can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(d, R.id.open);
		ListView list = lastAlert().getListView();
		assertEquals(1, list.getCount());
		assertEquals("b.3gp", list.getItemAtPosition(0));
		shadowOf(lastAlert()).clickOnItem(0);
		MediaPlayer p = ReflectionHelpers.getField(d, "mPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
		click(d, R.id.deletebtn);
		// Delete only asks at first; the file survives until the positive button is pressed, and
		// then the shown name is cleared.
		assertTrue(b.exists());
		press(lastAlert(), BUTTON_POSITIVE);
		assertFalse(b.exists());
		assertEquals("", text(d, R.id.txtaudiofilename));
	}

	// Voice: sliders show the values, Speak says the phrase at them, Reset, Save returns them
	@Test
	public void voiceSlidersSpeakResetAndSave() {
		AlarmNoPro a = alarm();
		a.text = "";
		a.speed = 1.5f;
		a.pitch = 0.8f;
		a.volumetts = 4;
		store(a);
		SetAlarm s = launcher();
		Intent req = open(s, "voice");
		assertEquals(VocalParameterPref.class.getName(), req.getComponent().getClassName());
		ActivityController<VocalParameterPref> c = Robolectric.buildActivity(VocalParameterPref.class, req).setup();
		VocalParameterPref p = c.get();
		ShadowTextToSpeech t = tts(TextToSpeech.SUCCESS);
		SeekBar speed = p.findViewById(R.id.seekspeed), pitch = p.findViewById(R.id.seekpitch), vol = p.findViewById(R.id.seekvolume);
		// Speed 1.5 and pitch 0.8 map to progress 150 and 80 (value times 100), while volumetts 4
		// is used as is.
		assertEquals(150, speed.getProgress());
		assertEquals(80, pitch.getProgress());
		assertEquals(4, vol.getProgress());
		click(p, R.id.speak_button);
		// The stored phrase is empty, so Speak says the wakeUp string instead.
		assertEquals(ctx.getString(R.string.wakeUp), t.getLastSpokenText());
		// Speaking sets the music stream to the chosen volume, here 4.
		assertEquals(4, musicVolume());
		// Reads the framework engine's mParams bundle to see the rate and pitch sent to the
		// engine, 150 and 80.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		assertEquals(150, params.getInt("rate"));
		assertEquals(80, params.getInt("pitch"));
		// back after leaving the screen, Speak still speaks
		c.pause().stop().restart().start().resume();
		t = tts(TextToSpeech.SUCCESS);
		click(p, R.id.speak_button);
		assertFalse(t.isShutdown());
		assertEquals(ctx.getString(R.string.wakeUp), t.getLastSpokenText());
		click(p, R.id.reset_button);
		// Reset gives speed and pitch 100, which is 1.0 after division by 100, and volume max
		// minus 3.
		assertEquals(100, speed.getProgress());
		assertEquals(100, pitch.getProgress());
		assertEquals(vol.getMax() - 3, vol.getProgress());
		click(p, R.id.save);
		Intent r = result(p);
		assertEquals(1.0f, r.getFloatExtra("speed", 0), 0);
		assertEquals(1.0f, r.getFloatExtra("pitch", 0), 0);
		assertEquals(vol.getMax() - 3, r.getIntExtra("volume", 0));
		hand(s, req, p);
		assertEquals(ctx.getString(R.string.voice_summary, 1.0f, 1.0f, vol.getMax() - 3), summary(s, "voice"));
	}

	// Volume dialog: starts at the alarm's volume, speaks on release, OK keeps it, Cancel the old one;
	// the music volume is back as it was once the dialog closes
	@Test
	public void volumeDialogSpeaksOnReleaseOkKeepsCancelRestores() {
		AlarmNoPro a = alarm();
		a.volumetts = 6;
		store(a);
		// The music volume is saved before the dialog opens so the test can confirm it is restored
		// afterwards.
		int music = musicVolume();
		SetAlarm s = launcher();
		ShadowTextToSpeech t = tts(TextToSpeech.SUCCESS);
		VolumeTTSPreference pref = (VolumeTTSPreference) s.findPreference("volume");
		pref.performClick(s.getPreferenceScreen());
		idle();
		SeekBar bar = find(pref.getDialog().getWindow().getDecorView(), SeekBar.class);
		assertEquals(6, bar.getProgress());
		long now = SystemClock.uptimeMillis();
		// A touch down and up at a quarter of the bar's width moves the progress away from 6. The
		// release is what triggers speaking and sets the music stream to the new value v.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 4f, 5, 0));
		int v = bar.getProgress();
		assertNotEquals(6, v);
		assertEquals(ctx.getString(R.string.wakeUp), t.getLastSpokenText());
		assertEquals(v, musicVolume());
		press((AlertDialog) pref.getDialog(), BUTTON_POSITIVE);
		assertTrue(summary(s, "voice").endsWith(" " + v));
		// Once the dialog closes with OK, the summary ends with v and the music volume is back to
		// its earlier value.
		assertEquals(music, musicVolume());
		pref.performClick(s.getPreferenceScreen());
		idle();
		bar = find(pref.getDialog().getWindow().getDecorView(), SeekBar.class);
		bar.setProgress(15);
		// Cancel after moving the bar to 15 leaves the summary at v.
		press((AlertDialog) pref.getDialog(), BUTTON_NEGATIVE);
		assertTrue(summary(s, "voice").endsWith(" " + v));
	}

	// No usable TTS: the volume preference shows its error dialog
	@Test
	public void volumeWithoutTtsShowsErrorDialog() {
		launcher();
		tts(TextToSpeech.ERROR);
		assertEquals(ctx.getString(R.string.dialog_tts_error_title), shadowOf(lastAlert()).getTitle());
	}

	// Date: a picked date is shown in the device format and returned; "no date" returns -1s
	@Test
	public void dateShownInDeviceFormatOrNoDate() {
		SetAlarm s = launcher();
		Intent req = open(s, "date");
		TimeDatePreference t = screen(TimeDatePreference.class, req);
		assertEquals(ctx.getString(R.string.nodate), text(t, R.id.datetxt));
		click(t, R.id.btnsetdate);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in both DatePickerDialog and Calendar, so 4 is May for both the
		// picker and the expected date.
		d.updateDate(2031, 4, 17);
		press(d, BUTTON_POSITIVE);
		Calendar c = Calendar.getInstance();
		c.set(2031, 4, 17);
		// The expected text comes from the device's own date format, so the check does not depend
		// on locale.
		String shown = android.text.format.DateFormat.getDateFormat(ctx).format(c.getTime());
		assertEquals(shown, text(t, R.id.datetxt));
		click(t, R.id.save);
		assertEquals(17, result(t).getIntExtra("dayofmonth", 0));
		hand(s, req, t);
		assertEquals(shown, summary(s, "date"));
		req = open(s, "date");
		t = screen(TimeDatePreference.class, req);
		assertEquals(shown, text(t, R.id.datetxt));
		click(t, R.id.btnnodate);
		click(t, R.id.save);
		Intent r = result(t);
		// Concatenating the three ints gives "-1-1-1" only when year, month and day are each -1.
		assertEquals("-1-1-1", "" + r.getIntExtra("year", 0) + r.getIntExtra("month", 0) + r.getIntExtra("dayofmonth", 0));
		hand(s, req, t);
		assertEquals(ctx.getString(R.string.nodate), summary(s, "date"));
	}

	// Sound: the ringtone picker's answer sets a ringtone with its title, none is silent
	@Test
	public void soundRingtonePickerSetsTitleOrSilent() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		SetAlarm s = launcher();
		Intent req = open(s, "sound");
		MusicOrRingtonePref m = screen(MusicOrRingtonePref.class, req);
		Intent pick = open(m, R.id.btnringtone);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		// A URI ending in "1" makes Media return only the Dawn row, so the title shown is "Dawn".
		Uri u = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, u), new ShadowMediaPlayer.MediaInfo(5000, 0));
		shadowOf(m).receiveResult(pick, RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, u));
		assertEquals("Dawn", text(m, R.id.filenametxt));
		click(m, R.id.okbtn);
		assertEquals(u, result(m).getParcelableExtra("uri"));
		m = screen(MusicOrRingtonePref.class, req);
		// A picker result with no picked URI leaves the alarm silent.
		shadowOf(m).receiveResult(open(m, R.id.btnringtone), RESULT_OK, new Intent());
		assertEquals(ctx.getString(R.string.silent_alarm_summary), text(m, R.id.filenametxt));
		click(m, R.id.okbtn);
		hand(s, req, m);
		assertEquals(ctx.getString(R.string.silent_alarm_summary), summary(s, "sound"));
	}

	// Music: the media store's rows are listed, a tap previews (not during a call), OK returns the path, Cancel keeps it
	@Test
	public void soundMusicListPreviewsAndReturnsPath() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		for (String p : new String[] {SONG, DUSK}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(5000, 0));
		SetAlarm s = launcher();
		Intent req = open(s, "sound");
		MusicOrRingtonePref m = screen(MusicOrRingtonePref.class, req);
		Intent mreq = open(m, R.id.btnmusic);
		MusicFileDisplayActivity f = screen(MusicFileDisplayActivity.class, mreq);
		ListView list = f.findViewById(R.id.AudioMusicList);
		// Row 0 is Dawn; its duration is shown as the raw 5000.
		View row = list.getChildAt(0);
		assertEquals("Dawn", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Ada", ((TextView) row.findViewById(R.id.artist)).getText().toString());
		assertEquals("5000", ((TextView) row.findViewById(R.id.duration)).getText().toString());
		TelephonyManager tm = (TelephonyManager) f.getSystemService(Context.TELEPHONY_SERVICE);
		// While the phone is ringing, tapping a row must not start the preview.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(list).performItemClick(0);
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(f.mPlayer).getState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(list).performItemClick(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(f.mPlayer).getState());
		click(f, R.id.okbtn);
		hand(m, mreq, f);
		// The sound screen shows only the file name part of the chosen path.
		assertEquals("dawn.mp3", text(m, R.id.filenametxt));
		mreq = open(m, R.id.btnmusic);
		f = screen(MusicFileDisplayActivity.class, mreq);
		// Dusk is tapped and then cancelled, so the returned filename is still SONG, with type 1.
		shadowOf((ListView) f.findViewById(R.id.AudioMusicList)).performItemClick(1);
		click(f, R.id.cancelbtn);
		hand(m, mreq, f);
		click(m, R.id.okbtn);
		assertEquals(1, result(m).getIntExtra("type", 0));
		assertEquals(SONG, result(m).getStringExtra("filename"));
		hand(s, req, m);
		assertEquals("dawn.mp3", summary(s, "sound"));
	}
}
