/*
 * Checks the weather feature against WeatherServiceStub on a local port. Each test opens a new
 * round, picks menu entries, confirms dialogs and then simulates a location fix. AsyncTasks go to
 * a paused executor, so arriveAt must run the queued fetch by hand and then idle the main looper.
 * Only then has the result reached the round. Expected temperatures follow the stub's formula: 28
 * less 0.45 per degree of latitude.
 */
package com.garrivik.ascounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.garrivik.ascounter.stubs.WeatherServiceStub;

import java.io.File;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherTest {
	HttpServer server;
	PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startWeatherService() throws Exception {
		server = WeatherServiceStub.start();
		// AsyncTasks wait on this executor until a test calls runAll, so a fetch never runs before
		// arriveAt.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopWeatherService() {
		server.stop(0);
	}

	MainActivity newRound() {
		MainActivity.newHalf = true;
		MainActivity.isFita = true;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ui.idle(200);
		return a;
	}

	void arriveAt(double lat, double lon) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Hands the fix to the location listeners registered with the shadow LocationManager.
		shadowOf(lm).simulateLocation(here);
		Ui.idle(100);
		// The main thread only hands the request on; it runs in the background.
		assertEquals(1, background.runAll());
		// A second idle lets the finished fetch hand its result back to the main thread before the
		// caller asserts.
		Ui.idle(100);
	}

	/**
	 * In these tests, item 0 saves under a typed name, item 1 updates the weather after a confirm,
	 * and item 2 shows the weather.
	 */
	void menu(MainActivity a, int item) {
		a.findViewById(R.id.btnMenu).performClick();
		Ui.idle(100);
		Ui.item(item);
	}

	@Test
	public void updateFromTheMenuFetchesTheWeatherOfTheLocation() {
		MainActivity a = newRound();
		// Starting from saved lets the next check prove that an update marks the round as unsaved.
		a.saved = true;
		menu(a, 1);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.saved);
		arriveAt(48.14, 11.58);
		assertEquals("Wetterdaten aktualisiert", ShadowToast.getTextOfLatestToast());
		ScoreHolder.Weather munich = a.sHolder.Wetter;
		// Munich: 28 - 0.45 * 48.14 = 6.337. The stub rounds this to 6.3, and the 0.1 delta still
		// accepts it.
		assertEquals(28 - 0.45 * 48.14, munich.temperature, 0.1);
		// The stub answers with an empty name, and the round's city comes out as "Not Found".
		assertEquals("Not Found", munich.location.city);

		menu(a, 1);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		arriveAt(-33.92, 18.42);
		ScoreHolder.Weather capeTown = a.sHolder.Wetter;
		assertEquals(28 - 0.45 * 33.92, capeTown.temperature, 0.1);
		// The stub works out sunrise from latitude and longitude, so a southern fix further west
		// gives a different time.
		assertNotEquals(munich.location.getSunrise(), capeTown.location.getSunrise());
	}

	@Test
	public void withoutNetworkTheWeatherIsNotUpdated() {
		MainActivity a = newRound();
		// With no active network the update stops before it asks for a location.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(a, 1);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wetterdaten nicht aktualisiert. Keine Datenverbindung vorhanden.", ShadowToast.getTextOfLatestToast());
		assertNull(a.sHolder.Wetter);
	}

	@Test
	public void autoWeatherFetchesAtStartOnlyWhenSwitchedOn() {
		newRound();
		// On the first start AutoWeather is still at its default, so no fetch is made.
		assertEquals("Wetterdaten nicht aktualisiert. Wenn gewünscht in den Einstellungen aktivieren.", ShadowToast.getTextOfLatestToast());
		// commit writes at once, so the next activity reads the switched-on preference.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AutoWeather", true).commit();
		MainActivity a = newRound();
		arriveAt(52.52, 13.40);
		assertEquals(28 - 0.45 * 52.52, a.sHolder.Wetter.temperature, 0.1);
	}

	@Test
	public void showWeatherGivesItsLinesOrSaysThereIsNone() {
		MainActivity a = newRound();
		menu(a, 2);
		assertEquals("Keine Wetterdaten Vorhanden.", ShadowToast.getTextOfLatestToast());
		menu(a, 1);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		arriveAt(48.14, 11.58);
		menu(a, 2);
		assertEquals("Wetter", shadowOf(Ui.dialog()).getTitle());
		assertEquals(a.sHolder.Wetter.GetReadable(), shadowOf(Ui.dialog()).getMessage());
		// The stub always reports a humidity of 70.
		assertTrue(a.sHolder.Wetter.GetReadable().contains("Luftfeuchtigkeit: 70 %"));
	}

	@Test
	public void weatherIsSavedWithTheRound() {
		MainActivity a = newRound();
		menu(a, 1);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		arriveAt(48.14, 11.58);
		menu(a, 0);
		Ui.type("Wetter");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		// Reopens the saved file through an ACTION_VIEW intent, so the round's weather must
		// survive the JSON round trip.
		MainActivity again = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(Ui.dir(), "Wetter.ascj")))).setup().get();
		assertEquals(a.sHolder.Wetter.GetReadable(), again.sHolder.Wetter.GetReadable());
		assertEquals(a.sHolder.Wetter.location.getSunrise(), again.sHolder.Wetter.location.getSunrise());
	}

	@Test
	public void aServiceThatFailsLeavesTheRoundWithoutWeather() throws Exception {
		// Stopping the server first makes the fetch fail to connect.
		server.stop(0);
		MainActivity a = newRound();
		menu(a, 1);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		arriveAt(48.14, 11.58);
		assertNull(a.sHolder.Wetter);
		assertNotEquals("Wetterdaten aktualisiert", ShadowToast.getTextOfLatestToast());
		try {
			// A reply with only a temperature must throw JSONException; fail() catches the case
			// where it parses.
			JSONWeatherParser.getWeather("{\"main\":{\"temp\":3}}", "Ort");
			fail();
		} catch (JSONException expected) {
		}
	}
}
