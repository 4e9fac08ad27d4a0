package com.garrivik.ascounter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather as JSON from the weather service. Its address is the system
 * property weather.url, so runs and tests can point it at another server.
 */
public class WeatherHttpClient {
	static final String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?";

	/**
	 * @param query for example "lat=48.1&lon=11.5"
	 * @return the service's JSON, or null when the request fails
	 */
	public String getWeatherData(String query) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(System.getProperty("weather.url", BASE_URL) + query + "&units=metric&lang=de").openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				buffer.append(line).append("\n");
			}
			br.close();
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
