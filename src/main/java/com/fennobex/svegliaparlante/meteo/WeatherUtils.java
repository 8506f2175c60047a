/*
 * Converts integer temperatures between Fahrenheit and Celsius, truncating toward zero; 100°F
 * gives 37.
 */
package com.fennobex.svegliaparlante.meteo;

public class WeatherUtils {

	public static int fahrenheitToCelsius(int t_fahrenheit) {
		return (int)((5.0f/9)*(t_fahrenheit-32));
	}
	
	public static int celsiusToFahrenheit(int t_celsius) {
		return (int)(32+(9.0f/5)*t_celsius);
	}
	
}
