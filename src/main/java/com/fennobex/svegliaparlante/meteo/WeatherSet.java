package com.fennobex.svegliaparlante.meteo;

/**
 * What GoogleWeatherHandler read from a weather reply: the city and its current conditions, or
 * the error of a city the server does not know.
 */
public class WeatherSet {

	private String city;
	private boolean cityError = false;
	private WeatherCurrentCondition weatherCurrentCondition = new WeatherCurrentCondition();

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public boolean getCityError() {
		return cityError;
	}

	public void setCityError(boolean cityError) {
		this.cityError = cityError;
	}

	public WeatherCurrentCondition getWeatherCurrentCondition() {
		return weatherCurrentCondition;
	}
}
