/*
 * Lets the user edit an alarm's spoken message: the phrase text, an optional recorded audio file,
 * when the time is spoken, fade-in and how often the phrase repeats. onCreate reads the starting
 * values from the launching intent into the *_original fields and into working copies, then binds
 * each widget so its listener updates the working copies. The microphone button and the audio
 * checkbox start AudioMsgRecordDialog for a result, and onActivityResult takes back its uri, audio
 * flag and file name. Save and back both call saveValue, which puts the working values into a
 * RESULT_OK intent before finish; Revert finishes without calling saveValue. External storage is
 * checked once at creation, and the audio controls are disabled unless it is mounted read-write.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VocalMessage extends Activity {
	/**
	 * Request code passed to startActivityForResult in openRecordDialog and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_AUDIORECORD = 1;
	/**
	 * Codes returned by checkingSD; onCreate enables audio only for SD_AVAILABLE, so read-only
	 * storage is handled the same way as missing storage.
	 */
	public static final int SD_AVAILABLE = 1;
	public static final int SD_NOT_AVAILABLE = 0;
	public static final int SD_READ_ONLY = 2;
	private EditText phrasetxt;
	/**
	 * The *_original fields keep the values received from the caller, and the unsuffixed fields
	 * start equal to them; saveValue returns only the working copies.
	 */
	private String phrasetxt_original;
	private Button mSaveBtn;
	private ImageButton mMicBtn;
	private Button mRevertBtn;
	private boolean audiomsg = false;

	private boolean audiomsg_original = false;

	private CheckBox audiochkbox;
	private String audiofilename = "";
	private String audiofilename_original = "";
	private TextView audiofilenametxt;
	private RadioGroup rgroup_degree;
	private RadioGroup rgroup_saytime;
	private CheckBox mTts_frase_fadein;
	private RadioButton mNo_time;
	private RadioButton mTime_before;
	private RadioButton mTime_after;
	private RadioButton mTime_after_before;
	/**
	 * Speak-time codes used by this screen: 0 after the phrase, 1 no time, 2 before and after, 4
	 * before.
	 */
	private int sayTime;
	private boolean fadeinTts;
	/**
	 * Repeat codes 0, 1, 2, 3 and 5 correspond to spinner positions 4, 0, 1, 2 and 3.
	 */
	private int repeatTts;
	private Spinner spinner_loop;
	private int sayTime_original;
	private boolean fadeintts_original;
	private int repeattts_original;
	private String labeltxt = "";
	private int volume = 0;
	private boolean folderAvailable = false;
	private int sd = 0;
	/**
	 * Stays null until the recording dialog returns a uri; saveValue sends it even when null.
	 */
	private Uri audiouri = null;
	private static final String LOG_TAG = "VocalMessage";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.vocal_message);
		
		Bundle extras = getIntent().getExtras();
		// The (Boolean) and (Integer) casts unbox, so the caller must supply fadeintts, repeattts
		// and saytime or onCreate throws a NullPointerException.
		phrasetxt_original = (String) extras.get("phrasetxt");
		audiomsg_original = extras.getBoolean("audiomsg");
		audiofilename_original = extras.getString("audiofilename");
		fadeintts_original = (Boolean) extras.get("fadeintts");
		repeattts_original = (Integer) extras.get("repeattts");
		volume = extras.getInt("volume");
		audiomsg = audiomsg_original;
		audiofilename = audiofilename_original;
		labeltxt=extras.getString("label");
		sayTime_original = (Integer) extras.get("saytime");
		sayTime = sayTime_original;
		fadeinTts = fadeintts_original;
		repeatTts = repeattts_original;

		mSaveBtn = (Button) findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// saveValue must run before finish so that the result intent is already set when
				// the caller receives it.
				saveValue();
				finish();
			}
		});
		mRevertBtn = (Button) findViewById(R.id.revert);
		mRevertBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		phrasetxt = (EditText) findViewById(R.id.idtext);
		phrasetxt.setText(phrasetxt_original);
		
		mMicBtn = (ImageButton) findViewById(R.id.microfonoid);
		mMicBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openRecordDialog();
			}
		});
		audiofilenametxt = (TextView) findViewById(R.id.txtaudiofilename);
		audiofilenametxt.setText(audiofilename_original);
		audiochkbox = (CheckBox) findViewById(R.id.audiovocalchkbox);
		audiochkbox.setChecked(audiomsg_original);
		// Turning audio on shows the file name and enables the microphone, and if no file has been
		// chosen yet (empty name) it opens the recording dialog at once.
		audiochkbox.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				audiomsg = ((CheckBox) v).isChecked();
				if (audiomsg) {
					audiofilenametxt.setTextColor(getResources().getColor(
							R.color.white));
					audiofilenametxt.setEnabled(true);
					audiofilenametxt.setVisibility(View.VISIBLE);
					mMicBtn.setImageResource(R.drawable.microfonobtn);
					mMicBtn.setEnabled(true);
					if (audiofilename.length() < 1) {
						openRecordDialog();
					}
				} else {
					audiofilenametxt.setEnabled(false);
					audiofilenametxt.setTextColor(getResources().getColor(
							R.color.mygrey));
					mMicBtn.setImageResource(R.drawable.microfonobtndis);
					audiofilenametxt.setVisibility(View.GONE);
					mMicBtn.setEnabled(false);
				}

			}
		});
		// Applies the starting look of the audio controls from the original flag, before any click
		// has happened.
		if (audiomsg_original) {
			audiofilenametxt.setTextColor(getResources().getColor(R.color.white));
			audiofilenametxt.setEnabled(true);
			mMicBtn.setImageResource(R.drawable.microfonobtn);
			mMicBtn.setEnabled(true);

			audiofilenametxt.setVisibility(View.VISIBLE);
		} else {
			audiofilenametxt.setTextColor(getResources().getColor(
					R.color.mygrey));
			mMicBtn.setEnabled(false);

			audiofilenametxt.setVisibility(View.GONE);
		}

		
		// controllo sulla richiesta alla SD
		sd = checkingSD();
		// Any state other than fully mounted overrides the setup above; for example, a read-only
		// card gives SD_READ_ONLY (2), which falls into the else branch, disables the checkbox and
		// the microphone and writes the warning into the file name field.
		if (sd == SD_AVAILABLE) {
			// siamo ok
			audiofilenametxt.setEnabled(true);
		} else {
			// sd non disponibile, non si puo' salvare audiofile

			Context context = getApplicationContext();
			CharSequence text = getString(R.string.sd_not_available);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			audiofilenametxt.setVisibility(View.VISIBLE);
			audiofilenametxt.setTextColor(getResources().getColor(R.color.myred));
			audiofilenametxt.setText(getString(R.string.sd_not_available));
			audiochkbox.setEnabled(false);
			mMicBtn.setImageResource(R.drawable.microfonobtndis);
			mMicBtn.setEnabled(false);
		}
		
		
		mNo_time = (RadioButton) findViewById(R.id.no_time);
		
		mTime_before = (RadioButton) findViewById(R.id.time_before_the_phrase);
		mTime_after = (RadioButton) findViewById(R.id.time_after_phrase);
		mTime_after_before = (RadioButton) findViewById(R.id.time_after_and_before_phrase);

		//Soltanto uno dei radiobtn puo' essere attivo
		if (sayTime_original == 0) {
			mTime_after.setChecked(true);
		} else if (sayTime_original == 1) {
			mNo_time.setChecked(true);
		} else if (sayTime_original == 4) {
			mTime_before.setChecked(true);
		} else if (sayTime_original == 2) {
			mTime_after_before.setChecked(true);
		}

		rgroup_saytime = (RadioGroup) findViewById(R.id.timeradiobt_group);
		rgroup_saytime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
				// Turns the checked id back into its code; an id that matches none of the branches
				// leaves sayTime unchanged.
				if (checkedId == R.id.time_after_phrase) {
					sayTime = 0;
				} else if (checkedId == R.id.no_time) {
					sayTime = 1;
				} else if (checkedId == R.id.time_after_and_before_phrase) {
					sayTime = 2;
				} else if (checkedId == R.id.time_before_the_phrase) {
					sayTime = 4;
				}
			}
		});

		mTts_frase_fadein = (CheckBox) findViewById(R.id.tts_frase_fadein);
		mTts_frase_fadein.setChecked(fadeintts_original);
		mTts_frase_fadein.setOnClickListener(new CheckBox.OnClickListener() {
			@Override
			public void onClick(View v) {
				fadeinTts = ((CheckBox) v).isChecked();
			}

		});

		spinner_loop = (Spinner) findViewById(R.id.spinner_loop);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.spinner_loop_array,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_loop.setAdapter(adapter);
		// Selects the spinner entry for the original repeat code; every non-zero code also
		// unchecks and disables fade-in, because fade-in is offered only when the code is 0.
		if (repeattts_original == 0) {
			spinner_loop.setSelection(4);
			mTts_frase_fadein.setEnabled(true);
		} else if (repeattts_original == 1) {
			spinner_loop.setSelection(0);
			mTts_frase_fadein.setChecked(false);
			mTts_frase_fadein.setEnabled(false);
		} else if (repeattts_original == 2) {
			spinner_loop.setSelection(1);
			mTts_frase_fadein.setChecked(false);
			mTts_frase_fadein.setEnabled(false);
		} else if (repeattts_original == 3) {
			spinner_loop.setSelection(2);
			mTts_frase_fadein.setEnabled(false);
			mTts_frase_fadein.setChecked(false);
		} else if (repeattts_original == 5) {
			spinner_loop.setSelection(3);
			mTts_frase_fadein.setEnabled(false);
			mTts_frase_fadein.setChecked(false);
		}
		spinner_loop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,	int pos, long id) {
				// Maps the position to a repeat code, for example position 3 gives 5, and every
				// position except 4 also clears fadeinTts, so a saved result never combines
				// fade-in with a non-zero repeat code.
				if (pos == 4) {
					mTts_frase_fadein.setEnabled(true);
					repeatTts = 0;
				} else if (pos == 0) {
					mTts_frase_fadein.setEnabled(false);
					mTts_frase_fadein.setChecked(false);
					fadeinTts = false;
					repeatTts = 1;
				} else if (pos == 1) {
					mTts_frase_fadein.setEnabled(false);
					mTts_frase_fadein.setChecked(false);
					repeatTts = 2;
					fadeinTts = false;
				} else if (pos == 2) {
					mTts_frase_fadein.setEnabled(false);
					mTts_frase_fadein.setChecked(false);
					repeatTts = 3;
					fadeinTts = false;
				} else if (pos == 3) {
					mTts_frase_fadein.setEnabled(false);
					mTts_frase_fadein.setChecked(false);
					repeatTts = 5;
					fadeinTts = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Only disables the checkbox; repeatTts and fadeinTts keep their current values.
				mTts_frase_fadein.setEnabled(false);
			}
		});

		}
	
		
		@Override
		public void onPause()
		{
			super.onPause();
		}
	
	
	public int checkingSD() {
		// Compares the storage state string with the Environment constants and returns one of the
		// SD_* codes.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Disponibile, sia per lettura che per scrittura
			return SD_AVAILABLE;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Available only for reading
			return SD_READ_ONLY;
		} else {
			// Other situations
			return SD_NOT_AVAILABLE;
		}

	}
	
	/**
	 * Returns true when something already exists at the path or mkdirs creates it together with
	 * its missing parents; any exception also gives false.
	 */
	public boolean createFolder(String nomedirectory) {
		try {

			File folder = new File(nomedirectory);
			boolean success;
			if (folder.exists()) {
				success = true;
			} else {
				if (folder.mkdirs()) {
					success = true;
				} else {
					success = false;
				}
			}
			return success;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * When the destination does not exist, copies it straight away and records the file name.
	 * Otherwise it asks whether to overwrite, and a yes copies again without changing
	 * audiofilename. Errors in the direct copy reset audiofilename to an empty string and show the
	 * error text.
	 */
	private void copyfile(String srFile, String dtFile, final String filename) {

		try {

			final File src = new File(srFile);

			final File dst = new File(dtFile);

			if (!dst.exists()) {

				InputStream in = new FileInputStream(src);
	
				// Append mode has no effect here because this branch runs only when the
				// destination is absent.
				OutputStream out = new FileOutputStream(dst, true);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in blocks of up to 1024 bytes until read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);

				}
				in.close();
				out.close();

				// The name is recorded only after the whole copy has succeeded, so a failed copy
				// never leaves a name behind.
				audiofilename = filename;

				audiofilenametxt.setText(audiofilename);
				CharSequence text = getString(R.string.file_saved);
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(getApplicationContext(), text,
						duration);
				toast.show();
			} else {
				// dialog chiede se si vuole sostituire il file esistente
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_file_exists_message))
						.setTitle(R.string.dialog_file_exists_title)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									// This runs later, when the dialog button is pressed, after
									// copyfile has returned, so the outer catch blocks cannot
									// cover it and it needs its own try.
									public void onClick(DialogInterface dialog,	int id) {
										// si
										try {
											InputStream in = new FileInputStream(
													src);
	
											// Opened without append, so the existing file is
											// truncated and then fully replaced.
											OutputStream out = new FileOutputStream(
													dst);

											// Transfer bytes from in to out
											byte[] buf = new byte[1024];
											int len;
											while ((len = in.read(buf)) > 0) {
												out.write(buf, 0, len);

											}
											in.close();
											out.close();
											CharSequence text = getString(R.string.file_saved);
											int duration = Toast.LENGTH_SHORT;
											Toast toast = Toast.makeText(
													getApplicationContext(),
													text, duration);
											toast.show();
										} catch (Exception ie) {

											Log.e("AUDIORECORD",
													ie.getMessage()	+ " in questa specifica directory.");
										}

										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										// no
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		} catch (FileNotFoundException ex) {

			Log.e("AUDIORECORD", ex.getMessage() + " in questa specifica directory.");
			audiofilename = "";
			audiofilenametxt.setText(getString(R.string.error));
		} catch (IOException e) {

			Log.e("AUDIORECORD", e.getMessage());
			audiofilename = "";
			audiofilenametxt.setText(getString(R.string.error));
		}
	}
	
	/**
	 * Deletes the MediaStore rows whose DATA column equals the file's absolute path; the file
	 * itself on storage is left alone.
	 */
	public void deleteEntry(String path, String fileName) {
		/* Remove the file's entry from the MediaStore. */
		File file = new File(path, fileName);
		// getContentUriForPath chooses the internal or the external audio table based on the path.
		Uri base = MediaStore.Audio.Media.getContentUriForPath(file
				.getAbsolutePath());
		getContentResolver().delete(base,
				MediaStore.Audio.Media.DATA + "=?",
				new String[] { file.getAbsolutePath() });
	}
	
	@Override
	public void onStop() {
		super.onStop(); 

	}
	
	/**
	 * On success, clears only the shown name; either outcome is reported with a long toast.
	 */
	public void deleteAudiofile(String fullfilename) {

		File file = new File(fullfilename);

		boolean deleted = file.delete();
		if (deleted == true) {
			CharSequence text = getString(R.string.filedeleted);
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(getApplicationContext(), text,
					duration);
			toast.show();

			audiofilenametxt.setText("");
			

		} else {
			CharSequence text = getString(R.string.filedeleted_error);
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(getApplicationContext(), text,
					duration);
			toast.show();

		}

	}
	

	/**
	 * Accepts names that end with the given suffix, compared case-sensitively: ".3gp" accepts
	 * "a.3gp" but rejects "a.3GP".
	 */
	class OnlyExt implements FilenameFilter {
		String ext;

		public OnlyExt(String ext) {
			this.ext = ext;
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(ext);
		}
	}

	/**
	 * Packs the working values under the same keys that onCreate reads, plus uri and a vocalAudioR
	 * flag that is always true.
	 */
	private void saveValue() {
		Intent mIntent = new Intent();

		// If the text is null, a single space is sent instead, so the caller never receives null
		// for phrasetxt.
		if (phrasetxt.getText() != null) {
			mIntent.putExtra("phrasetxt", phrasetxt.getText()
					.toString());
		} else {
			mIntent.putExtra("phrasetxt", " ");
		}
		mIntent.putExtra("uri", audiouri);
		mIntent.putExtra("vocalAudioR", true);
		mIntent.putExtra("audiofilename", audiofilename);
		mIntent.putExtra("audiomsg", audiomsg);
		mIntent.putExtra("saytime", sayTime);
		mIntent.putExtra("fadeintts", fadeinTts);
		mIntent.putExtra("repeattts", repeatTts);
		setResult(Activity.RESULT_OK, mIntent);

	}

	@Override
	public void onBackPressed() {
		saveValue();

		finish();

	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; only a non-null data intent is used, and a returning dialog
		// with no data leaves every field unchanged.
		switch (requestCode) {
		// quando esco da AudioMsgRecordDialog e ho registrato qualcosa
		case REQUEST_CODE_AUDIORECORD:

			if (data != null) {
				try {

					// Values from the dialog replace the working copies; any exception, for
					// example from missing extras, is only logged.
					Bundle extras = data.getExtras();
					audiouri = (Uri) extras.get("uri");
					extras.getBoolean("vocalAudioR");
					audiomsg = extras.getBoolean("audiomsg");
					audiofilename = extras.getString("audiofilename");
					audiofilenametxt.setText(audiofilename);
					audiofilenametxt.setTextColor(getResources().getColor(R.color.white));
					audiofilenametxt.setEnabled(true);
					audiofilenametxt.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					Log.e("VOCALMESSAGE", "Exception on ActivityResult "
							+ e.getMessage());
				}
			}

			break;

		}
	}

	private void openRecordDialog() {
		
			// Passes the current working audio flag and file name, plus the volume received from
			// the caller, so the dialog opens on what the user has chosen so far.
			Intent intent = new Intent(this,
					AudioMsgRecordDialog.class);
			intent.putExtra("audiomsg", audiomsg);
			intent.putExtra("audiofilename", audiofilename);
			intent.putExtra("volume", volume);
			startActivityForResult(intent, REQUEST_CODE_AUDIORECORD);
			
		
	}// end openRecordDialog
	
	public void labelclick(View view){

		// Appends the alarm label after a space, for example "Wake up" with label "Gym" becomes
		// "Wake up Gym"; repeated clicks append it again each time.
		if (phrasetxt.getText() != null) {
			phrasetxt.setText(phrasetxt.getText().toString()+ " "+ labeltxt);
		} else {
			phrasetxt.setText(labeltxt);
		}
	}
}// end class
