/*
 * Robolectric tests that follow a stored alarm from the full-screen alert activity to the playback
 * service it starts, and then check what the service plays. Each test inserts an alarm row, opens
 * the alert with that alarm, completes text-to-speech initialization by hand, and runs the main
 * looper so the alert can start the service. The test then builds the service from the start
 * intent the application recorded. The create listener set in setUp writes each new MediaPlayer
 * into the player field, so assertions inspect the most recently created player. The alert field
 * holds the activity opened by the latest ring call.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayAlarmServiceTest {

	private static final String FILE = "/sdcard/Music/wake.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;
	private WindowsAlertFS alert;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
		// ShadowMediaPlayer accepts a data source only after media info is registered for it; here
		// the source gets a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Marks the default locale as available so the alert's language check on the shadow engine
		// succeeds.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
	}

	private AlarmNoPro store(int type, String uri) {
		AlarmNoPro a = new AlarmNoPro(app);
		a.repeattts = 1;
		a.type = type;
		a.filename = FILE;
		a.uri = uri;
		// parseId takes the trailing number of the URI returned by the insert, so the alarm object
		// carries the id the provider assigned.
		a.id = (int) ContentUris.parseId(app.getContentResolver().insert(AlarmProvider.CONTENT_URI, a.getValues()));
		return a;
	}

	private WindowsAlertFS alert(AlarmNoPro a) {
		// The alarm travels under this extra key, and setup() takes the activity through create,
		// start and resume.
		return Robolectric.buildActivity(WindowsAlertFS.class, new Intent().putExtra("intent.extra.alarm_nopro", a))
				.setup().get();
	}

	private ServiceController<PlayAlarmService> ring(AlarmNoPro a) {
		alert = alert(a);
		// The shadow engine never calls its init listener by itself, so the test reports SUCCESS
		// to the alert's listener; idling afterwards runs the work that listener posts.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedService();
		// Resolving the intent through the package manager proves it targets PlayAlarmService, not
		// only that some service was started.
		assertEquals(PlayAlarmService.class.getName(), app.getPackageManager().resolveService(i, 0).serviceInfo.name);
		// startCommand passes flags 0 and start id 1.
		return Robolectric.buildService(PlayAlarmService.class, i).create().startCommand(0, 1);
	}

	private void assertPlaying(DataSource source) {
		assertEquals(source, shadowOf(player).getDataSource());
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
	}

	// Repeats used up, the resolved service loops the alarm's music file.
	@Test
	public void playsMusicFileInLoop() {
		ring(store(1, null));
		assertPlaying(DataSource.toDataSource(FILE));
	}

	// Sound type 0 loops the ringtone, or stays silent without one.
	@Test
	public void playsRingtoneOrNothing() {
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ring(store(0, tone.toString()));
		assertPlaying(DataSource.toDataSource(app, tone));
		// Clearing the field makes the null check below show that the second alarm created no
		// player at all.
		player = null;
		ring(store(0, null));
		assertNull(player);
	}

	// Snooze and dismiss stop the service, which releases its player.
	@Test
	public void snoozeAndDismissStopTheSound() {
		for (int button : new int[] { R.id.snooze, R.id.dismiss }) {
			ServiceController<PlayAlarmService> service = ring(store(1, null));
			alert.findViewById(button).performClick();
			// The first recorded stop is discarded; the assertion applies to the stop recorded
			// after it.
			shadowOf(app).getNextStoppedService();
			assertEquals("com.fennobex.svegliaparlante.PLAY_ALARM_O", shadowOf(app).getNextStoppedService().getAction());
			// destroy() runs onDestroy, and the END state afterwards shows the player was released
			// there.
			service.destroy();
			assertEquals(State.END, shadowOf(player).getState());
		}
	}

	// At the end of the ringing time the service stops and only that alarm's alert closes.
	@Test
	public void ringingTimeClosesOnlyThatAlert() {
		// A second alert, for a separately stored alarm, is opened before ringing starts, so
		// closing only one of the two can be told apart.
		WindowsAlertFS other = alert(store(1, null));
		ServiceController<PlayAlarmService> service = ring(store(1, null));
		// Idling one millisecond short of RINGING_TIME and then the final millisecond pins the
		// close to exactly RINGING_TIME after the start.
		ShadowLooper.idleMainLooper(PlayAlarmService.RINGING_TIME - 1, TimeUnit.MILLISECONDS);
		assertFalse(alert.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(alert.isFinishing());
		assertFalse(other.isFinishing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
