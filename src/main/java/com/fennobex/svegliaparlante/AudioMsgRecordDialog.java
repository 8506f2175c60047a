/*
 * Runs a screen for recording, naming, playing and deleting voice messages kept as .3gp files on
 * external storage. Pressing record captures the microphone into a fixed scratch file. Stopping
 * the recording launches EditTextDialog to ask for a name, and onActivityResult then copies the
 * scratch file under that name into the VocalMsg folder, asking first if a file with that name
 * already exists. The Open list, the play button and the delete button all act on the file name
 * shown in audiofilenametxt, and the play flag tracks whether the next play press starts or stops
 * playback. Playback raises the music stream to its maximum, and onStop puts back the level read
 * in onCreate.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

/**
 * Started for a result: onCreate reads the extras audiomsg, audiofilename and volume from the
 * launching Intent, and Save or Back hands back uri, vocalAudioR, audiofilename and audiomsg
 * through saveValue.
 */
public class AudioMsgRecordDialog extends Activity
{
    // Codici per richieste e dialog
    private static final int REQUEST_CODE_SAVE = 1;
	  /**
	   * Id passed to showDialog when the naming screen returns an empty name; onCreateDialog
	   * builds the matching dialog.
	   */
	  private static final int DIALOG_FILENAME_ERROR = 1;
	  private static final int DIALOG_FILE_EXISTS = 2;
	  private static final int DIALOG_FILENAME_ERROR2 = 3;
    private static final String LOG_TAG = "AudioRecord";
    /**
     * Scratch path that every recording is written to, set by the constructor and shared by all
     * instances because it is static. For storage root R it is R + pathDir + defaultName, the same
     * file onActivityResult copies from through completePathDir + defaultName.
     */
    private static String mFileName = null;
    /**
     * Results of checkingSD; only SD_AVAILABLE lets onCreate set up folders and keep the controls
     * enabled.
     */
    public final static int SD_NOT_AVAILABLE = 0;
	  public final static int SD_AVAILABLE = 1;
	  public final static int SD_READ_ONLY = 2;
	  public static String estensione = ".3gp";
	  public static String pathDir = "/SvegliaParlante/";
	  /**
	   * Folder under the storage root that holds named messages; Open lists it, and play, delete
	   * and save all build their paths inside it.
	   */
	  public static String pathFilesSubDir = pathDir + "VocalMsg/";
	  /**
	   * Absolute folder paths, filled in by onCreate only when storage is mounted writable;
	   * otherwise they stay null.
	   */
	  private String completePathDir;
	  private String completePathFilesSubDir;
	  private String completePathRingtones;
	  private String completePathAlarms;
	  private String completePathNotifications;
    private ImageButton mRecordButton = null;
    private MediaRecorder mRecorder = null;
    
    private Button mPlayButton = null;
    private MediaPlayer   mPlayer = null;
    
    private Button mSaveFile = null;
    
    private Button mOpenBtn = null;
    
    private ImageButton mDeleteFileBtn = null;
    
    private ImageButton mPlayBtnImg = null;
    
	  private AudioManager am;
    
    /**
     * True once the VocalMsg folder exists or has been made; when it is false, onCreate disables
     * the controls.
     */
    private boolean folderAvailable = false;
    private int sd = 0;
    private boolean mRecorderPrepare = false;
    
    /**
     * Results of creating the media folders in onCreate; folderAlarmsAvailable is also the flag
     * onActivityResult checks before saving a recording.
     */
    private boolean folderAlarmsAvailable = false;
    private boolean folderRingtonesAvailable = false;
    private boolean folderNotificationsAvailable = false;
	  private String defaultName = "/vocalmsg" + estensione;
	  private String newName = "/newvocalmsg" + estensione;
	  private String pathRingtones = "/media/audio/ringtones/";
	  private String pathAlarms = "/media/audio/alarms/";
	  private String pathNotifications = "/media/audio/notifications/";
	  /**
	   * True when the next press of the play button should start playback, false when it should
	   * stop it; the Open list and the completion listener also set it so the icon and the next
	   * action agree.
	   */
	  private boolean play = true;
	  
	  private Button mPhraseOkBtn;
	  /**
	   * MediaStore row recorded by setAsAlarm and returned by saveValue as the uri extra; null
	   * until setAsAlarm runs.
	   */
	  private Uri audiouri = null;
	  
