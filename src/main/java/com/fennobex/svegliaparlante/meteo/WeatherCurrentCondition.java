/*
 * A plain holder filled through its setters. The two temperature fields stay independent: only the
 * getters derive a missing unit, so setting one unit never writes the other field.
 */
package com.fennobex.svegliaparlante.meteo;

/**
 * The current conditions of a weather reply. A temperature given in one unit only is converted
 * for the other.
 */
public class WeatherCurrentCondition {

	private String condition;
	private Integer tempCelcius;
	private Integer tempFahrenheit;
	private String windCondition;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Integer getTempCelcius() {
		// Converts only when Celsius was never set. A stored Celsius value wins even if it
		// disagrees with the Fahrenheit one, and both null gives null.
		if (tempCelcius == null && tempFahrenheit != null) {
			return WeatherUtils.fahrenheitToCelsius(tempFahrenheit);
		}
		return tempCelcius;
	}

	public void setTempCelcius(Integer tempCelcius) {
		this.tempCelcius = tempCelcius;
	}

	public Integer getTempFahrenheit() {
		// Mirrors the Celsius getter. A null Fahrenheit field with a set Celsius is converted
		// again on every call and never stored.
		if (tempFahrenheit == null && tempCelcius != null) {
			return WeatherUtils.celsiusToFahrenheit(tempCelcius);
		}
		return tempFahrenheit;
	}

	public void setTempFahrenheit(Integer tempFahrenheit) {
		this.tempFahrenheit = tempFahrenheit;
	}

	public String getWindCondition() {
		return windCondition;
	}

	public void setWindCondition(String windCondition) {
		this.windCondition = windCondition;
	}
}
