/*
 * Shows a volume dialog preference whose seek bar ranges over the music stream levels. Releasing
 * the bar sets the stream to that level and speaks the wake-up phrase as a preview. The positive
 * button persists the chosen level and makes it the new starting value, while any other button
 * re-persists the starting value. Either way onClick shuts the engine down and restores the stream
 * level read when the preference was built. onBindDialogView builds a new engine the next time the
 * dialog opens. setVolumePref must run before the dialog view is created, or the bar starts at 0.
 */
package com.fennobex.svegliaparlante;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class VolumeTTSPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {

	private static final String androidns = "http://schemas.android.com/apk/res/android";
	private static final int DIALOG_TTS_ERROR = 1;

	private SeekBar mBar;
	private TextView mValueText,mMessageText;
	private int mDefault = 11;
	/**
	 * Replaced in the constructor by the device's music stream maximum.
	 */
	private int mMax = 15;
	private int mValue = 0;
	private int oldValue;
	private int volume=13;

	/**
	 * Level read at construction, restored in onClick after previews.
	 */
	private int amStreamMusicVol= 10;
	/**
	 * True once the engine has been shut down, which tells onBindDialogView to create a new one.
	 */
	boolean mtTsStop = false;
	int initValue;  

	private TextToSpeech mTts;
	private AudioManager am;  
	String testo;
	
	public VolumeTTSPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTts = new TextToSpeech(context,this);
		mtTsStop = false;
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		amStreamMusicVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		testo = context.getString(R.string.wakeUp);
		mMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		
	}

	@Override
	public void onInit(int status) 
	{

		if (status == TextToSpeech.SUCCESS) 
		{
			// Uses the full default locale directly, including the country.
			int result = mTts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) 
			{
				try{
					showDialog(DIALOG_TTS_ERROR);
				}
				catch (Exception e)
				{
					showDialog(DIALOG_TTS_ERROR);
				}

			} 
		} 
		else 
		{
			showDialog(DIALOG_TTS_ERROR);
		} 
	}




	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {

		volume=value;	
		// Each value goes to the change listener, and volume takes the new value whatever the
		// listener returns.
		callChangeListener(value);
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
		// The preview plays only when the bar is released, not at every step of a drag.
		sayWakeUp();
	}

	
	private void sayWakeUp() {
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0); 
		mTts.speak(testo, TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override 
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10,5,10,5);

		mMessageText = new TextView(getContext());
		mMessageText.setText(this.getSummary());
		layout.addView(mMessageText);

		mValueText = new TextView(getContext());
		mValueText.setText("");
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mValueText, params);

		mBar = new SeekBar(getContext());
		mBar.setOnSeekBarChangeListener(this);

		mBar.setPadding(15,0,15,0);
		layout.addView(mBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// With the maximum equal to the stream maximum, progress maps directly to the stream
		// level.
		mBar.setMax(mMax);
		mBar.setProgress(initValue);
		oldValue = initValue;
		return layout;
	}   

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);  
		// onClick and shutdownTTS shut the engine down, so reopening the dialog needs a new one.
		if(mtTsStop ==true){
			mTts = new TextToSpeech(getContext(),this);
			mtTsStop = false;
		}

	}


	@Override 
	public void onClick(DialogInterface dialog, int which) {
		// Positive stores the previewed level and makes it the starting value. Other buttons
		// re-persist initValue, so the previewed level is dropped.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (shouldPersist()) {
				persistInt(volume);
				initValue=volume;
			}
		}else{
			if (shouldPersist()) {
				persistInt(initValue);
			}	
		}     
		if (mTts != null) 
		{
			mTts.stop();
			mTts.shutdown();
			mtTsStop = true;

		}
		// The preview changed the music volume: it goes back to the level read at the start.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol, 0);

		super.onClick(dialog, which);
	}

	public void setVolumePref(int vol)
	{
		initValue = vol;	
		// Also sets volume, so pressing positive without moving the bar persists the same value.
		volume = initValue;
	}
	
	public void shutdownTTS()
	{
		if (mTts != null) 
		{
			mTts.stop();
			mTts.shutdown();
			mtTsStop = true;

		}

	}

	protected void showDialog(int id) {
		// Only DIALOG_TTS_ERROR shows a dialog, and any other id does nothing.
		switch (id) {
		case DIALOG_TTS_ERROR:
			new AlertDialog.Builder(getContext())
			.setIcon(R.drawable.ic_launcher_svparlante)
			.setTitle(R.string.dialog_tts_error_title)
			.setMessage(R.string.dialog_tts_error_message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create()
			.show();
			break;

		default:
		}

	}


}
