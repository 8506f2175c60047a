package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennobex.svegliaparlante.meteo.WeatherReading;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Alarm Phone
 */

public class WindowsAlertFS extends Activity implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener, SensorListener {

	protected AlarmNoPro mAlarm;
	private int mVolumeBehavior;
	protected static final String SCREEN_OFF = "screen_off";
	private static final String DEFAULT_SNOOZE = "10";
	private static final String DEFAULT_VOLUME_BEHAVIOR = "2";

	private AudioManager am;
	SensorManager mSensorEventManager; // sensor event manager

	private static final int SHAKE_THRESHOLD = 800;
	private SensorManager sensorMgr;
	private float last_x;
	private float last_y;
	private float last_z;
	private float x, y, z;

	private static final int DIALOG_TTS_ERROR = 1; // dialog id

	private TextToSpeech mTts; // voice synthesis

	boolean TTS = false;
	boolean alarmKilled = false; // alarm kill flag

	private long lastUpdate = -1;

	private int amStreamMusicVol = 10; // original system volume music

	private String tts = ""; // text of voice synthesis

	private int repeat = 0; // repeat counter

	private int volume_fadein = 1; // volume fadein without audio message

	private int volume_max = 15; // volume max

	private boolean weatherToSay = true; // weather to say

	private boolean weatherSpeaking = false; // true while the weather is being
												// spoken

	private String w = ""; // string for weather info

	private boolean connected = false; // 1 if internet connection is valid

	private int flagSD; // SD card flag (flagSD=:1 SD attached flagSD=2: SD
	// attached, and not for writing flagSD=0 not SD attached

	private MediaPlayer mPlayer = null; // audio msg player

	boolean firstplayaudio = true; // 1 if it is the first play dell audio msg

