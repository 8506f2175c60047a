package com.fennobex.svegliaparlante.meteo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a weather reply into a WeatherSet: the city of forecast_information, the condition,
 * temperatures and wind of current_conditions, and problem_cause for a city the server does not
 * know. Each value is the element's "data" attribute.
 */
public class GoogleWeatherHandler extends DefaultHandler {

	private WeatherSet myWeatherSet = new WeatherSet();
	private boolean in_current_conditions = false;

	public WeatherSet getWeatherSet() {
		return myWeatherSet;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		String name = localName.length() > 0 ? localName : qName;
		String data = atts.getValue("data");
		WeatherCurrentCondition wcc = myWeatherSet.getWeatherCurrentCondition();
		if (name.equals("current_conditions")) {
			in_current_conditions = true;
		} else if (name.equals("problem_cause")) {
			myWeatherSet.setCityError(true);
		} else if (name.equals("city")) {
			myWeatherSet.setCity(data);
		} else if (in_current_conditions) {
			if (name.equals("condition")) {
				wcc.setCondition(data);
			} else if (name.equals("temp_f")) {
				wcc.setTempFahrenheit(Integer.parseInt(data));
			} else if (name.equals("temp_c")) {
				wcc.setTempCelcius(Integer.parseInt(data));
			} else if (name.equals("wind_condition")) {
				wcc.setWindCondition(data);
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ((localName.length() > 0 ? localName : qName).equals("current_conditions")) {
			in_current_conditions = false;
		}
	}
}
