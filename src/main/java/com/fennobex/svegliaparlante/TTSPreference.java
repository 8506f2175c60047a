/*
 * Lets the user edit the spoken-alarm settings received as Intent extras: the phrase, when the
 * time is spoken, how often the phrase repeats, fade-in, and an optional weather report for a city
 * in Celsius or Fahrenheit. onCreate copies each incoming value into an "_original" field and a
 * working field, sets the widgets from the originals, and attaches listeners that update only the
 * working fields. A weather request runs once at start when weather is enabled, and again on each
 * press of the weather OK button; the result is colored blue on success and red on error or no
 * connection. Save sends the working values back under the same extra keys, while revert closes
 * without a result.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennobex.svegliaparlante.meteo.WeatherReading;

public class TTSPreference extends Activity {
	private TextView cityLabel,mWeatherString;
	private EditText phrasetxt,city;
	/**
	 * The "_original" fields are read only in onCreate to set up the widgets. The phrase and city
	 * sent back on save are read straight from their EditTexts, not from these fields.
	 */
	private String phrasetxt_original,cityTxt,city_original;
    private Button mSaveBtn,mRevertBtn,mPhraseOkBtn,mWeatherOkBtn;
    private  RadioGroup rgroup_saytime,rgroup_degree;
	private Spinner spinner_loop;
    private CheckBox mFrase_loop,mTts_frase_fadein,mWeather;
	private RadioButton mTime_before,mTime_after,mTime_after_before,mNo_time,degreeC_rbtn,degreeF_rbtn;
	/**
	 * Working copies changed by the listeners and sent back on save. sayTime uses codes 0, 1, 2
	 * and 4, repeatTts uses codes 0, 1, 2, 3 and 5, and degree uses 0 for Celsius and 1 for
	 * Fahrenheit.
	 */
	private int sayTime_original,sayTime,repeattts_original,repeatTts,degree_original,degree;
	private boolean fadeintts_original,fadeinTts,weather_original,weather;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttspreference);
        Bundle b =this.getIntent().getExtras();
        
        // Every one of these extras must be present with the matching type, because unboxing a
        // missing Integer or Boolean throws a NullPointerException.
        phrasetxt_original =(String) b.get("phrasetxt");
        sayTime_original=(Integer) b.get("saytime");
        fadeintts_original=(Boolean) b.get("fadeintts");
        repeattts_original=(Integer) b.get("repeattts");
        weather_original=(Boolean)b.get("weather");
        city_original=(String) b.get("city");
        degree_original=(Integer) b.get("degree");
                
        // Starting each working value equal to its original means that saving with no edits
        // returns exactly what was received.
        sayTime=sayTime_original;
        fadeinTts=fadeintts_original;
        repeatTts=repeattts_original;
		weather =weather_original;	
		cityTxt=city_original;	
		degree =degree_original;	
       
        phrasetxt = (EditText) findViewById(R.id.idtext);
        phrasetxt.setText(phrasetxt_original);
        mPhraseOkBtn=(Button) findViewById(R.id.pOkbtn);
        mPhraseOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// The phrase field and the city field share one window, so the city field's token
				// is enough to close the soft keyboard here.
				imm.hideSoftInputFromWindow(city.getWindowToken(), 0);
			}
			
		});
       
        
        cityLabel =(TextView) findViewById(R.id.city_label); 
        city = (EditText) findViewById(R.id.idcity);
        city.setText(city_original);
               
        degreeC_rbtn=(RadioButton) findViewById(R.id.degree_celsius_rbtn);
        degreeF_rbtn=(RadioButton) findViewById(R.id.degree_fahren_rbtn);
        // Only 0 selects Celsius; any other code shows Fahrenheit. Both buttons are set before the
        // listener is attached, so degree keeps its original value.
        if(degree_original==0)degreeC_rbtn.setChecked(true);
        else degreeF_rbtn.setChecked(true);
        
        rgroup_degree=(RadioGroup) findViewById(R.id.degreeradiobt_group);
        rgroup_degree.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			 
            // Changing the unit updates degree only. The weather text shown stays as it was until
            // the next weather request, which passes the new unit.
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
                if(checkedId==R.id.degree_celsius_rbtn){
                    degree=0;//Celsius
                }
                else if(checkedId==R.id.degree_fahren_rbtn){
                    degree=1;//Fahrenheit
                }
            }
           
        });
        
        
        
        mWeatherString=(TextView) findViewById(R.id.weatherString);
        mWeatherOkBtn=(Button) findViewById(R.id.wOkbtn);
        mWeatherOkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*
				 * ho cambiato città o premuto il pulsante senza 
				 * averla cambiata. Hide keybord e aggiorno il campo
				 * del meteo.
				 */
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(city.getWindowToken(), 0);
				//aggiorno il valore del meteo
				if(CheckIntConn()){//se c'è la connessione
					
					 String c= city.getText().toString();
					 String weatherstring=null;
					 // Only an empty string or a single space counts as blank, so a city made of
					 // two spaces is still searched.
					 if(c!=null && !c.equals("") && !c.equals(" ")){
					 // The current degree is passed along, so the text comes back in whichever
					 // unit is selected at the moment of the press.
					 weatherstring=WeatherReading.searchWeather(c, v.getContext(), true, degree);
					 // The color is blue unless the text equals the "city not found" or "error"
					 // string, in which case it is red. A null result skips this step and leaves
					 // the previous color.
					 if(weatherstring!=null){
						 //setto il colore a seconda del risultato
						if(!weatherstring.equals(getString(R.string.city_not_found)) && 
						   !weatherstring.equals(getString(R.string.error)))
						  mWeatherString.setBackgroundColor(getResources().getColor(R.color.myblue));
						else
						  mWeatherString.setBackgroundColor(getResources().getColor(R.color.myred));
	
					 }
					 
					 // This runs even when weatherstring is null, so a failed lookup clears the
					 // text instead of keeping an older report.
					 mWeatherString.setText(weatherstring);
					
				}else{//il campo città è vuoto
					mWeatherString.setText(getString(R.string.w_string_label));
					mWeatherString.setBackgroundColor(getResources().getColor(R.color.myblue));
				}
				}else{
					//non c'è la connessione
					mWeatherString.setBackgroundColor(getResources().getColor(R.color.myred));
					mWeatherString.setText(getString(R.string.noInternetConnection));
				}
				
			}
		});
        
        // This mirrors the enabled branch of the weather checkbox listener and also fetches once,
        // so a screen opened with weather on already shows a current report. When weather is off,
        // the widgets keep whatever state the layout gives them.
        if(weather){
        	//setto gli elementi abilitati al salvataggio dei parametri del meteo
        	//e inizializzo il valore
	        city.setEnabled(true);
	        cityLabel.setEnabled(true);
	        mWeatherString.setEnabled(true);
	        mWeatherOkBtn.setEnabled(true);
	        degreeC_rbtn.setEnabled(true);
	        degreeF_rbtn.setEnabled(true);
	        
	        mWeatherString.setBackgroundColor(getResources().getColor(R.color.myblue));
	        mWeatherOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue));
	        //aggiorno il valore del meteo
			if(CheckIntConn()){//se c'è la connessione
				 String c= city.getText().toString();
				 String weatherstring=null;
				 if(c!=null && !c.equals("") && !c.equals(" ")){
				 // No click View exists here, so the button supplies the Context that the lookup
				 // needs.
				 weatherstring=WeatherReading.searchWeather(c, mWeatherOkBtn.getContext(), true, degree);
				 if(weatherstring!=null){
					 //setto il colore a seconda del risultato
					if(!weatherstring.equals(getString(R.string.city_not_found)) && 
					   !weatherstring.equals(getString(R.string.error)))
					  mWeatherString.setBackgroundColor(getResources().getColor(R.color.myblue));
					else
					  mWeatherString.setBackgroundColor(getResources().getColor(R.color.myred));

				 }			 
				 mWeatherString.setText(weatherstring);
				
			}else{//il campo città è vuoto
				mWeatherString.setText(getString(R.string.w_string_label));
				mWeatherString.setBackgroundColor(getResources().getColor(R.color.myblue));
			}
			}else{
				//non c'è la connessione
				mWeatherString.setBackgroundColor(getResources().getColor(R.color.myred));
				mWeatherString.setText(getString(R.string.noInternetConnection));
			}
        }
        
        mWeather=(CheckBox) findViewById(R.id.weather);
        // setChecked does not fire the OnClickListener attached below, so the initial state does
        // not run the enable or disable code again.
        mWeather.setChecked(weather_original);
        mWeather.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turning weather on only enables the widgets and does not fetch anything. The
				// report refreshes when the OK button is pressed.
				weather=((CheckBox)v).isChecked();
				if(weather){
					cityLabel.setEnabled(true);
			        city.setEnabled(true);
			        mWeatherString.setEnabled(true);
			        mWeatherOkBtn.setEnabled(true);
			        degreeC_rbtn.setEnabled(true);
			        degreeF_rbtn.setEnabled(true);
			        mWeatherString.setBackgroundColor(getResources().getColor(R.color.myblue));
			        mWeatherOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue));
			        
				}else{
					cityLabel.setEnabled(false);
					city.setEnabled(false);
					mWeatherString.setEnabled(false);
					mWeatherOkBtn.setEnabled(false);
					degreeC_rbtn.setEnabled(false);
			        degreeF_rbtn.setEnabled(false);
					mWeatherString.setBackgroundColor(Color.GRAY);
					mWeatherOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_grey));
				}
			}
		});
        
       
        mTts_frase_fadein=(CheckBox) findViewById(R.id.tts_frase_fadein);
        mTts_frase_fadein.setChecked(fadeintts_original);
        mTts_frase_fadein.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 fadeinTts=((CheckBox)v).isChecked();
			}
		});
        
        
        mNo_time=(RadioButton) findViewById(R.id.no_time);
        mTime_before=(RadioButton)findViewById(R.id.time_before_the_phrase);
        mTime_after=(RadioButton)findViewById(R.id.time_after_phrase);
        mTime_after_before=(RadioButton)findViewById(R.id.time_after_and_before_phrase);
        // set the sayTime radio buttons
        if(sayTime_original==0){
        	mTime_after.setChecked(true);
        }else if(sayTime_original==1){
        	mNo_time.setChecked(true);
        }else if(sayTime_original==4){
        	mTime_before.setChecked(true);
        }else if(sayTime_original==2){
        	mTime_after_before.setChecked(true);
        }
       
         
        rgroup_saytime=(RadioGroup) findViewById(R.id.timeradiobt_group);
        rgroup_saytime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			 
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
            	Log.v("chechkId "+checkedId);
                // This is the reverse of the mapping used to set up the buttons; an unknown
                // checkedId leaves sayTime unchanged.
                if(checkedId==R.id.time_after_phrase)
                sayTime=0;
                else if(checkedId==R.id.no_time)
                sayTime=1;
                else if(checkedId==R.id.time_after_and_before_phrase)
                sayTime=2;
                else if(checkedId==R.id.time_before_the_phrase)
                sayTime=4;
                      
            }
           
        });
         
        
       
        //costruisco lo spinner
        spinner_loop = (Spinner) findViewById(R.id.spinner_loop);
        // The spinner entries come from a resource array, and their positions are tied to the
        // repeat codes below, so reordering that array changes what gets saved.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.spinner_loop_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_loop.setAdapter(adapter);
        
        
        // repeat codes map to spinner positions as 0 to 4 (infinite), 1 to 0, 2 to 1, 3 to 2 and 5
        // to 3. Fade-in stays available only for infinite repeat. A code such as 4 selects nothing
        // here.
        if(repeattts_original==0){
        	//infinito
        	spinner_loop.setSelection(4);
        	mTts_frase_fadein.setEnabled(true);
        }else if(repeattts_original==1){
        	//non repeat
        	spinner_loop.setSelection(0);
        	mTts_frase_fadein.setChecked(false);
        	mTts_frase_fadein.setEnabled(false);
        }else if(repeattts_original==2){
        	//repeat 1
        	spinner_loop.setSelection(1);
        	mTts_frase_fadein.setChecked(false);
        	mTts_frase_fadein.setEnabled(false);
        }else if(repeattts_original==3){
        	//repeat 2
        	spinner_loop.setSelection(2);
        	mTts_frase_fadein.setEnabled(false);
        	mTts_frase_fadein.setChecked(false);
        }else if(repeattts_original==5){
        	//repeat 4
        	spinner_loop.setSelection(3);
        	mTts_frase_fadein.setEnabled(false);
        	mTts_frase_fadein.setChecked(false);
        }
         
        
        spinner_loop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	 
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Position 4 stores code 0 and enables fade-in without changing fadeinTts, so an
				// earlier choice survives.
				if(pos==4){
					mTts_frase_fadein.setEnabled(true);
					repeatTts=0;
				}else if(pos==0){
					// setChecked does not trigger the checkbox's click listener, so fadeinTts has
					// to be cleared by hand to match the unchecked box.
					mTts_frase_fadein.setEnabled(false);
					mTts_frase_fadein.setChecked(false);
					fadeinTts=false;
					repeatTts=1;}
					else
						if(pos==1){
							mTts_frase_fadein.setEnabled(false);
							mTts_frase_fadein.setChecked(false);
							repeatTts=2;
							fadeinTts=false;	
							
						}else
							if(pos==2){
								mTts_frase_fadein.setEnabled(false);
								mTts_frase_fadein.setChecked(false);
								repeatTts=3;
								fadeinTts=false;
								
							}else 
								if(pos==3){
									mTts_frase_fadein.setEnabled(false);
									mTts_frase_fadein.setChecked(false);
									repeatTts=5;
									fadeinTts=false;
								}
					
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no item selected, fade-in is blocked, but repeatTts keeps its last value.
				mTts_frase_fadein.setEnabled(false);
			}
			
			 
        });

       
        // set the save button
        mSaveBtn = (Button) findViewById(R.id.save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
            	Intent intent= new Intent();
            	// When the text is null, a single space is stored instead, so the caller always
            	// receives a non-null phrase.
            	if(phrasetxt.getText()!=null)
            		intent.putExtra("phrasetxt",phrasetxt.getText().toString());
            	else
            		intent.putExtra("phrasetxt"," ");
            	intent.putExtra("saytime",sayTime); 
            	intent.putExtra("fadeintts", fadeinTts);
            	intent.putExtra("repeattts", repeatTts);
            	intent.putExtra("weather",weather);
            	// The city is saved even when weather is off, so it is still there when weather is
            	// turned back on.
            	intent.putExtra("city", city.getText().toString());
            	intent.putExtra("degree",degree);
                // The caller receives RESULT_OK together with every working value under the same
                // keys it sent.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // set the revert button (to return without saving and ignoring the changes)
        mRevertBtn = (Button) findViewById(R.id.revert);
        mRevertBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No setResult is called, so the caller gets Activity's default RESULT_CANCELED
                // and keeps its own values.
                finish();
            }
        });
        
        
    }
    
    
    
    /**
     * Returns true whenever the system reports any active network, even before a request has been
     * tried. A null active network gives false.
     */
    private boolean CheckIntConn() {//true se c'è connessione
    	 boolean result;
    	 ConnectivityManager connectivityManager = 
    			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	if (activeNetworkInfo != null) { 
           result= true;
       } else {
            result= false;
    	}  
		return result;
		
	}

    
}
