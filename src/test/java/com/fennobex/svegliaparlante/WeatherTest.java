/*
 * Robolectric tests for the weather reading on the alarm's phrase screen, run against a local
 * weather server process. Before any test, that server is started on a free port and its address
 * is put in the weather.server system property; after all tests it is killed. Each screen test
 * opens TTSPreference the way SetAlarm does, sets a city, presses OK, and checks the text and its
 * background colour. The wind test calls WeatherReading.searchWeather directly.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fennobex.svegliaparlante.meteo.WeatherReading;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	private static Process server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket frees it for the child process
		// to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/weather/WeatherServer.java",
				String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its listening line, so no request is sent too early. If
		// the process ends first, readLine returns null and setup fails with a
		// NullPointerException.
		for (String line = out.readLine(); !line.contains("listening"); line = out.readLine());
		System.setProperty("weather.server", "http://127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopStandIn() {
		server.destroy();
	}

	private static TTSPreference open() {
		SetAlarm s = Robolectric.buildActivity(SetAlarm.class).setup().get();
		// A click on the "phrase" preference makes SetAlarm start TTSPreference for a result; the
		// next line builds that activity from the started intent.
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("phrase"));
		return Robolectric.buildActivity(TTSPreference.class,
				shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
	}

	/**
	 * Types the city, presses OK, and returns whatever the weather text view shows afterwards.
	 */
	private static String ok(TTSPreference t, String city) {
		((EditText) t.findViewById(R.id.idcity)).setText(city);
		t.findViewById(R.id.wOkbtn).performClick();
		return ((TextView) t.findViewById(R.id.weatherString)).getText().toString();
	}

	/**
	 * The cast assumes the background is a plain ColorDrawable.
	 */
	private static void assertColor(TTSPreference t, int color) {
		assertEquals(t.getResources().getColor(color),
				((ColorDrawable) t.findViewById(R.id.weatherString).getBackground()).getColor());
	}

	// A known city's reading on OK, in °C, then in °F after choosing it, on blue.
	@Test
	public void okShowsReadingInCelsiusThenFahrenheit() {
		TTSPreference t = open();
		// Turns weather on before OK is pressed.
		t.findViewById(R.id.weather).performClick();
		assertEquals("Weather in  Milan, Lombardy: Sunny, 25 degrees Celsius. light wind.", ok(t, "Milan"));
		assertColor(t, R.color.myblue);
		t.findViewById(R.id.degree_fahren_rbtn).performClick();
		// The server works °F out from °C, so 25 °C gives round(32 + 25 * 9 / 5.0) = 77.
		assertEquals("Weather in  Milan, Lombardy: Sunny, 77 degrees Fahrenheit. light wind.", ok(t, "Milan"));
		assertColor(t, R.color.myblue);
	}

	// The stored alarm's city is read when the screen starts with weather on.
	@Test
	public void startShowsStoredCityReading() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmNoPro a = new AlarmNoPro(app);
		a.weather = true;
		a.city = "Rome";
		a.degree = 1;
		// The row is stored before the screen opens, so the reading appears without pressing OK.
		app.getContentResolver().insert(AlarmProvider.CONTENT_URI, a.getValues());
		TextView w = open().findViewById(R.id.weatherString);
		assertEquals("Weather in  Rome, Lazio: Cloudy, 64 degrees Fahrenheit. moderate wind.", w.getText().toString());
	}

	// Unknown city on red, empty city gives the hint on blue, no network on red.
	@Test
	public void unknownCityEmptyCityAndNoNetwork() {
		TTSPreference t = open();
		t.findViewById(R.id.weather).performClick();
		assertEquals(t.getString(R.string.city_not_found), ok(t, "Atlantis"));
		assertColor(t, R.color.myred);
		// An empty city brings back the hint rather than a lookup.
		assertEquals(t.getString(R.string.w_string_label), ok(t, ""));
		assertColor(t, R.color.myblue);
		// With no active network, the next OK reports no connection.
		shadowOf((ConnectivityManager) t.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(t.getString(R.string.noInternetConnection), ok(t, "Milan"));
		assertColor(t, R.color.myred);
	}

	// Wind bands on both sides of each boundary, km/h and other units, in the short reading.
	@Test
	public void windBands() {
		Context c = RuntimeEnvironment.getApplication();
		int[] bands = { R.string.no_wind, R.string.weak_wind, R.string.moderate_wind, R.string.strong_wind,
				R.string.very_strong_wind, R.string.very_very_strong_wind };
		int[] kmh = { 5, 6, 19, 20, 38, 39, 61, 62, 88, 89 };
		int[] mph = { 6, 7, 11, 12, 23, 24, 38, 39, 54, 55 };
		for (int i = 0; i < kmh.length; i++) {
			// Each pair of speeds straddles one boundary: i = 0 maps to no wind, i = 1 and 2 to
			// weak wind, and so on up to i = 9 for the last band. For example, 5 km/h is no wind
			// and 6 km/h is weak.
			String band = c.getString(bands[(i + 1) / 2]);
			assertEquals(kmh[i] + " km/h", "Windy. 10 degrees . " + band + ".",
					WeatherReading.searchWeather("kmh" + kmh[i], c, false, 0));
			assertEquals(mph[i] + " mph", "Windy. 10 degrees . " + band + ".",
					WeatherReading.searchWeather("mph" + mph[i], c, false, 0));
		}
	}
}