	  private boolean audiomsg = false;
	  private boolean audiomsg_original = false;
	  private EditText phrasetxt;
	  private String phrasetxt_original;
	  private TextView audiofilenametxt;
	  /**
	   * Name, with extension, of the chosen message; copyfile sets it on a good save and clears it
	   * on error, delete clears it, and saveValue returns it.
	   */
	  private String audiofilename = "";
	  private String audiofilename_original = "";
	  private int volume = 0;
	  /**
	   * Name handed to copyfile, kept in a field so the overwrite dialog's YES listener, which
	   * runs later, can rebuild the target path.
	   */
	  private String tempfilename = "";
	  /**
	   * Music stream volume found when the screen opened, read in onCreate so that onStop can
	   * restore it after playback has pushed the stream to volume_max.
	   */
	  private int amStreamMusicVol = 10;
	  /**
	   * Highest music stream index, read from AudioManager in onCreate; startPlaying sets the
	   * stream to this value.
	   */
	  private int volume_max = 15;
	  private Button mRevertBtn;
	  private Button mSaveBtn;

	  /** Nuovo filedialog. */
	  public AudioMsgRecordDialog() { 
		  // Computes the scratch recording path at construction, before onCreate, so it does not
		  // depend on the storage checks made there.
		  mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		  mFileName += pathDir + defaultName;
	  }

  
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Routes the play flag: true starts the given file, false releases the current player; the
     * path is ignored when stopping.
     */
    private void onPlay(boolean start, String file) {
        if (start) {
            startPlaying(file);
        } else {
            stopPlaying();
        }
    }

