package com.fennobex.svegliaparlante.meteo;

import android.content.Context;
import android.util.Log;

import com.fennobex.svegliaparlante.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WeatherReading {

	/**
	 * Set on every searchWeather call and read by getWindConditions, so that method only works
	 * after a search has stored a context. It keeps the application's context, not a screen.
	 */
	static Context cont;
	
	/**
	 * Returns the text to speak, or a localized error string; all exceptions are caught here.
	 * degree 0 selects Celsius, any other value Fahrenheit, and saycity adds the city name.
	 */
	public static String searchWeather(String  cityParamString, Context context, boolean saycity, int degree) {
		// city param in the form city,country, e.g. Milan,Italy
		String myString;
		
		try { 
			cont = context.getApplicationContext();
			// The server's address is the setting weather.server, a Java system property.
			String queryString = System.getProperty("weather.server", "http://www.google.com") + "/ig/api?weather=" + URLEncoder.encode(cityParamString, "UTF-8");
			
			// check the language
			// http://www.google.com/ig/api?weather=New+York&hl=it
			String curLng = Locale.getDefault().getLanguage();
			String language;
			// Uses the first two letters of the locale language, e.g. "it" gives "&hl=it"; an
			// empty language falls back to "en".
			if(curLng.length() < 1) {
				language = "en";
			} else {
				language = curLng.substring(0, 2);
			}
			
			queryString += "&hl=" + language;
			
			// create a url object
			URL url = new URL(queryString);

			// get a SAX parser factory
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// get a new SAX parser
			SAXParser sp;

			sp = spf.newSAXParser();

			// get the XML reader of the SAX parser
			XMLReader xr;


			xr = sp.getXMLReader();

			// do not resolve external entities from the downloaded document
			try {
				// Stops the downloaded XML from pulling in outside resources; parsers without
				// these features are used unchanged.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// feature not supported by this parser
			}

			// create a new weather handler
			GoogleWeatherHandler gwh = new GoogleWeatherHandler();

			// get our data via the url class
			InputStream in = url.openStream();
			InputSource is = new InputSource(in);

			// set encoding
			is.setEncoding("iso-8859-1");

			// set content handler
			xr.setContentHandler(gwh);

			// set our data to the content handler; the stream closes even when parsing fails
			try {
				xr.parse(is);
			} finally {
				in.close();
			}

			// get the parsed weather set from the handler
			WeatherSet ws = gwh.getWeatherSet();
			
			// An unknown city returns the not-found text at once, skipping the wind and
			// temperature formatting.
			if(ws.getCityError()) {
				return context.getString(R.string.city_not_found);
			} else {
				WeatherCurrentCondition wcc = ws.getWeatherCurrentCondition();
				String temptxt;
				String temptxt_notcTemp;
				
				String wind = getWindConditions(wcc, language);
				
				if(degree == 0) {
					temptxt = (wcc.getTempCelcius()) + " " + context.getString(R.string.degreeCelsius);
					temptxt_notcTemp = (wcc.getTempCelcius()) + " " + context.getString(R.string.degree);
				} else {
					temptxt = (wcc.getTempFahrenheit()) + " " + context.getString(R.string.degreeFahrenheit);
					temptxt_notcTemp = (wcc.getTempFahrenheit()) + " " + context.getString(R.string.degree);
				}
				
				if(saycity)
					myString = context.getString(R.string.weathertxt) + " " + "" + " " + ws.getCity() + ": " + wcc.getCondition() + ", " + temptxt + ". " + wind + ".";
				else
					myString = wcc.getCondition() + ". " + temptxt_notcTemp + " " + ". " + wind + ".";
				
				Log.v("WeatherReading", myString);
				
				// Only logged; it never becomes part of the returned text.
				String wind2 = "Vento " + wind;
				
				Log.v("WeatherReading", wind2);
			}
			
		}
		catch (IOException e) {
			Log.v("WeatherReading", "openStream error or An IO exception from the parser");
			myString = context.getString(R.string.error);
		}
		
		catch (ParserConfigurationException e) {
			Log.v("WeatherReading", "the parser cannot be created");
			myString = context.getString(R.string.error);
		}
		
		catch (SAXException e) {
			// SAX errors.
			Log.v("WeatherReading", "SAX errors.");
			myString = context.getString(R.string.error);
		}
		
		catch(Exception e) {
			myString = context.getString(R.string.error);
			Log.v("WeatherReading", "myString");
		}
			
		return myString;
	}
	
	/**
	 * Turns the wind condition text of the current weather into a wind strength description.
	 */
	private static String getWindConditions(WeatherCurrentCondition wcc, String language) {
		String windCond = "";
		String wc = wcc.getWindCondition();
		
		int lenght = wc.length();
		// Get k/h or m/s
		//Examples: 
		// wc in italian: Vento: Variabile a 2 km/h
		// wc in english:Wind: N at 8 km/h
		
		char c = wc.charAt(lenght-2);
		char c2 = wc.charAt(lenght-4);
		 
		// k -> km/h
		//	  -> 0-5		No wind
		//    -> 6-19		Weak wind
		//	  -> 20-38		Moderate Wind 
		//	  -> 39-61		Strong Wind
		//	  -> 62-88		Very strong wind
		//	  -> >=89		Very very strong wind
		// other units
		//	  -> 0-6		No wind
		//    -> 7-11		Weak wind
		//	  -> 12-23		Moderate Wind 
		//	  -> 24-38		Strong Wind
		//	  -> 39-54		Very strong wind
		//	  -> >=55		Very very strong wind
		
		Log.v("WeatherReading", "char: " + c + " " + c2);
		
		// Takes the first run of digits that has non-digits on both sides; "N at 8 km/h" yields 8.
		Pattern p = Pattern.compile("[^0-9]+([0-9]+)[^0-9]+");
		// search for the number
		Matcher m = p.matcher(wc);
		
		if (m.find()) {
		    String someNumberStr = m.group(1);
		    int wSpeed = Integer.parseInt(someNumberStr);
		    
		    Log.v("WeatherReading", "INT VALUE WIND: " + wSpeed + "; " + wc);
		    
		    if(c2=='k') {
		    	// Lower bounds are inclusive, e.g. 6 km/h is weak wind and 5 is none.
		    	if(wSpeed < 6) {
		    		windCond = cont.getString(R.string.no_wind);
		    	} else if(wSpeed>=6 && wSpeed<20) {
		    		windCond = cont.getString(R.string.weak_wind);
		    	} else if(wSpeed>=20 && wSpeed<39) {
		    		windCond = cont.getString(R.string.moderate_wind);
		    	} else if(wSpeed>=39 && wSpeed<62) {
		    		windCond = cont.getString(R.string.strong_wind);
		    	} else if(wSpeed>=62 && wSpeed<89) {
		    		windCond = cont.getString(R.string.very_strong_wind);
		    	} else if(wSpeed>=89) {
		    		windCond = cont.getString(R.string.very_very_strong_wind);
		    	}	
		    	
		    } else {
		    	// Any unit other than km/h, e.g. "10 m/s" gives 10, which is weak wind.
		    	if(wSpeed < 7) {
		    		windCond = cont.getString(R.string.no_wind);
		    	} else if(wSpeed>=7 && wSpeed<12) {
		    		windCond = cont.getString(R.string.weak_wind);
		    	} else if(wSpeed>=12 && wSpeed<24) {
		    		windCond = cont.getString(R.string.moderate_wind);
		    	} else if(wSpeed>=24 && wSpeed<39) {
		    		windCond = cont.getString(R.string.strong_wind);
		    	} else if(wSpeed>=39 && wSpeed<55) {
		    		windCond = cont.getString(R.string.very_strong_wind);
		    	} else if(wSpeed>=55) {
		    		windCond = cont.getString(R.string.very_very_strong_wind);
		    	}
		    }
		    
		} 
		
		return windCond;

	}
	
	
}
