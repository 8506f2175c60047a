package com.fennobex.svegliaparlante;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the alarm's sound in a loop once the spoken rounds are over (action PLAY_ALARM_O): the
 * ringtone for sound type 0 (silent without one), the music file for type 1. After RINGING_TIME
 * it stops and broadcasts alarm_nopro_killed, which closes the alert of that alarm.
 */
public class PlayAlarmService extends Service {

	/** How long the alarm sound rings, in milliseconds. */
	static final long RINGING_TIME = 5 * 60 * 1000;

	private MediaPlayer mPlayer;
	private final Handler mHandler = new Handler();
	private AlarmNoPro mAlarm;

	private final Runnable mTimeUp = new Runnable() {
		public void run() {
			Intent killed = new Intent("alarm_nopro_killed");
			killed.putExtra("intent.extra.alarm_nopro", mAlarm);
			sendBroadcast(killed);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stop();
		mAlarm = intent.getParcelableExtra("intent.extra.alarm_nopro");
		try {
			if (mAlarm.type == 1) {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(mAlarm.filename);
			} else if (mAlarm.uri != null) {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(this, Uri.parse(mAlarm.uri));
			}
			if (mPlayer != null) {
				mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mPlayer.setLooping(true);
				mPlayer.prepare();
				mPlayer.start();
			}
		} catch (Exception e) {
			Log.e("PlayAlarmService cannot play the alarm sound", e);
		}
		mHandler.postDelayed(mTimeUp, RINGING_TIME);
		return START_NOT_STICKY;
	}

	private void stop() {
		mHandler.removeCallbacks(mTimeUp);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