    /**
     * 
     * @param file
     */
    private void startPlaying(final String file) {
        // A fresh player for each playback, released by stopPlaying, the completion listener or
        // onPause. Open stays disabled meanwhile so the list cannot start a second file over this
        // one.
        mPlayer = new MediaPlayer();
        // durante il play disabilito il pulsante OPEN
        mOpenBtn.setEnabled(false);
        // When the file ends on its own, the player is released here and the play icon, the Open
        // button and the play flag return to idle, so the next press starts playback again.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mPlayer.stop();
				mPlayer.release();
				mPlayBtnImg.setImageResource(R.drawable.playbtn);
				mOpenBtn.setEnabled(true);
				// imposto la variabile a true per il play
				play = true;
		     }
	       });
        try {
            mPlayer.setDataSource(file);
        	// Raises the device music stream to its maximum before playing; onStop restores the
        	// level saved in onCreate.
        	am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_max, 0);
            mPlayer.setVolume(volume_max, volume_max);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
        	// Nothing plays: the player goes, Open comes back and the user is told.
        	stopPlaying();
        	Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player if there is one and re-enables Open in either case.
     */
    private void stopPlaying() {
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
        // a fine play riabilito il pulsante OPEN
        mOpenBtn.setEnabled(true);
    }

    /**
     * 
     */
    private void startRecording() {
        // Records the microphone as 3GPP with the AMR narrowband encoder into the scratch file.
        // MediaRecorder requires the output format before the encoder, and prepare before start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
        	// On failure the recorder stays assigned, so the next press of the record button
        	// reaches stopRecording, where stop throws and the recorder is released.
        	CharSequence text = getString(R.string.recorder_error);
        	Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.show();
		
        }
    }

    /**
     * Stops and frees the recorder, then opens the naming screen, so naming follows only a
     * recording that stopped cleanly. With no recorder it does nothing.
     */
    private void stopRecording() {
    	if (mRecorder != null) {
    	try {
        mRecorder.stop();
    	} catch (RuntimeException e) {
    		// Nothing was recorded (start failed, or stop came at once): no file to name.
    		mRecorder.release();
    		mRecorder = null;
    		return;
    	}
        mRecorder.release();
        mRecorder = null;
        // The reply to this screen arrives in onActivityResult under REQUEST_CODE_SAVE, where the
        // scratch file is copied under the chosen name.
        openSaveDialog();
    	}
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.audio_record_dialog);
        
        // Extras are required: without them b is null and the reads below throw.
        Bundle b = this.getIntent().getExtras();
        
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Read before any playback changes the stream, so onStop can restore it.
		amStreamMusicVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        audiomsg_original = b.getBoolean("audiomsg");
        audiofilename_original = b.getString("audiofilename");
        
        volume = b.getInt("volume");
        // Working copies start from the caller's values; Revert returns no result, so only Save
        // and Back report them.
        audiomsg = audiomsg_original;
        audiofilename = audiofilename_original;
        
        // Pulsante RECORD
        mRecordButton = (ImageButton) findViewById(R.id.recording);
        // Disabled while the screen is wired up; enabled again further down, then disabled once
        // more if storage or the folder is unavailable.
        mRecordButton.setEnabled(false);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            // Per-listener toggle: true means the next press starts recording. It flips on every
            // press, even when starting failed.
            boolean mStartRecording = true;

            public void onClick(View v) {
                onRecord(mStartRecording);
                
                if (mStartRecording) {
                	mRecordButton.setImageResource(R.drawable.stoprecbtn);
                } else {
                	mRecordButton.setImageResource(R.drawable.recbtn);
                }
                mStartRecording = !mStartRecording;
            }
        });
       
        mOpenBtn = (Button) findViewById(R.id.open);
        
        // Lists the .3gp files in the VocalMsg folder and plays the chosen one at once.
        mOpenBtn.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v)
        	{
        		
        		
        		String dirName = Environment.getExternalStorageDirectory().toString();
        		
        		// creo un FilenameFilter per filtrare i file per
        		// estensione
        		FilenameFilter ff = new OnlyExt(estensione);
        		File f = new File(dirName + pathFilesSubDir);
        		// File.list gives bare names, so the chosen name is joined back onto the folder
        		// path below.
        		final String[] fileList = f.list(ff);
        		
        		/* I will use an AlertDialog to select the file */
        		AlertDialog.Builder builder = new AlertDialog.Builder(AudioMsgRecordDialog.this);
        		builder.setTitle(getString(R.string.chooseafile));
        		
        		// creo una lista per Dialog interna
        		builder.setItems(fileList,
        				new DialogInterface.OnClickListener() 
        				{
        					public void onClick(DialogInterface dialog, int item) 
        					{
        						audiofilename = fileList[item];
        						String path = Environment.getExternalStorageDirectory().getAbsolutePath()
        						+ pathFilesSubDir + audiofilename;
        						audiofilenametxt.setText(audiofilename);
        						
        						// Playback starts immediately, so play is set to false and the
        						// next press of the play button stops it.
        						onPlay(true, path);
        						mPlayBtnImg.setImageResource(R.drawable.stopbtn);
        						play = false;
        					}
        				}
        			);
        		AlertDialog alert = builder.create();
        		alert.show();
        		
        	}
        	

         });
        
		mPlayBtnImg = (ImageButton) findViewById(R.id.playbtnimg);
		
		mPlayBtnImg.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v)
                {
                //PLAY
                	if (audiofilenametxt.getText() != null && audiofilenametxt.getText().length() > 0)
	                {
                		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                		+ pathFilesSubDir + audiofilenametxt.getText();
	                	onPlay(play, path);
	                	if (play == true)
	                	{
	                		mPlayBtnImg.setImageResource(R.drawable.stopbtn);
	                		play = false;
	                	}
	                	else
	                	{
	                		mPlayBtnImg.setImageResource(R.drawable.playbtn);
	                		play = true;
	                		
	                	}
		                
	                }
                }
        });
        
        
        
        mSaveBtn = (Button) findViewById(R.id.save);
        
        mSaveBtn.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// saveValue sets the result before finish so that the caller receives it.
        		saveValue();
        		finish();
        	}
        	
        });
        
        mRevertBtn = (Button) findViewById(R.id.revert);
        
        mRevertBtn.setOnClickListener(new View.OnClickListener()
        {

			public void onClick(View view)
			{
				// No setResult call, so the caller gets RESULT_CANCELED and none of this screen's
				// changes.
				finish();
				
			}
        	
		});
        
        
        
        
        audiofilenametxt = (TextView)findViewById(R.id.txtaudiofilename);
        // Shows the caller's file name; play and delete act on whatever this field holds.
        audiofilenametxt.setText(audiofilename_original);
        
        
        mDeleteFileBtn = (ImageButton) findViewById(R.id.deletebtn);
        mDeleteFileBtn.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		
        		// prima di cancellare faccio una dialog 
				// per controllare se
				// l'utente ha davvero deciso di cancellare
				
        		if (audiofilenametxt.getText() != null && audiofilenametxt.getText().length() > 0)
        		{
        		
	        		// The confirmation cannot be dismissed with Back; only YES removes the file,
	        		// using a path built from the shown name, and then clears both the field and
	        		// audiofilename.
	        		AlertDialog.Builder builder = new AlertDialog.Builder(AudioMsgRecordDialog.this);
	        		builder.setMessage(getString(R.string.dialog_file_delete_message) +" "+ audiofilenametxt.getText() + "?")
	        		       .setTitle(audiofilenametxt.getText())
	        		       .setCancelable(false)
	        		       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
	        		       {
	        		           public void onClick(DialogInterface dialog, int id) 
	        		           {
	        		        	   // cancello il file:
	        		        	   String path = Environment.getExternalStorageDirectory().getAbsolutePath()
	        		        	   + pathFilesSubDir + audiofilenametxt.getText();
	        		        	   // Passing true makes deleteAudiofile report the outcome in a
	        		        	   // toast.
	        		        	   deleteAudiofile(path,true);
	        		        	   audiofilenametxt.setText("");
	        		        	   audiofilename="";
	        		           	   dialog.dismiss();
	        		           }
	        		       })
	        		       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
	        		       {
	        		           public void onClick(DialogInterface dialog, int id) 
	        		           {
	        					   // se l'utente ha premuto NO
	        		           	   dialog.dismiss();
	        		           }
	        		       });
	        		AlertDialog alert = builder.create();
	        		alert.show();
        		}
        		
        	}
	        	      
		});        
        
        // Pulsanti attivi:
        mPlayBtnImg.setEnabled(true);
    	// All controls start enabled; the two checks below turn them off again when storage or the
    	// folder is missing.
    	mPlayBtnImg.setImageResource(R.drawable.playbtn);
        
        mRecordButton.setEnabled(true);
    	mRecordButton.setImageResource(R.drawable.recbtn);
    	
    	mDeleteFileBtn.setEnabled(true);
    	mDeleteFileBtn.setImageResource(R.drawable.delete);
    	
    	mOpenBtn.setEnabled(true);
    	mOpenBtn.setBackgroundResource(R.drawable.btn_green);
        
        audiofilenametxt.setTextColor(getResources().getColor(R.color.mygreen));
        
        
        
		// PREPARAZIONE CARTELLE
		// controllo se la scheda sd e' disponibile
		sd = checkingSD();
		// Paths and the VocalMsg folder are set up only on writable storage; read-only storage
		// counts as unavailable here.
		if (sd == AudioMsgRecordDialog.SD_AVAILABLE)
		{
			String dirName = Environment.getExternalStorageDirectory().toString();
			
			completePathDir = dirName + pathDir;
			
			completePathFilesSubDir = dirName + pathFilesSubDir;
			
			completePathRingtones = dirName + pathRingtones;
			
			completePathAlarms = dirName + pathAlarms;
			
			completePathNotifications = dirName + pathNotifications;
			
	    	// creo la directory dei messaggi vocali
	    	folderAvailable = createFolder(completePathFilesSubDir);		
		}
		else
		{	
			Context context = getApplicationContext();
			CharSequence text = getString(R.string.sd_not_available);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
        	audiofilenametxt.setText(getString(R.string.sd_not_available));
			
            mPlayBtnImg.setEnabled(false);
        	mPlayBtnImg.setImageResource(R.drawable.playdis);
            
            mRecordButton.setEnabled(false);
        	mRecordButton.setImageResource(R.drawable.recbtndis);
        	
        	mDeleteFileBtn.setEnabled(false);
        	mDeleteFileBtn.setImageResource(R.drawable.deletedis);	
        	
        	mOpenBtn.setEnabled(false);
        	mOpenBtn.setBackgroundResource(R.drawable.btn_grey);
		}
		
		// se la cartella non è stata creata non si puo procedere
		if (!folderAvailable || (sd != AudioMsgRecordDialog.SD_AVAILABLE))
		{
			// visualizzo un avvertimento
			Context context = getApplicationContext();
			// Covers both a missing SD and a folder that could not be made, so with no SD this
			// warning follows the one above and the same controls are disabled twice.
			CharSequence text = getString(R.string.folder_not_created);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
        	audiofilenametxt.setText(getString(R.string.sd_not_available));
        	
            mPlayBtnImg.setEnabled(false);
        	mPlayBtnImg.setImageResource(R.drawable.playdis);
            
            mRecordButton.setEnabled(false);
        	mRecordButton.setImageResource(R.drawable.recbtndis);
        	
        	mDeleteFileBtn.setEnabled(false);
        	mDeleteFileBtn.setImageResource(R.drawable.deletedis);	
        	
        	mOpenBtn.setEnabled(false);
        	mOpenBtn.setBackgroundResource(R.drawable.btn_grey);
		}
		
		// creo la cartella Alarms	
		if (sd == AudioMsgRecordDialog.SD_AVAILABLE)
    		folderAlarmsAvailable = createFolder(completePathAlarms);
		
		// creo la cartella Ringtones		
		if (sd == AudioMsgRecordDialog.SD_AVAILABLE)
			folderRingtonesAvailable = createFolder(completePathRingtones);
		
		// creo la cartella Notifications	
		if (sd == AudioMsgRecordDialog.SD_AVAILABLE)
    		folderNotificationsAvailable = createFolder(completePathNotifications);
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the recorder and the player, without calling stop, when the screen leaves the
        // foreground, freeing the microphone and audio output.
        if (mRecorder != null)
        {
	        mRecorder.release();
	        mRecorder = null;
        }

        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
        
    }  
  
    
    //Controllo stato della SD
	public int checkingSD()
	{
		// Maps the storage state to the three constants: mounted gives SD_AVAILABLE, mounted
		// read-only gives SD_READ_ONLY, and any other state, such as removed or shared, stays
		// SD_NOT_AVAILABLE.
		int checking = AudioMsgRecordDialog.SD_NOT_AVAILABLE;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
		    // We can read and write the media
		    checking = AudioMsgRecordDialog.SD_AVAILABLE; // sd disponibile
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
		    // We can only read the media
		    checking = AudioMsgRecordDialog.SD_READ_ONLY; // sd in sola lettura
		}
		
		return checking;
	}
    
    // Metodo per creare una nuova cartella
	public boolean createFolder(String path)
	{		
		// True when the path already exists or mkdirs made it along with any missing parents; a
		// failed mkdirs or any exception gives false. A plain file at the path also counts as
		// existing.
		boolean folder_created = false;
		
		try
		{
            File folder = new File(path);
            if(!folder.exists())
            {
            	if(folder.mkdirs())
            		folder_created = true;
            	else
            		folder_created = false;
            	
            }
            else
            {
            	folder_created = true; // cartella già esistente
            }
		}
		catch(Exception e)
		{
		}
		
		return folder_created;
	}
	
	/**
	 * Copies the scratch recording srFile to dtFile and, on success, shows filename as the current
	 * message. A new target is written at once; an existing one brings up a YES/NO dialog and is
	 * replaced only on YES, inside the listener after this method has returned.
	 */
	private void copyfile(String srFile, String dtFile, final String filename){
		tempfilename = filename;
	    try{
	      final File f1 = new File(srFile);
	      final File f2 = new File(dtFile);
	      
	      // il file non e' ancora stato utilizzato
	      if (!f2.exists())
	      {
		      // Append mode means this write extends whatever is already at f2. That is why the
		      // branch only runs when f2 does not exist yet, and why the overwrite path below
		      // deletes the file first. Both streams close even when the copy fails.
		      try (InputStream in = new FileInputStream(f1);
		    		  OutputStream out = new FileOutputStream(f2, true)) { // SOVRASCRIVE andrebbe a false
	
		      // Copies in 1 KB chunks until read returns -1 at end of file; a 2,500-byte recording
		      // takes reads of 1024, 1024 and 452 bytes.
		      byte[] buf = new byte[1024];
		      int len;
		      while ((len = in.read(buf)) > 0){
		        out.write(buf, 0, len);
		      }
		      }
	
		      // se non ci sono stati errori copio il nome nella casella di testo
		      audiofilename = filename;
		      audiofilenametxt.setText(audiofilename);
		      
		      CharSequence text = getString(R.string.file_saved);
		      
		      Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		      toast.show();
	      }
	      else // se il nome e' ripetuto
	      {
	    	    // Runs when dtFile exists; nothing is written until the user answers.
	    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setMessage(getString(R.string.dialog_file_exists_message))
	    	    		// setting dialog title from resource
	    	    		.setTitle(R.string.dialog_file_exists_title)
	    	    		// non permetto all'utente di tornare indietro con il tasto back
	    	    	    .setCancelable(false)
	    	    		// setting listener per la presenza del si
	    	           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
	    	    	    {
	    	               public void onClick(DialogInterface dialog, int id) 
	    	               {
	    	            	   // se l'utente ha premuto YES sovrascrivo il file
	    	            	   try
	    	            	   {	    	            		   
	    	            		   // Rebuilds the target from tempfilename; when called from
	    	            		   // onActivityResult this names the same file as f2.
	    	            		   String path = Environment.getExternalStorageDirectory().getAbsolutePath()
	    	            		   + pathFilesSubDir + tempfilename;
	    	            		   
	    	            		   // Quiet delete: no toast, and the name field is left alone
	    	            		   // because it is set again just below.
	    	            		   deleteAudiofile(path, false);
	    	            		   
	    		            	      try (InputStream in = new FileInputStream(f1);
	    					    		  OutputStream out = new FileOutputStream(f2, true)) { // SOVRASCRIVE andrebbe a false
	    				
	    					      byte[] buf = new byte[1024];
	    					      int len;
	    					      while ((len = in.read(buf)) > 0){
	    					        out.write(buf, 0, len);
	    					      }
	    					      }
	    	            		   
	    				      
	    				      // se non ci sono stati errori copio il nome nella casella di testo
	    				      audiofilename = tempfilename;
	    				      audiofilenametxt.setText(audiofilename);
	    				      CharSequence text = getString(R.string.file_saved);
	    				      Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
	    				      toast.show();
	    	            	   }
	    	            	   catch (Exception e){
	    	            		   // As below: the name is cleared and the field shows the error.
	    	            		   audiofilename = "";
	    	            		   audiofilenametxt.setText(getString(R.string.error));
	    	            	   }
	    	            	   dialog.dismiss();
	    	               }
	    	           })
	    	           // setting listener per la presenza del no
	    	    	   .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
	    	    	    {
	    	               public void onClick(DialogInterface dialog, int id) 
	    	               {
	    	               	// se l'utente ha premuto NO
	    	               	dialog.dismiss();
	    	               }
	    	           });
	    	    AlertDialog alert = builder.create();
	    	    alert.show();
	      }
	      
	    }catch(FileNotFoundException ex){
	    	// FileNotFoundException must come before IOException, its superclass. Both clear the
	    	// current name and put the error text in the field; failures inside the overwrite
	    	// listener are caught there instead.
	    	audiofilename = "";
	    	audiofilenametxt.setText(getString(R.string.error));
	    	
	    }catch(IOException e){
	    	audiofilename = "";
	    	audiofilenametxt.setText(getString(R.string.error));
	    	
	      
	    }
	  }
	
	
	/**
	 * Handles the naming screen's reply. If save is true and value is non-empty, the recording is
	 * copied to value plus .3gp, so "morning" becomes VocalMsg/morning.3gp. If save is true and
	 * value is empty or missing, the filename error dialog is shown. If save is false, nothing
	 * happens. resultCode is not checked, and a null data Intent throws inside the try and is
	 * swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// risposta all'intent di salvataggio
	    switch(requestCode)
	    {
	    	case REQUEST_CODE_SAVE:
	    		
	    		try
	    		{
		    		boolean save  = data.getBooleanExtra("save", false);
		    		
		    		String value = data.getStringExtra("value");
		    		
		    		if (save)
		    		{
		    			// se true, l'utente ha chiesto di salvare il file
		    			
		    			if (value != null && value.length() > 0)
		    			{
				  			// Saving is gated on the alarms folder flag from onCreate; otherwise a
				  			// long toast reports that nothing was saved.
				  			if (folderAlarmsAvailable)
				  			{
								// qui salvo il file
				  				
				  				String name = value + estensione;
				  				
								copyfile(completePathDir + defaultName, completePathFilesSubDir + name, name);
	
				  			}
				  			else
				  			{
				  	        	CharSequence text = getString(R.string.file_not_saved_error);
				  			    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
				  			    toast.show();	
				  			}
			  				
		    			}
		    			else
		    			{
		    				// mostro avviso di errore
		    				showDialog(DIALOG_FILENAME_ERROR);
		    			}
		    			
		    		}
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		
	    		break;
	    }// case end
	    

	}
	
	// METODI RELATIVI ALL'IMPOSTAZIONE DI SUONERIE
	public void setAsAlarm(String path, String name, boolean actualDefault)
	{
		// Registers the file in MediaStore as an alarm sound, not as a ringtone, notification or
		// music. Its title is the name without its last four characters, so "morning.3gp" gives
		// "morning", and names shorter than four characters throw. The new row's Uri is kept in
		// audiouri for saveValue.
		File file = new File(path, name);
		String nameNoExt = name.substring(0, name.length() - 4);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, nameNoExt);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gp");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Uri newUri = this.getContentResolver().insert(uri, values);
		
		audiouri = newUri;
	}
 	
	
	/**
	 * Reached through showDialog, which creates each id once and reuses that dialog afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog = null;
	    switch (id) 
	    {
		    // Any other id returns null.
		    case DIALOG_FILENAME_ERROR:
		    	
		      AlertDialog.Builder builder = new AlertDialog.Builder(this);
		      dialog = builder.setTitle(R.string.dialog_filename_error_title)
		              .setMessage(R.string.dialog_filename_error_message)
		              .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		              {
						// Empty handler: the button only dismisses the dialog, which AlertDialog
						// does on its own.
						public void onClick(DialogInterface dialog, int whichButton) 
						{
						}
		          })
		      .create();
		      break;
	    }
	    
	    return dialog;
	}

	
	//utilizzato per cancellare dal media store
    public void deleteEntry(String path, String name)
    {
		// Removes the MediaStore audio rows whose DATA column equals the file's absolute path; the
		// file itself stays on disk.
		File file = new File(path, name);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
    }
    
	@Override
	public void onStop()
	{
		super.onStop();
		// Undoes the volume change made by startPlaying; it also runs when nothing was played.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol, 0);
	}
	
    
    
    // openSaveDialog
    // apre la dialog per inserire il nome del file da salvare
    public void openSaveDialog()
    {
    	// EditTextDialog receives a title and message; its reply must carry the extras save and
    	// value that onActivityResult reads.
    	Intent intent = new Intent(this, EditTextDialog.class);  
        intent.putExtra("title", getString(R.string.save));
        intent.putExtra("msg", getString(R.string.saveasdialogmsg));
        startActivityForResult(intent,AudioMsgRecordDialog.REQUEST_CODE_SAVE);
    }
     
	/** viene usato per cancellare un file
	 * 
	 * @param path
	 * @param msg
	 */ 
	public void deleteAudiofile(String path, boolean msg)
	{
		// Deletes the file. With msg true, the result is reported in a long toast and the name
		// field is cleared, but only on success; with msg false the outcome is silent. A file that
		// does not exist counts as a failed delete.
		File file = new File(path);
		boolean deleted = file.delete();
		
		if (deleted)
		{
			CharSequence text = getString(R.string.filedeleted);
			if (msg)
			{
			    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			    toast.show();
			    audiofilenametxt.setText("");
			}
		}
		else
		{
			CharSequence text = getString(R.string.filedeleted_error);
			
			if (msg)
			{
			    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			    toast.show();	
			}
		}
		
	}
    
  /**
   * Sets RESULT_OK with the current file name, the audiomsg flag and the MediaStore uri, with
   * vocalAudioR always true; Save and Back call it just before finish.
   */
  private void saveValue()
  {
	// questo metodo memorizza i dati modificati dall'utente prima di chiudere
	// l' activity
	  Intent intent = new Intent();
	  intent.putExtra("uri", audiouri);
	  intent.putExtra("vocalAudioR", true);
	  intent.putExtra("audiofilename", audiofilename);
	  intent.putExtra("audiomsg", audiomsg);
	  setResult(RESULT_OK, intent);
  }
  
  @Override
  public void onBackPressed() 
  {
	  // Back behaves like Save, not like Revert: the current choice is returned to the caller.
	  saveValue();
	  finish();
  }
   
	/**
	 * Filtro per Extension
	 */
	class OnlyExt implements FilenameFilter 
	{
		String ext;
		
		public OnlyExt(String ext) 
		{
			this.ext = ext;
		}
		/**
		 * Case-sensitive suffix test on the bare name, so "a.3gp" is listed but "a.3GP" is not;
		 * the folder argument is ignored.
		 */
		public boolean accept(File dir, String name) 
		{
			return name.endsWith(ext);
		}
	      
	}
    

}
