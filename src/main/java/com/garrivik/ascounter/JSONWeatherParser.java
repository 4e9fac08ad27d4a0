/*
 * Maps the weather service's JSON reply, plus a city name supplied by the caller, onto a new
 * ScoreHolder.Weather. Any missing key or wrong type makes org.json throw JSONException, so
 * callers get one exception type for a failed request and a malformed reply.
 */
package com.garrivik.ascounter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the weather service's current-weather JSON into a ScoreHolder.Weather.
 */
public class JSONWeatherParser {
	public static ScoreHolder.Weather getWeather(String data, String city) throws JSONException {
		// A null body is what WeatherHttpClient returns after an IOException; turning it into a
		// JSONException gives callers a single failure path.
		if (data == null) {
			throw new JSONException("Keine Wetterdaten empfangen");
		}
		JSONObject jObj = new JSONObject(data);
		ScoreHolder.Weather weather = new ScoreHolder.Weather();
		JSONObject sys = jObj.getJSONObject("sys");
		// The city comes from the argument, not from the reply.
		weather.location.city = city;
		weather.location.sunrise = sys.getLong("sunrise");
		// Only the first entry of the "weather" array is read; an empty array throws.
		weather.description = jObj.getJSONArray("weather").getJSONObject(0).getString("description");
		JSONObject main = jObj.getJSONObject("main");
		weather.temperature = main.getDouble("temp");
		weather.humidity = main.getInt("humidity");
		weather.pressure = main.getDouble("pressure");
		weather.windSpeed = jObj.getJSONObject("wind").getDouble("speed");
		weather.clouds = jObj.getJSONObject("clouds").getInt("all");
		return weather;
	}
}
