/*
 * Lets the user pick a single optional date or clear it, then returns year, month and day of month
 * to the caller. -1 in all three fields stands for "no date". The date dialog, the clear button
 * and the incoming extras all write these fields, and updateDate renders them as text. Save
 * returns them; revert returns nothing.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class TimeDatePreference extends Activity{
	 static final int DATE_DIALOG_ID = 1;
	 
	 private TextView dateTxt;
	 private Button mSaveBtn,mRevertBtn,mDateBtn,mNoDateBtn;
	 /**
	  * Month is zero-based as in Calendar and DatePicker, so 0 is January. A value of -1 in any of
	  * the three fields means no date is set.
	  */
	 int mYear, mMonth, mDayofmonth;
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle b =this.getIntent().getExtras();
    
        if(b !=null){   
        	// When extras exist, all three keys must be present as Integers, because unboxing a
        	// missing one throws.
        	mYear =(Integer) b.get("year");
	        mMonth = (Integer) b.get("month");
	        mDayofmonth = (Integer) b.get("dayofmonth");
		}
        else{
        	mYear=-1;
            mMonth=-1;
            mDayofmonth=-1;
        }
      
        setContentView(R.layout.timedate_pref);
        dateTxt = (TextView) findViewById(R.id.datetxt);
        mDateBtn = (Button) findViewById(R.id.btnsetdate);
    	mDateBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			showDialog(DATE_DIALOG_ID);
    		}});
    	
    	mNoDateBtn = (Button) findViewById(R.id.btnnodate);
    	mNoDateBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			dateTxt.setText(getString(R.string.nodate));
    			// Clearing sets all three fields to -1 so that updateDate and the dialog both
    			// treat the date as unset.
    			mYear = -1;
    	        mMonth = -1;
    	        mDayofmonth = -1;
    		}});
    	
        // set the save button
        mSaveBtn = (Button) findViewById(R.id.save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent intent= new Intent();
            	// A cleared date is sent back as three -1 values, not as missing extras.
            	intent.putExtra("year",mYear);
            	intent.putExtra("month",mMonth);
            	intent.putExtra("dayofmonth",mDayofmonth);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // set the revert button (to return without saving and ignoring the changes)
        mRevertBtn = (Button) findViewById(R.id.revert);
        mRevertBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // update the UI
        updateDate();
       
	 }
	 /**
	  * As a field initializer, this is already set when the dialog is first built.
	  */
	 private  DatePickerDialog.OnDateSetListener mDateSetListener =
	            new DatePickerDialog.OnDateSetListener() {

	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDayofmonth = dayOfMonth;
	            updateDate();
	        }
	    };
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	DatePickerDialog dialog;
	        switch (id) {
	        case DATE_DIALOG_ID:
	        	// A stored date opens the picker on that day; otherwise it opens on today.
	        	// showDialog builds a dialog only on the first request for an id and reuses it
	        	// afterwards, so later opens keep the picker's last state.
	        	if(mYear!=-1 && mDayofmonth!=-1 && mMonth!=-1)
	        		dialog=new DatePickerDialog(this,mDateSetListener,mYear,mMonth,mDayofmonth);
	        	else{
		        Calendar c = Calendar.getInstance();
		        int y = c.get(Calendar.YEAR);
		        int m = c.get(Calendar.MONTH);
		        int d = c.get(Calendar.DAY_OF_MONTH);
		            // create a new DatePickerDialog with values you want to show
		        dialog =  new DatePickerDialog(this,mDateSetListener,y,m,d);
	        }
	        break;
	        default:
	            dialog = null;
	            break;
	        }
	        return dialog;
	    }
	 private void updateDate() {
		 // A single -1 field is enough to show the "no date" text.
		 if(mYear==-1 || mDayofmonth==-1 || mMonth==-1){
			 
			 dateTxt.setText(getString(R.string.nodate));
		 }
		 else{ 
			 Calendar c = Calendar.getInstance();
		     c.set(Calendar.YEAR, mYear);
		     c.set(Calendar.MONTH, mMonth);
		     c.set(Calendar.DAY_OF_MONTH, mDayofmonth);
		     // Formats the date in the device's short date format for its current locale, using
		     // the month value as Calendar expects it.
		     DateFormat format =android.text.format.DateFormat.getDateFormat(this.getBaseContext());
		     String stringdate=format.format(c.getTime());
		     dateTxt.setText(stringdate);
		 }
	   }
	  
}