	private static boolean AUDIO_IF_SILENT = true;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mAlarm = getIntent().getParcelableExtra("intent.extra.alarm_nopro");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String vol = prefs.getString("volume_button_setting",
				DEFAULT_VOLUME_BEHAVIOR);
		// Volume button behavior: 1 snoozes, 2 (the default) dismisses, and anything else ignores
		// the keys. A non-numeric value makes parseInt throw here.
		mVolumeBehavior = Integer.parseInt(vol);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window win = getWindow();

		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// Turn on the screen unless we are being launched from the
		// AlarmPreference
		// subclass.
		if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
			// With the SCREEN_OFF extra the screen is left as it is. Otherwise it is woken and
			// kept on while the alarm rings.
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}

		updateLayout();

		// Register to get the alarm killed intent.
		IntentFilter filter = new IntentFilter("alarm_nopro_killed");
		filter.addAction("com.fennobex.svegliaparlante.ALARM_SNOOZE");
		filter.addAction("com.fennobex.svegliaparlante.ALARM_DISMISS");
		registerReceiver(mReceiver, filter);

		// used for TTS
		mTts = new TextToSpeech(this, this);

		// used to speaking with music volume
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saved before any speech changes it, so onStop can put it back.
		amStreamMusicVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// init Sensor
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		boolean accelSupported = sensorMgr.registerListener(this,
				SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_GAME);

		// registerListener returns false when no accelerometer is available, and shaking then has
		// no effect.
		if (!accelSupported) {
			// on accelerometer on this device
			sensorMgr.unregisterListener(this,
					SensorManager.SENSOR_ACCELEROMETER);
		}

	}

	/**
	 * this updates the alarm name so that if the alarm details were changed
	 * after the last configuration then the current name will be consistent.
	 */
	private void setTitle() {
		String label = mAlarm.getLabelOrDefault(this);
		TextView title = (TextView) findViewById(R.id.alertTitle);
		title.setText(label);
	}

	/**
	 * this sets up the UI based on the alarm stored state.
	 */
	private void updateLayout() {
		LayoutInflater inflater = LayoutInflater.from(this);

		setContentView(inflater.inflate(R.layout.alarm_alert, null));

		// Enable the snooze if this is not a snooze.
		final Button snooze = (Button) findViewById(R.id.snooze);

		snooze.requestFocus();

		snooze.setOnClickListener(new View.OnClickListener() {

			// snooze listener
			public void onClick(View v) {
				snooze();
			}
		});

		// dismiss listener
		final Button dismissButton = (Button) findViewById(R.id.dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss(false);
			}
		});

		setTitle();
	}

	/**
	 * Snooze action
	 */
	private void snooze() {
		alarmKilled = true;

		// onResume disables snooze when the alarm no longer exists. A snooze request then
		// dismisses instead, whether it comes from the button, a key, a shake or the broadcast.
		if (!findViewById(R.id.snooze).isEnabled()) {
			dismiss(false);
			return;
		}

		final String snooze = PreferenceManager.getDefaultSharedPreferences(
				this).getString("snooze_duration", DEFAULT_SNOOZE);
		int snoozeMinutes = Integer.parseInt(snooze);

		// With the default "10" this is 1000 × 60 × 10 = 600000 ms from now.
		final long snoozeTime = System.currentTimeMillis()
				+ (1000 * 60 * snoozeMinutes);
		AlarmsPro.enableAlert(this, mAlarm, snoozeTime);

		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(snoozeTime);

		String label = mAlarm.getLabelOrDefault(this);
		label = getString(R.string.alarm_notify_snooze_label, label);

		// Notify the user that the alarm has been snoozed.
		Intent cancelSnooze = new Intent(this, AlarmReceiverNoPro.class);
		cancelSnooze.setAction("cancel_nopro_snooze");
		cancelSnooze.putExtra("alarm_id", mAlarm.id);
		cancelSnooze.putExtra("alarm", mAlarm);
		PendingIntent broadcast = null;
		// The request code and the notification id are both the alarm id. Each alarm therefore has
		// one snooze notification, which a later snooze replaces and dismiss removes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			broadcast = PendingIntent.getBroadcast(this, mAlarm.id,
					cancelSnooze, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			broadcast = PendingIntent.getBroadcast(
					this,
					mAlarm.id,
					cancelSnooze,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationManager nm = getNotificationManager();
		Notification n = new Notification.Builder(this)
				.setSmallIcon(R.drawable.stat_notify_alarm).setTicker(label)
				.setContentTitle(label).setContentText(getString(
				R.string.alarm_notify_snooze_text, AlarmsPro.formatTime(this,
						c))).setContentIntent(broadcast).build();
		// Ongoing keeps the notification from being swiped away. Auto-cancel removes it when
		// tapped, which sends the cancel-snooze broadcast.
		n.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		nm.notify(mAlarm.id, n);

		String displayTime = getString(R.string.alarm_alert_snooze_set,
				snoozeMinutes);
		// Display the snooze minutes in a toast.
		Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();

		// Both alert services are stopped so no sound continues after this screen closes.
		stopService(new Intent("com.fennobex.svegliaparlante.ALARM_ALERT_REC_O").setPackage(getPackageName()));
		stopService(new Intent("com.fennobex.svegliaparlante.PLAY_ALARM_O").setPackage(getPackageName()));

		AlarmsPro.initMyStatusBarIcon(this, true, 1);

		finish();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Dismiss action
	 */
	private void dismiss(boolean killed) {
		alarmKilled = true;
		// killed is true only when the kill broadcast for this alarm arrived. The notification and
		// services are then left alone, and the screen just closes.
		if (!killed) {
			// Dismissed by the user: cancel the notification and stop playback
			NotificationManager nm = getNotificationManager();
			nm.cancel(mAlarm.id);
			stopService(new Intent("com.fennobex.svegliaparlante.ALARM_ALERT_REC_O").setPackage(getPackageName()));
			stopService(new Intent("com.fennobex.svegliaparlante.PLAY_ALARM_O").setPackage(getPackageName()));
		}
		finish();
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);

		// The title follows the new alarm, but the message text already built is not rebuilt.
		mAlarm = i.getParcelableExtra("intent.extra.alarm_nopro");

		// Update the display so that if this alarm is different than the last
		// one shown then the current alarm name is displayed.
		setTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the alarm was deleted while the activity was
		// stopped, snooze is no longer possible.
		if (AlarmsPro.getAlarm(getContentResolver(), mAlarm.id) == null) {
			final Button snooze = (Button) findViewById(R.id.snooze);
			snooze.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		// The recorded message stops with the screen, like the speech.
		if (mPlayer != null) {
			mPlayer.release();
		}
		sensorMgr.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/**
		 * Volume, camera and focus buttons snooze or dismiss the alarm
		 * according to the volume button setting.
		 */
		boolean up = event.getAction() == KeyEvent.ACTION_UP;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:

		case KeyEvent.KEYCODE_FOCUS:
			// Acting only on key-up triggers once per press. Down and up events are both consumed,
			// so these keys never change the volume or reach the camera. A behavior other than 1
			// or 2 makes them do nothing.
			if (up) {
				switch (mVolumeBehavior) {
				case 1:

					snooze();

					break;
				case 2:

					dismiss(false);

					break;
				default:
					break;
				}
			}
			break;
		default:
			return super.dispatchKeyEvent(event);
		}

		return true;
	}

	/**
	 * The alarm screen cannot be closed with the back key.
	 */
	@Override
	public void onBackPressed() {
		// Do not call super.onBackPressed() so it won't do anything.
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			try {

				int result;
				if (mTts
						.isLanguageAvailable(Locale.getDefault()) != TextToSpeech.LANG_MISSING_DATA
						&& mTts.isLanguageAvailable(Locale.getDefault()) != TextToSpeech.LANG_NOT_SUPPORTED) {
					result = mTts.setLanguage(Locale.getDefault());

				} else {
					result = mTts.setLanguage(Locale.getDefault());

				}

				if (result != TextToSpeech.LANG_MISSING_DATA
						&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
					TTS = true;

					// check SD
					flagSD = checkingSD();

					Resources res = this.getResources();

					AUDIO_IF_SILENT = PreferenceManager
							.getDefaultSharedPreferences(this).getBoolean(
									res.getString(R.string.PREF_ALARM_IN_SILENT_MODE),
									true);

					// Sound plays when the ringer is normal. In silent or vibrate mode it plays
					// only if the alarm-in-silent-mode preference is on, which defaults to true.
					if (isSilentOrVibrate(this) && AUDIO_IF_SILENT
							|| isSilentOrVibrate(this) == false) {

						// A recorded message needs mounted storage, read-only included; otherwise
						// the spoken text is used.
						if (mAlarm.audiomsg == true
								&& (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {

							// audio message

							if (mAlarm.getTtsFadeIn()) {
								// With fade-in the first play starts at volume 1.
								playAudioMsg(1);
							} else {
								playAudioMsg(mAlarm.getVolumetts());
							}

						} else {

							// non audio message
							sayVocalMessage();

						}

					}

				} else {
					showDialog(DIALOG_TTS_ERROR);
				}

			} catch (Exception e) {
				// Any exception while preparing the first message shows the error dialog instead
				// of sound.
				showDialog(DIALOG_TTS_ERROR);
			}

		} else {

			showDialog(DIALOG_TTS_ERROR);
		}

	}

	// return the time string
	private String getTimeString() {

		String orario = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int ore = calendar.get(Calendar.HOUR);
		int minuti = calendar.get(Calendar.MINUTE);
		int secondi = calendar.get(Calendar.SECOND);
		// Calendar.HOUR is 0–11. In 24-hour format afternoon hours get 12 added, so 3:05 PM is
		// spoken as 15 and 5. In 12-hour format noon and midnight are spoken as 12.
		if (DateFormat.is24HourFormat(this)
				&& calendar.get(Calendar.AM_PM) != Calendar.AM)
			ore = ore + 12;
		else if (ore == 0 && !DateFormat.is24HourFormat(this))
			ore = 12;

		if (Locale.getDefault().getLanguage().equals("en")) {
			if (minuti == 0) // inglese senza minuti
				orario = "It's " + ore + "o clock!"; // inglese solamente con
														// ore
			else
				orario = "It's " + ore + " " + minuti + "!"; // inglese con ore
															// e minuti
		} else if (Locale.getDefault().getLanguage().equals("it"))
			if (ore == 1) // italiano
				orario = "e l'una e " + minuti + "!"; // italiano solamente con
														// ore
			else if (minuti == 0) // italiano
				orario = "Sono le " + ore + "!"; // italiano solamente con ore
			else
				orario = "Sono le " + ore + " e " + minuti + "!"; // italiano
																	// con ore e
																	// minuti
		else if (Locale.getDefault().getLanguage().equals("fr"))
			orario = "Il est " + ore + " " + minuti + "!"; // francese
		else if (Locale.getDefault().getLanguage().equals("de"))
			orario = "Es ist " + ore + "Uhr " + minuti + "!"; // tedesco
		else if (Locale.getDefault().getLanguage().equals("es"))
			if (ore == 1) // spagnolo
				orario = "Es la una y " + minuti + "!"; // spagnolo con ore
			else
				orario = "Son las " + ore + " y " + minuti + "!"; // spagnolo
																	// con ore e
																	// minuti

		else if (Locale.getDefault().getLanguage().equals("us"))
			if (minuti == 0) // inglese senza minuti
				orario = "It's " + ore + "o clock!"; // inglese solomente con
														// ore
			else
				orario = "It's " + ore + " " + minuti + "!"; // inglese con ore
															// e minuti
		else // for all language not specified
		if (minuti == 0) // inglese senza minuti
			orario = "It's " + ore + "o clock!"; // inglese solomente con ore
		else
			orario = "It's " + ore + " " + minuti + "!"; // inglese con ore e
															// minuti

		return orario;

	}

	// speak the msg
	private void speak(String tts, int volume, boolean fadein) {

		// This sets the system music volume for every app. onStop restores the level saved in
		// onCreate.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		mTts.setOnUtteranceCompletedListener(this);
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
				String.valueOf(AudioManager.STREAM_MUSIC));
		// Without an utterance id onUtteranceCompleted is not called, and the repeat and weather
		// chain would stop after the first message.
		myHashAlarm
				.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "IDOrario");
		mTts.setSpeechRate(mAlarm.getSpeed());
		mTts.setPitch(mAlarm.getPitch());
		// QUEUE_FLUSH drops anything still queued, so each call replaces the current speech.
		mTts.speak(tts, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

		return;
	}

	// say msg tts
	private void sayVocalMessage() {

		String orario = getTimeString();

		// sayTime selects the layout. 0 is text then time, 1 is text only, 4 is time then text,
		// and 2 is time, text, time. Any other value is text only.
		int sayTime = mAlarm.getSayTime();

		// building the tts msg
		if (sayTime == 0) // say begining and end
			tts = mAlarm.getText() + ". " + orario;
		else {
			if (sayTime == 1) // say only begining
				tts = mAlarm.getText() + ". ";
			else {
				if (sayTime == 4)
					// say only end
					tts = orario + ". " + mAlarm.getText();
				else {
					if (sayTime == 2)
						// say both begin and end
						tts = orario + ". " + mAlarm.getText() + ". " + orario;
					else
						// non say
						tts = mAlarm.getText(); // otherwise
				}

			}
		}
		// speak the msg
		if (mAlarm.getTtsFadeIn()) {
			speak(tts, 1, false);
		} else {
			speak(tts, mAlarm.getVolumetts(), false);
		}
		return;
	}

	// speaks the weather message
	private void sayWeather() {

		// The forecast is fetched once and reused on later rounds. A null result becomes a single
		// space, and lookup errors become an empty string. With no network w is a single space and
		// connected stays false, so the fetch is retried next round.
		if (connected == false) {
			if (CheckIntConn()) {
				// if there is internet connection search the weather
				connected = true;

				w = WeatherReading.searchWeather(mAlarm.city, getBaseContext(),
						false, mAlarm.getDegree()); // search weather

				if (w == null) {
					w = " ";
				}

				if (w.equals(getString(R.string.city_not_found))) {

					w = "";
					// non say, repeat the voice synthesis
				}

				else if (w.equals(getString(R.string.noInternetConnection))) {

					// non say, repeat the voice synthesis
					w = "";

				} else if (w.equals(getString(R.string.error))) {

					w = "";

				}

			} else {
				// if there is not internet connection non say
				w = " ";
			}
		}
		if (mAlarm.getTtsFadeIn()) { // say weather
			speak(w, volume_fadein, false);

		} else {

			speak(w, mAlarm.getVolumetts(), false);

		}
		return;
	}

	// action performed when voice synthesis ends
	@Override
	public void onUtteranceCompleted(String uttId) {

		// Snooze and dismiss set alarmKilled before finishing, so an utterance that completes
		// afterwards starts nothing new.
		if (alarmKilled == false) {

			// if there is the weather
			if (mAlarm.weather == true && weatherToSay == true
					&& weatherSpeaking == false) {

				// Weather is spoken between rounds: after each message this branch runs once, and
				// weatherSpeaking sends the following completion to the repeat branch instead.
				sayWeather();
				weatherToSay = false;

				weatherSpeaking = true;

			} else {

				// repeat voice synthesis

				// increase repeat counter
				repeat++;

				weatherToSay = true;
				weatherSpeaking = false;

				// A positive repeat count plays the message until repeat reaches it. For a count
				// of 3 that is the first play plus two more, and then the ringtone service starts.
				if (mAlarm.getRepeattts() > repeat) { // repeat

					// check if audio message is set
					if (mAlarm.audiomsg == true
							&& (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {

						// play audiomsg

						playAudioMsg(mAlarm.getVolumetts());

						// continue repeat after audio msg
						weatherToSay = true;
						weatherSpeaking = false;

					} else {

						weatherToSay = true;
						weatherSpeaking = false;
						// play vocal msg
						speak(tts, mAlarm.getVolumetts(), mAlarm.getFadeIn());

					}

				} else {

					// no repeat count: keep repeating
					if (mAlarm.getRepeattts() == 0) {

						// A count of 0 never reaches the ringtone, so the message repeats until
						// snooze or dismiss. With TTS fade-in each round is one volume step
						// louder, capped at the stream maximum. Starting at 1 on a 15-step stream,
						// the 15th round plays at full volume.
						if (mAlarm.getTtsFadeIn()) {

							volume_fadein++;

							// check if audio message is set
							if (mAlarm.audiomsg == true
									&& (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {

								if (volume_fadein < volume_max) {

									// play audio msg
									playAudioMsg(volume_fadein);

								} else {

									playAudioMsg(volume_max);

								}

								// continue repeat after audio msg
								weatherToSay = true;
								weatherSpeaking = false;

							} else {

								if (volume_fadein < volume_max) { // repeat

									speak(tts, volume_fadein,
											mAlarm.getFadeIn());

								} else {

									speak(tts, volume_max, mAlarm.getFadeIn());

								}

								weatherToSay = true;
								weatherSpeaking = false;

							}
						} else {

							if (mAlarm.audiomsg == true
									&& (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {

								// play audio msg
								playAudioMsg(mAlarm.getVolumetts());

								// continue repeat after audio msg
								weatherToSay = true;
								weatherSpeaking = false;

							} else {
								weatherToSay = true;
								weatherSpeaking = false;

								// play voice synthesis without repeat and
								// without
								// fade in
								speak(tts, mAlarm.getVolumetts(),
										mAlarm.getFadeIn());
							}
						}
					} else {
						// ringtone
						// start ringtone for ringtone time

						Intent playAlarm = new Intent(
								"com.fennobex.svegliaparlante.PLAY_ALARM_O").setPackage(getPackageName());
						// Once the repeats are used up, the ringtone service takes over. It
						// receives the alarm under the same extra key this activity reads.
						playAlarm.putExtra("intent.extra.alarm_nopro", mAlarm);
						startService(playAlarm);
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {

	}

	/**
	 * Action when phone is shaked
	 */
	@Override
	public void onSensorChanged(int sensor, float[] values) {

		if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
			// lastUpdate starts at -1, so the first reading only seeds last_x, last_y and last_z.
			// Its diffTime is the whole clock value and the speed comes out near zero.
			long curTime = System.currentTimeMillis();
			// only allow one update every 300ms.
			if ((curTime - lastUpdate) > 300) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;

				x = values[SensorManager.DATA_X];
				y = values[SensorManager.DATA_Y];
				z = values[SensorManager.DATA_Z];

				// Speed is the change in the summed axes per millisecond, times 10000. A change of
				// 6 over 300 ms gives 200, below the threshold. A change of 30 over 320 ms gives
				// about 937 and counts as a shake.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;

				if (speed > SHAKE_THRESHOLD) {

					String shakestr = PreferenceManager
							.getDefaultSharedPreferences(this).getString(
									"shake_setting", "1");

					// A non-numeric preference makes parseInt throw. Any value other than 0 or 2
					// snoozes.
					int shake = Integer.parseInt(shakestr);
					// shake options

					switch (shake) {
					case 0: // none
						break;
					case 1: // Snooze
						snooze();
						break;
					case 2: // dismiss
						dismiss(false);
						break;
					default: // Snooze
						snooze();
						break;
					}

				}
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("com.fennobex.svegliaparlante.ALARM_SNOOZE")) {
				snooze();
			} else if (action.equals("com.fennobex.svegliaparlante.ALARM_DISMISS")) {

				dismiss(false);
			} else {
				// Closing alarm because it was killed
				AlarmNoPro alarm = intent
						.getParcelableExtra("intent.extra.alarm_nopro");

				// The kill broadcast can be for any alarm; only the one shown here closes this
				// screen.
				if (alarm != null && mAlarm.id == alarm.id) {

					dismiss(true);
				}
			}
		}
	};

	/**
	 * Dialog shown when voice synthesis is not available
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TTS_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher_svparlante)
					.setTitle(R.string.dialog_tts_error_title)
					.setMessage(R.string.dialog_tts_error_message)
					.setPositiveButton("OK",

							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		}
		return dialog;
	}

	@Override
	public void onStop() {
		super.onStop();
		// restoring original volume music system

		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol, 0);
	}

	/**
	 * Check internet connection
	 */
	private boolean CheckIntConn() {
		boolean retVal = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// Only the presence of an active network is checked, not whether it reaches the internet.
		if (netInfo != null) {

			retVal = true; // internet connection
		}

		return retVal;
	}

	// Play audio msg
	private void playAudioMsg(final int volume) {

		mPlayer = new MediaPlayer(); // media player

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer map) {

				// action when play is ended

				// release player
				mPlayer.stop();

				mPlayer.release();

				// The first completed recording hands over to the spoken message. Later ones go
				// straight on to the already built text at the same volume, so the repeat chain
				// continues.
				if (firstplayaudio == true) {

					firstplayaudio = false;
					sayVocalMessage(); // play voice synthesis

				} else {

					// repeat audio msg and resume voice synthesis
					speak(tts, volume, mAlarm.getFadeIn());

				}
			}
		});

		try {

			// get file full path name
			String fileoutput = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + AudioMsgRecordDialog.pathFilesSubDir;
			// The full path is the external storage root, then
			// AudioMsgRecordDialog.pathFilesSubDir, then the alarm's file name.
			String audiofile = mAlarm.getAudioFileName();
			String fullpath = fileoutput + audiofile;

			// set source file
			mPlayer.setDataSource(fullpath);

			am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

			mPlayer.setVolume(volume, volume);
			mPlayer.prepare();

			mPlayer.start(); // play

		} catch (IOException e) {

			Log.e("WindosAlertFS", "prepare() failed");
			mPlayer.release();
			// A file that cannot be prepared takes the same path as a finished play, so the alarm
			// still speaks.
			if (firstplayaudio == true) { // if it is the frist play audio msg
											// speak voice synthesis

				firstplayaudio = false;
				sayVocalMessage();
			} else {
				// repeat audio and speak voice synthesis
				speak(tts, volume, mAlarm.getFadeIn());
			}

		}
	}

	// check SD
	public int checkingSD() {

		// Callers treat mounted and mounted read-only as playable.
		String state = Environment.getExternalStorageState();
		int flag = AudioMsgRecordDialog.SD_NOT_AVAILABLE;
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			flag = AudioMsgRecordDialog.SD_AVAILABLE;

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			flag = AudioMsgRecordDialog.SD_READ_ONLY;

		} else {
			flag = AudioMsgRecordDialog.SD_NOT_AVAILABLE;

		}

		return flag;
	}

	public static boolean isSilentOrVibrate(Context ctx) {
		AudioManager am = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			return true;
		case AudioManager.RINGER_MODE_NORMAL:
			return false;
		default:
			// should never occur
			return false;
		}
	}
}
