/*
 * Lets the user adjust the speech rate, pitch and volume for a phrase, starting from values the
 * launching intent passes, and previews them through text-to-speech. Three seek bars feed the
 * current speed, pitch and volume fields through one listener, and the speak button applies those
 * fields to the engine and the music stream before speaking. Save returns the three values with
 * RESULT_OK, while revert just closes the screen. A preview changes the music stream volume, and
 * onStop puts back the level read in onCreate. onStop also shuts the engine down, so onRestart
 * builds a new one and onInit runs again.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class VocalParameterPref  extends Activity  implements TextToSpeech.OnInitListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnUtteranceCompletedListener {

	private static final String TAG = "PhoneTalking";
	private static final Random RANDOM = new Random();
	private TextToSpeech mTts;

	private Button mResetBtn, mSaveBtn, mRevertBtn;
	private Button mSpeakButton;
	private SeekBar mSeekPitch, mSeekSpeed, mSeekVolume;


	// Variables
	private float speed ;
	private float pitch ;

	/**
	 * Values received from the caller, which set the bars' starting positions, while speed, pitch
	 * and volume follow the bars.
	 */
	Float pitch_original;
	Float speed_original;
	private int volume;

	int volume_original;
	private AudioManager am;
	/**
	 * Music stream level read in onCreate before any preview, and set back in onStop.
	 */
	private int amStreamMusicVol = 10;
	private int MY_DATA_CHECK_CODE = 0;
	/**
	 * Set in onInit once the engine is ready and the language is accepted.
	 */
	boolean TTS = false;
	int maxVol =15;

	String ttstext;
	String phrasetxt_original;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Ricevo i valori
		Bundle b = this.getIntent().getExtras();
		// Bundle getters give 0.0f or 0 for a missing key, so those bars would start at 0, while a
		// null phrase is handled below.
		phrasetxt_original = (String) b.get("phrasetxt"); 
		pitch_original = b.getFloat("pitch");
		speed_original = b.getFloat("speed");
		volume_original = b.getInt("volume");
		speed =speed_original;
		pitch =pitch_original;
		volume =volume_original;

		setContentView(R.layout.vocalparameterpref);
       
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Read before any preview changes the stream, so onStop can restore it.
		amStreamMusicVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVol =am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	
		/**
		 * Initialize all GUI widgets
		 */
		mTts = new TextToSpeech(this, this);

		mSpeakButton = (Button) findViewById(R.id.speak_button);
		mSpeakButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				speak();
			}
		});

		
		/**
		 * Speech rate: progress = ( speed * 100 )
		 */
		mSeekSpeed = (SeekBar) findViewById(R.id.seekspeed);
		// Progress is the speed times 100, so 1.0 gives 100 and 0.755 truncates to 75.
		Float progressSpeed = speed_original * 100;
		mSeekSpeed.setProgress(progressSpeed.intValue());
		mSeekSpeed.setOnSeekBarChangeListener(this);

		/**
		 * Pitch: progress = ( pitch * 100 )
		 */
		mSeekPitch = (SeekBar) findViewById(R.id.seekpitch);
		Float progressPitch = pitch_original * 100;
		mSeekPitch.setProgress(progressPitch.intValue());
		mSeekPitch.setOnSeekBarChangeListener(this);

		/**
		 * Volume: range from 0 to the maximum music stream volume
		 *
		 */
		mSeekVolume = (SeekBar) findViewById(R.id.seekvolume);
		// The bar's maximum is the device's music stream maximum, so progress is the stream level
		// itself.
		mSeekVolume.setMax(maxVol);

		mSeekVolume.setProgress(volume_original);
		mSeekVolume.setOnSeekBarChangeListener(this);

		TextView text = (TextView) findViewById(R.id.idphrasetxt);
		String wakup = getString(R.string.wakeUp);
		// A phrase of zero or one character falls back to the wakeUp string for both the label and
		// the spoken text.
		if (phrasetxt_original != null && phrasetxt_original.length() > 1) {
			text.setText("\"" + phrasetxt_original+ "\"");
			ttstext=phrasetxt_original;
		}
		else
		{
			text.setText("\"" +wakup+ "\"");
			ttstext=wakup;
		}

		mResetBtn = (Button) findViewById(R.id.reset_button);
		mResetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 100 means a rate and pitch of 1.0, and volume goes three steps below the
				// maximum, so 15 gives 12. Setting progress fires onProgressChanged, which updates
				// the fields.
				mSeekSpeed.setProgress(100);
				mSeekPitch.setProgress(100);
				mSeekVolume.setProgress(maxVol-3);
			}
		});

		mSaveBtn = (Button) findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Return the data to original activity.
				Intent intent = new Intent();
				// The returned values are the current fields, not the originals, and the phrase is
				// not returned.
				intent.putExtra("pitch", pitch);
				intent.putExtra("speed", speed);
				intent.putExtra("volume", volume);
				setResult(RESULT_OK, intent);
				finish();

			}
		});

		mRevertBtn = (Button) findViewById(R.id.revert);
		mRevertBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing without setResult gives the caller RESULT_CANCELED, so nothing
				// changes.
				finish();

			}
		});
		
	}


	/** This callback is called when the value of the Seekbars change. */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// One listener serves all three bars. A progress of 85 on the speed or pitch bar becomes
		// 0.85.
		if (seekBar.equals(mSeekSpeed)) {
			speed = progress / 100.0f;
		} else if (seekBar.equals(mSeekPitch)) {
			pitch = progress / 100.0f;
		}else if (seekBar.equals(mSeekVolume)) {
			// Volume stays a raw music stream level, not a fraction.
			volume = progress; 
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}






	/**
	 * Releases the engine and undoes the volume a preview may have set, even when the user saved.
	 */
	public void onStop() 
	{
		Log.v("VocalParameterPref","OnStop");
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		
		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol, 0);
		super.onStop();
	}

	/**
	 * onStop shut the engine down, so a screen that comes back to the front gets a new one.
	 */
	public void onRestart()
	{
		super.onRestart();
		mTts = new TextToSpeech(this, this);
	}

	public void onDestroy() 
	{

		
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
	}



	@Override
	public void onInit(int status) {

		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR
		if (status == TextToSpeech.SUCCESS) 
		{

			// Pick the speech language from the default locale.
			// Note that a language may not be available, and the result will indicate this.
			int result = 0; 

			// Only the language code is checked. "es" uses Locale("spa"), and any language without
			// a branch uses English.
			if(Locale.getDefault().getLanguage().equals("en")==true)
				result = mTts.setLanguage(Locale.ENGLISH);

			else if(Locale.getDefault().getLanguage().equals("it")==true)
				result = mTts.setLanguage(Locale.ITALIAN);
			else if(Locale.getDefault().getLanguage().equals("fr")==true)
				result = mTts.setLanguage(Locale.FRANCE);
			else if(Locale.getDefault().getLanguage().equals("de")==true)
				result = mTts.setLanguage(Locale.GERMAN);
			else if(Locale.getDefault().getLanguage().equals("es")==true) {
				result = mTts.setLanguage(new Locale("spa"));
			}
			else if(Locale.getDefault().getLanguage().equals("us")==true)
				result = mTts.setLanguage(Locale.US);
			else
				result = mTts.setLanguage(Locale.ENGLISH);


			// Only these two results count as failure, so any other result enables the speak
			// button.
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) 
			{
				// Language is not available. 
				Toast.makeText(this, "Sintesi vocale non disponibile. :-(", Toast.LENGTH_SHORT).show();
			} 
			else 
			{
				// onInit is the one place in this class that enables the speak button, so it stays
				// as the layout set it until the engine is usable.
				TTS = true;
				mSpeakButton.setEnabled(true);
			} 
		} 
		else 
		{
			// Initialization failed.
			Toast.makeText(this, "Sintesi vocale non disponibile. :-(", Toast.LENGTH_SHORT).show();
		}
	}

	private void speak() {
		// Rate and pitch are applied at every preview because the bars may have moved since the
		// last one.
		mTts.setSpeechRate(speed);
		mTts.setPitch(pitch);	
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The chosen level stays on the music stream until onStop restores the saved one.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0); 

		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		mTts.setOnUtteranceCompletedListener(this);
		// Speaking on the music stream makes the volume set above apply. The utterance id is what
		// makes the engine report completion to the listener.
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_MUSIC)); 
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "IDOrario");
		// QUEUE_FLUSH drops any preview still playing, so only the newest settings are heard.
		mTts.speak(ttstext, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

	}

	@Override
	public void onUtteranceCompleted(String uttId) {
	}







}
