/*
 * Shows a text-entry dialog whose title comes from the launching intent and hands the typed text
 * back to the caller. Both buttons end the screen with RESULT_OK. The boolean extra "save" tells
 * the caller which button was pressed: true from the done button, with the text in "value", or
 * false from cancel, with an empty "value". Callers therefore read "save" rather than the result
 * code.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class EditTextDialog extends Activity
{
	private EditText et;
	private Spinner spinner_type;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text_dialog);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
       
        // If the extras bundle or the title is missing, getString or length throws, the catch
        // swallows it, and the layout's default title stays; an empty title also keeps the
        // default.
        try
        {	
        	Bundle b = getIntent().getExtras();		
	    	String title = b.getString("title");
	        if(title.length() > 0)
	        	setTitle(title); 	            	        	  
        }
        catch(Exception ex)
        {
        }
        
   	    try
	    {
	    	et = (EditText) findViewById(R.id.fileName);
	    }
	    catch(Exception ex)
	    {
	    	android.util.Log.e("EDITTextDialog", "EditTextException " + ex.getMessage());
	    }
	    
   	    Button okBtn = (Button) findViewById(R.id.btnDone);
   	    okBtn.setOnClickListener(new View.OnClickListener() {
		  
	   	    public void onClick(View v) {
	   	    	executeDone();
	   	    }
	   	    
	   	  });  
   	    
   	    Button cancelBtn = (Button) findViewById(R.id.cancel);
   	    cancelBtn.setOnClickListener(new View.OnClickListener() {
		  
   	    	public void onClick(View v) {	    
   	    		Intent intent = new Intent();
   	    		intent.putExtra("save", false);
   	    		intent.putExtra("value", "");
	    	    setResult(RESULT_OK,intent);
	    	    finish();  
   	    	}
   	  });     
	           
    }

    /**
     * Back finishes without setResult, so the caller gets RESULT_CANCELED and no "save" or "value"
     * extras.
     */
    @Override
    public void onBackPressed() {       
                super.onBackPressed();      
        
    }
    
    private void executeDone()
    {
    	Intent intent = new Intent();
	    intent.putExtra("save", true);
	    intent.putExtra("value", et.getText().toString());
	    setResult(RESULT_OK,intent);
	    finish();  
    }
    
}
