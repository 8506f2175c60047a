/*
 * Stand-in for the weather server that WeatherReading asks, which no longer answers. It serves
 * GET /ig/api?weather=CITY&hl=LANG in the reply format the app reads, from the cities of a small
 * data file (one per line: query;city;condition;temperature in °C;wind text), with °F worked out
 * from °C, and problem_cause for a city the file does not hold.
 *
 * Start it from the project's root:  java stubs/weather/WeatherServer.java [PORT [DATA_FILE]]
 * and point the app at it with the system property weather.server=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String data = args.length > 1 ? args[1] : "stubs/weather/cities.txt";
		Map<String, String[]> cities = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (f.length == 5) {
				cities.put(f[0].trim().toLowerCase(), f);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ig/api", exchange -> {
			String city = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("weather=")) {
					city = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8);
				}
			}
			String[] f = cities.get(city.trim().toLowerCase());
			String weather;
			if (f == null) {
				weather = "<problem_cause data=\"\"/>";
			} else {
				int celsius = Integer.parseInt(f[3].trim());
				weather = "<forecast_information><city data=\"" + f[1] + "\"/></forecast_information>"
						+ "<current_conditions><condition data=\"" + f[2] + "\"/>"
						+ "<temp_f data=\"" + Math.round(32 + celsius * 9 / 5.0) + "\"/>"
						+ "<temp_c data=\"" + celsius + "\"/>"
						+ "<wind_condition data=\"" + f[4] + "\"/></current_conditions>";
			}
			byte[] body = ("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>" + weather
					+ "</weather></xml_api_reply>").getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Weather stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
