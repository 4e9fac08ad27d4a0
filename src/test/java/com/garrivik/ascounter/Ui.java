/*
 * Drives the app under Robolectric as a user would, and gives the tests rounds to start from. Each
 * tap or dialog action is followed by a fixed idle on the main looper, so the work it posts has
 * run before the test checks the result. save builds a ScoreHolder with weather and hits, then
 * writes it as JSON into the app's folder on external storage.
 */
package com.garrivik.ascounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do as a user: wait, tap, type into dialogs; and the rounds they start from. */
class Ui {
	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "ArcheryScoreCounter");
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs the tasks that come due within
	 * that time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Acts on the most recently shown AlertDialog, so a dialog must already be open.
	 */
	static void item(int index) {
		shadowOf(dialog()).clickOnItem(index);
		idle(1100);
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle(1100);
	}

	/**
	 * The latest dialog's view must be an EditText, or the cast throws ClassCastException.
	 */
	static void type(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
	}

	static void touch(Activity activity, int action, float x, float y) {
		// The down time and event time are both 0, and the meta state is 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle(200);
	}

	static ScoreHolder.Passe.Treffer hit(double x, double y, int ring, boolean isX) {
		ScoreHolder.Passe.Treffer t = new ScoreHolder.Passe.Treffer();
		t.cordX = x;
		t.cordY = y;
		t.Ringzahl = ring;
		t.isX = isX;
		return t;
	}

	/** A round with the given number of hits and weather, saved as name.ascj. */
	static ScoreHolder save(String name, boolean fita, int hits) throws IOException {
		ScoreHolder round = new ScoreHolder(fita);
		round.Name = "Anna";
		round.Wetter = new ScoreHolder.Weather();
		round.Wetter.location.city = "Berlin,Deutschland";
		round.Wetter.location.sunrise = 1781840000L;
		round.Wetter.description = "Sonnig";
		round.Wetter.temperature = 21.5;
		for (int i = 0; i < hits; i++) {
			// Traced hits: i=0 gives (20, 70), ring 10, X; i=1 gives (25, 65), ring 9. x repeats
			// every 12 hits, y every 9, and rings run 10 down to 3 every 8. Only every 16th hit is
			// an X.
			round.AddTreffer(hit(20 + i % 12 * 5, 70 - i % 9 * 5, 10 - i % 8, i % 16 == 0));
		}
		dir().mkdirs();
		try (FileWriter w = new FileWriter(new File(dir(), name + ".ascj"))) {
			w.write(new Gson().toJson(round));
		}
		return round;
	}
}
