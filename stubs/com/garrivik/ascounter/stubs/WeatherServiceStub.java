package com.garrivik.ascounter.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * Stand-in for the weather service, on 127.0.0.1 at a free port. It answers
 * /weather?lat=..&lon=.. with the service's current-weather JSON for those coordinates: the
 * coordinates echoed, today's sunrise and sunset worked out from them, a temperature that falls
 * with the latitude and plain values for the rest. start() points WeatherHttpClient at it
 * through the system property weather.url.
 */
public class WeatherServiceStub {
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weather", exchange -> {
			double lat = 0, lon = 0;
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				String[] kv = pair.split("=");
				if (kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
				if (kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
			}
			byte[] body = json(lat, lon).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather?");
		return server;
	}

	static String json(double lat, double lon) {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// Solar declination and the sunrise hour angle, noon at 12 h UTC less 4 min a degree east.
		double decl = Math.toRadians(-23.44 * Math.cos(Math.toRadians(360.0 / 365 * (today.getDayOfYear() + 10))));
		double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
		double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
		long midnight = today.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
		long noon = midnight + Math.round((12 - lon / 15) * 3600);
		long sunrise = noon - Math.round(halfDay * 3600), sunset = noon + Math.round(halfDay * 3600);
		double temp = Math.round((28 - 0.45 * Math.abs(lat)) * 10) / 10.0;
		return String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
				+ "\"weather\":[{\"id\":801,\"main\":\"Clouds\",\"description\":\"ein paar Wolken\",\"icon\":\"02d\"}],"
				+ "\"main\":{\"temp\":%s,\"pressure\":1015,\"humidity\":70},\"wind\":{\"speed\":3.6,\"deg\":240},"
				+ "\"clouds\":{\"all\":20},\"dt\":%d,\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"name\":\"\"}",
				lon, lat, temp, System.currentTimeMillis() / 1000, sunrise, sunset);
	}
}
