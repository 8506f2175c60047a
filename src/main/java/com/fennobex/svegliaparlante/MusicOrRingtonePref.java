/*
 * Lets the user pick an alarm sound, either a system ringtone or a music file, and returns the
 * choice to the caller. The type field selects which is active: 0 means the ringtone in uri, 1
 * means the music path in filename. The ringtone button opens the system ringtone picker and the
 * music button opens MusicFileDisplayActivity. onActivityResult updates type, the matching value
 * and both labels from their replies, and OK returns all three values together.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MusicOrRingtonePref extends Activity {
	
	  String filename = "";
	  /**
	   * 0 selects the ringtone in uri and 1 the music path in filename; any other value leaves
	   * both labels with their layout text.
	   */
	  int type = 0;
	  Uri uri;
	  
	  
	  TextView filenametxt;
	  TextView typetxt;
	  
	  private static final int REQUEST_RINGTONE_PICK = 1;
	  private static final int REQUEST_MUSIC_PICK = 2;
	  
	  @Override
	    protected void onCreate(Bundle icicle) {
	  		super.onCreate(icicle);
	  		
	  		setContentView(R.layout.ringtone_layout);
	  		
	  		
	        AdView ad = (AdView) findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();      
	        ad.loadAd(adRequest);
	              
	        
          Bundle b = getIntent().getExtras();
	    	
	      // Without extras the screen starts as type 0 with no uri, so the silent summary is shown
	      // below.
	      if(b != null)
	      {
	    	  type = b.getInt("type");
	    	  filename = b.getString("filename");
	    	  uri = (Uri)b.get("uri");
	      }
	      
	      
	   
	     
	     
	     
	    Button ringBtn = (Button) findViewById(R.id.btnringtone);
   	    ringBtn.setOnClickListener(new View.OnClickListener() {  		  
	   	    public void onClick(View v) {
	   	    	
	   	    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	   	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
	   	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select a Ringtone"); // the string is hard coded, should be externalized
	   	    	
	   	    	// Passing the current uri makes the picker preselect it; when none is set, an
	   	    	// explicit null extra is sent.
	   	    	if (uri != null) 
	   	    	{  
	   	    	    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);   
	   	    	} 
	   	    	else
	   	    	{
	   	    	     intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
	   	    	}
	   	    	
	   	    	startActivityForResult(intent, REQUEST_RINGTONE_PICK);
	   	    	
	   	    }  		  
	   	  });       
	     
	     
   	    Button musicBtn = (Button) findViewById(R.id.btnmusic);
   	    musicBtn.setOnClickListener(new View.OnClickListener() {  		  
	   	    public void onClick(View v) {
	   	    	// The current path is passed so the list screen's label starts on it, and that
	   	    	// screen's OK button replies under the same "filename" key.
	   	    	Intent intent = new Intent(MusicOrRingtonePref.this, MusicFileDisplayActivity.class);
		   			intent.putExtra("filename", filename);
	   	    	startActivityForResult(intent, REQUEST_MUSIC_PICK);
	   	    	
	   	    }  		  
	   	  });  
   	 	    
	
	    
	 
   	 	    Typeface font = Typeface.createFromAsset(getAssets(),"fonts/ALMAGRO.ttf");
   	 	    
   	 	    typetxt = (TextView) findViewById(R.id.typetxt);
   	 	
   	 	    typetxt.setTypeface(font);
   	 	        
   	 	    filenametxt = (TextView) findViewById(R.id.filenametxt);   	    	
   	 	    filenametxt.setTypeface(font);
   	 	    
   	 	if(type == 0)
  	 	{
   	 		typetxt.setText(getString(R.string.ringtone));
   	 		
  	 		// A null uri stands for a silent alarm; if the ringtone cannot be loaded, the label
  	 		// keeps its layout text.
  	 		if (uri != null) 
	   	    { 
  	 			Ringtone r = RingtoneManager.getRingtone(getBaseContext(), uri);
    	 
  	 			if(r != null)	 				  
  	 				filenametxt.setText(r.getTitle(getBaseContext()));
	   	    } 
  	 		else
  	 		{
  	 			filenametxt.setText(getString(R.string.silent_alarm_summary));
  	 		}
		}
   	 	else if(type == 1)
   	 	{
   	 		typetxt.setText(getString(R.string.musicfile));
	   		  
	   		String[] arr = filename.split("/");
	   		int len = arr.length;
	   		filenametxt.setText(arr[len-1]);
   	 	}
   	 	    
   	 	    
   	 	  Button okBtn = (Button) findViewById(R.id.okbtn);
     	   okBtn.setOnClickListener(new View.OnClickListener() {
			  
		    	public void onClick(View v) {	 
		    	    // Both uri and filename are sent whatever the type, so the caller reads type
		    	    // to know which of the two applies.
		    	    Intent intent = new Intent();
		    		
		    	    intent.putExtra("filename", filename);
		    	    intent.putExtra("type", type);
		    	    intent.putExtra("uri", uri);
		    	    setResult(RESULT_OK,intent);   
		    	    
		    	    finish();
		    	}
		  });     
   	 	    
     	  Button cancelBtn = (Button) findViewById(R.id.cancelbtn);
	        cancelBtn.setOnClickListener(new View.OnClickListener() {
			  
		    	// Finishes without setResult, so the caller receives RESULT_CANCELED.
		    	public void onClick(View v) {	  		
		    	    finish();
		    	}
		  });     
	        
	  }
	  
	  
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	       
	    	if (requestCode == REQUEST_RINGTONE_PICK) {	            
	    	   // Only an accepted pick changes state; a null picked uri means the user chose
	    	   // silent, which still switches type to 0 and shows the silent summary.
	    	   if (resultCode == Activity.RESULT_OK && data != null) {	                    
	    		   // This local uri shadows the field until it is copied into this.uri below.
	    		   Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	
	    		   typetxt.setText(getString(R.string.ringtone));
	    		   
	    		   type = 0;
	    		   this.uri = uri;
	    		   	    	    
	    	    	   if (uri != null) 
	   	    	    	{  
	    	    	    	Ringtone r = RingtoneManager.getRingtone(getBaseContext(), uri);
	    	    	    	 
	    	    	    	if(r != null)	 				  
	    	    	    		filenametxt.setText(r.getTitle(getBaseContext()));
	   	    	    	} 
	   	    	    	else
	   	    	    	{	
	    	    	    		filenametxt.setText(getString(R.string.silent_alarm_summary));
	   	    	    	}
	    		   	    
	    	   } 
	    } else if (requestCode == REQUEST_MUSIC_PICK) {	            
	    	   // The result code is not checked: the list screen's cancel and back paths set no
	    	   // result, so data is null and nothing changes, while its OK button always returns
	    	   // "filename".
	    	   if (data != null) {	            		   
	    		   Bundle b = data.getExtras();
	    		   if(b != null)
	    	    	{	
	    	            String filename_original = b.getString("filename");	    	           
	    	            	                    	                    
	    	            typetxt.setText(getString(R.string.musicfile));
	        	  		   
	        	  		String[] arr = filename_original.split("/");
	        	  		int len = arr.length;
	        	  		filenametxt.setText(arr[len-1]);
	        	  		
	        	  		// Switching to music keeps the previous ringtone uri, which OK still
	        	  		// returns alongside type 1.
	        	  		type = 1; 
	                    filename = filename_original;
                        
	    	        }
	    	   } 
    } else {
            super.onActivityResult(requestCode, resultCode, data);
    }
 }
	  
	  
}
