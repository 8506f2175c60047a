/*
 * Lets the user browse all audio on external storage, preview a track by tapping it, and return
 * the chosen file path to the caller. onCreate queries MediaStore into a cursor that backs the
 * list through MusicAdapter. The tap listener reads the tapped row's DATA column into filename,
 * shows its last path segment and replaces any playing MediaPlayer with a new one. The tap
 * handler, the buttons, the lifecycle callbacks and the phone-state listener all share the one
 * mPlayer field, and each releases it and sets it to null so a later tap starts fresh.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class MusicFileDisplayActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Backs the list adapter and is read again by the tap listener to fetch the file path of the
	 * tapped row.
	 */
	Cursor audioCursor;
	int count;
	int music_column_index;
	/**
	 * Path of the current selection: it starts as the caller's "filename" extra, each tap replaces
	 * it, and OK returns it.
	 */
	String filename = "";	
	TextView filenameTxtV;
	/**
	 * Preview player, null whenever nothing is loaded; every release site checks for null first
	 * and resets the field afterwards.
	 */
	MediaPlayer mPlayer = null;
	Context ctx;

    private TelephonyManager mTelephonyManager;
    /**
     * Call state when the screen opened; the listener compares against it so that a state the
     * device was already in does not stop the preview.
     */
    private int mInitialCallState;
	


	
	
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	  
	        ctx = this;
	
	        setContentView(R.layout.music_list_display);
	        
	        AdView ad = (AdView) findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();      
	        ad.loadAd(adRequest);
	      
	        // Without extras filename stays empty, and the label set below then shows an empty
	        // string.
	        Bundle b = getIntent().getExtras();
	        if(b != null)
	    	{	
	            filename = (String)b.get("filename");
	    	}
	        
	        
	        // With no selection or arguments the query returns every audio row, sorted by the
	        // media store's title sort key.
	        audioCursor = this.getContentResolver().query(
	                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	                new String[] { 
	            MediaStore.Audio.Media._ID
	          , MediaStore.Audio.Media.ARTIST
	          , MediaStore.Audio.Media.ARTIST_ID
	          , MediaStore.Audio.Media.ALBUM
	          , MediaStore.Audio.Media.ALBUM_ID
	          , MediaStore.Audio.Media.TITLE
	          , MediaStore.Audio.Media.DATA
	          , MediaStore.Audio.Media.DURATION
	          }, 
	          null, 
	          null,
	          MediaStore.Audio.Media.TITLE_KEY);

	        String[] items = { MediaStore.Audio.AudioColumns.TITLE,
	        		MediaStore.Audio.ArtistColumns.ARTIST,
	                MediaStore.Audio.AudioColumns.DURATION };

	        // The three columns map in order onto the three row views, although
	        // MusicAdapter.bindView fills those views itself.
	        ListAdapter adapter = new MusicAdapter(
	                this, // Context.
	                R.layout.list_row, // Row template.
	               audioCursor, // Pass in the cursor to bind to.
	                items, // Array of cursor columns to bind to.
	                new int[] {R.id.title, R.id.artist, R.id.duration} 
	        		);  // Parallel array of which
	                                   // template objects to bind
	                                   // to those columns.

	        // Bind to our new adapter.
	        ListView audiolist = (ListView)findViewById(R.id.AudioMusicList);
	        audiolist.setAdapter(adapter);
	        audiolist.setOnItemClickListener(musicgridlistener);
	        
	        Button okBtn = (Button) findViewById(R.id.okbtn);
     	   okBtn.setOnClickListener(new View.OnClickListener() {
			  
		    	// setResult runs before the player is released and the screen finishes, so the
		    	// caller gets the last tapped path, or the original one if nothing was tapped.
		    	public void onClick(View v) {	    
		    		Intent intent = new Intent();
		    		intent.putExtra("filename", filename);
		    	    setResult(RESULT_OK,intent);   
		    	    
		    	    if (mPlayer != null) {
		    		    mPlayer.release();
		    	    	mPlayer = null;
		    	    }
		    	    
		    	    finish();
		    	}
		  });     
		           
		       
     	   Button cancelBtn = (Button) findViewById(R.id.cancelbtn);
	        cancelBtn.setOnClickListener(new View.OnClickListener() {
			  
		    	// No result is set here, so the caller receives RESULT_CANCELED with a null
		    	// intent.
		    	public void onClick(View v) {	    
		    		
		    	    if (mPlayer != null) {
			    		    mPlayer.release();
			    	    	mPlayer = null;
			    	 }
		    	    finish();
		    	}
		  });     
	        
	        filenameTxtV = (TextView) findViewById(R.id.filenametxt);
	        Typeface font = Typeface.createFromAsset(getAssets(),"fonts/ALMAGRO.ttf");
	        
	    	filenameTxtV.setTypeface(font);
		    
	    	// Shows only the last path segment. For example, "/sdcard/Music/a.mp3" splits into
	    	// ["", "sdcard", "Music", "a.mp3"] and len-1 picks "a.mp3", while an empty filename
	    	// splits into [""] and shows nothing.
	    	String[] arr = filename.split("/");
		    int len = arr.length;
	        filenameTxtV.setText(arr[len-1]);
	        

			// Check State at onCreate, Add PhoneState Change Listener
		    mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		    mInitialCallState = mTelephonyManager.getCallState();
	
	}





	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {   	
		audioCursor.moveToPosition(position);
	    
	}
	
	private AdapterView.OnItemClickListener musicgridlistener =
	          new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, android.view.View v, int position, long id) {

				System.gc();
				
				// The path is stored in filename before playback is tried, so OK returns the
				// tapped track even when the preview is skipped or fails.
				music_column_index = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA); 
				audioCursor.moveToPosition(position);
				filename = audioCursor.getString(music_column_index);
				
				if(filename != null)
				{
					String[] arr = filename.split("/");
				    int len = arr.length;
			        filenameTxtV.setText(arr[len-1]);
					
					// The previous preview is released first, so only one player exists at a time.
					if (mPlayer != null)
					{
	  	    			    mPlayer.release();
							mPlayer = null;
				    }
					
					mPlayer = new MediaPlayer();
					
					// When a track plays to its end, the listener releases the field's player and
					// nulls it, so later release sites find null and skip it.
					mPlayer.setOnCompletionListener(
				            new MediaPlayer.OnCompletionListener(){				            		 
								public void onCompletion(android.media.MediaPlayer mp) {
									mPlayer.stop();
	  	    			    	    mPlayer.release();
	  	    			    	    mPlayer = null;       
								}				            	
				            });
					
			  	    // The preview plays only while no call is ringing or active; otherwise the
			  	    // track is still selected, but the new player is never given a source.
			  	    if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) 
			  	    { 

			  	    	// prepare() is synchronous. On IOException an error is shown and the player
			  	    	// stays unstarted in mPlayer until the next release.
			  	    	try {
							mPlayer.setDataSource(filename);
							mPlayer.prepare();
							mPlayer.start();
	
				    	    
				    	} catch (IOException e) {
							Toast toast = Toast.makeText(ctx, getString(R.string.error),
				    				Toast.LENGTH_LONG);
							ToastMaster.setToast(toast);
							toast.show();
						}		
			  	    }  
				}
				else
				{					
					// A row with no stored path only shows the error toast: filename becomes null,
					// and any current preview keeps playing.
					Toast toast = Toast.makeText(ctx, getString(R.string.error),
		    				Toast.LENGTH_LONG);
					ToastMaster.setToast(toast);
					toast.show();		

				}
			}    	
	};    		
		
	public class MusicAdapter extends SimpleCursorAdapter { 		
		public MusicAdapter(Context context, int layout, Cursor c, String[] from,  
	                int[] to) {  
	            super(context, layout, c, from, to);  
	        }  
	  
	        @Override  
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {   
	        	
	            // Each new row view gets a ViewHolder tag caching its three TextViews, so
	            // bindView, which runs every time a row is reused, skips the view lookups.
	            View v = super.newView(context, cursor, parent);  
	            ViewHolder vh = new ViewHolder();  
	            
	            vh.media_name = (TextView) v.findViewById(R.id.title);
	            vh.artist = (TextView) v.findViewById(R.id.artist);
	            vh.duration = (TextView) v.findViewById(R.id.duration);  
	            v.setTag(vh);  
	            return v;  
	        }  
	  
	        @Override  
	        public void bindView(View view, Context context, Cursor cursor) {  
	            ViewHolder vh = (ViewHolder) view.getTag();  
	      
	            String media_name = cursor.getString(cursor  
	                    .getColumnIndex(MediaStore.Audio.Media.TITLE));  
	            vh.media_name.setText(media_name);  
	            
	            String artistname = cursor.getString(cursor  
	                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));  
	            vh.artist.setText(artistname);  
	      
	            // The duration is shown as stored, the raw millisecond count, without formatting
	            // into minutes and seconds.
	            String dur = cursor.getString(cursor  
	                    .getColumnIndex(MediaStore.Audio.Media.DURATION)); 
	            vh.duration.setText(dur);

	        }  
	        
	        class ViewHolder {
	        	TextView media_name;  
	        	TextView duration;  
	        	TextView artist;

	        	RadioButton media_selected;
	        	ListView listview;
	        	LinearLayout main;
	        	RelativeLayout music_item;
	        }  
	}	
	
	@Override
	  public void onBackPressed() {
	    
	    // The preview is released, then the back press finishes with no result set, so the caller
	    // sees RESULT_CANCELED just as with the cancel button.
	    if (mPlayer != null) {
		    mPlayer.release();
	    	mPlayer = null;
	    }
		    
	    super.onBackPressed();
	    this.finish();
	    
	    
	  }
	
	
	protected void onStop() {
 	    if (mPlayer != null) {
	    		    mPlayer.release();
 	    	    	mPlayer = null;
			}
 	    super.onStop();
 	}
	
	@Override
 	protected void onPause()
 	{
 	    // Releasing on pause stops the preview whenever the screen leaves the foreground; onStop
 	    // then normally finds mPlayer already null.
 	    if (mPlayer != null) {
	    		    mPlayer.release();
 	    	    	mPlayer = null;
			}
 	    
 		super.onPause();
 	}
	
	@Override
    public void onDestroy(){        
		
		//Unregister TelephonyManager
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The list's cursor lives as long as the screen.
        if (audioCursor != null) {
        	audioCursor.close();
        }
        super.onDestroy();
    }
		
		 /* Other Stop Method */
        private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
              /* Handle CallState if necessary
               * Release the player at Incoming and OffHook call States
               */
              @Override
              public void onCallStateChanged(int state, String ignored) {
                  // Releases the preview when the call state moves to ringing or off-hook, unless
                  // that is the state the screen opened in. For example, if the screen opened
                  // while idle, an incoming call (ringing) releases the player.
                  if (state != TelephonyManager.CALL_STATE_IDLE
                      && state != mInitialCallState){
      	 	     if (mPlayer != null) {
      			    mPlayer.release();
    	    	    mPlayer = null;
         	 	}
                  }                   
              }
        };
        

			
	}
