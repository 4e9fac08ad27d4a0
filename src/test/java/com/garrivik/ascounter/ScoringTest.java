/*
 * Robolectric tests of a scoring session: starting a round from MainMenu, turning touches on the
 * target into hits, moving between ends, saving, going back, and loading rounds from a path, a
 * file URI, a content URI and the old .asc format. Helpers build MainActivity from an Intent and
 * then idle, so its setup finishes before the checks. Several tests set MainActivity's static
 * flags before the build, the same flags the menus set.
 */
package com.garrivik.ascounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.gson.Gson;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScoringTest {
	MainMenu menu;

	@Before
	public void start() {
		// A fresh MainMenu before each test serves as the Context for Intents and as the source of
		// started activities.
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	MainActivity scoring(Intent intent) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Ui.idle(200);
		return a;
	}

	MainActivity newRound() {
		// Static flags must be set before building, because they decide whether a new round is
		// started and which kind it is.
		MainActivity.newHalf = true;
		MainActivity.isFita = false;
		return scoring(new Intent(menu, MainActivity.class));
	}

	void tap(MainActivity a, int x, int y) {
		Ui.touch(a, MotionEvent.ACTION_DOWN, x, y);
		// A full tap is down then up; the hit is stored on release.
		Ui.touch(a, MotionEvent.ACTION_UP, x, y);
	}

	void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		Ui.idle(200);
	}

	void save(MainActivity a, String name) {
		click(a, R.id.btnMenu);
		Ui.item(0);
		// Menu entry 0 asks for a file name; the typed name is then confirmed.
		Ui.type(name);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void newIndoorRoundAsksTheNameOnceAndHasTenEndsOfThree() throws Exception {
		menu.findViewById(R.id.nHalle).performClick();
		assertEquals("Wie heißt du ?", shadowOf(Ui.dialog()).getMessage());
		Ui.type("Anna");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		// The first new round writes the name to name.sett, so it is asked only once.
		assertEquals("Anna", Files.readString(new File(menu.getFilesDir(), "name.sett").toPath()));
		MainActivity a = scoring(shadowOf(menu).getNextStartedActivity());
		assertFalse(a.sHolder.isfita);
		assertEquals("Anna", a.sHolder.Name);
		assertEquals(10, a.sHolder.passen.length);
		assertEquals(3, a.sHolder.passen[0].treffer.length);
		// A new round starts on end 0.
		assertEquals(0, a.ViewPasse);

		ShadowAlertDialog.reset();
		menu.findViewById(R.id.nHalle).performClick();
		// The second start finds name.sett and opens MainActivity without a dialog.
		assertNull(Ui.dialog());
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newFitaRoundReadsTheNameAndHasSixEndsOfSix() throws Exception {
		Files.writeString(new File(menu.getFilesDir(), "name.sett").toPath(), "Bert\n");
		menu.findViewById(R.id.nFita).performClick();
		MainActivity a = scoring(shadowOf(menu).getNextStartedActivity());
		assertTrue(a.sHolder.isfita);
		// The trailing newline in name.sett is dropped from the round's name.
		assertEquals("Bert", a.sHolder.Name);
		assertEquals(6, a.sHolder.passen.length);
		assertEquals(6, a.sHolder.passen[0].treffer.length);
	}

	@Test
	public void touchShowsTheZoomAndReleaseStoresTheHit() {
		MainActivity a = newRound();
		// The view is 720 x 1280, the target's centre at (360, 640) and a ring 32 px wide.
		Ui.touch(a, MotionEvent.ACTION_DOWN, 460, 640);
		// The score is set on touch down, before any release.
		assertEquals(9, a.ringzahl);
		// The zoom, a quarter of the height square, sits top left with a white marker in its middle.
		assertEquals(Color.WHITE, ((BitmapDrawable) a.iv.getBackground()).getBitmap().getPixel(160, 160));
		Ui.touch(a, MotionEvent.ACTION_UP, 460, 640);
		// After release the zoom bitmap is cleared to transparent, which is pixel value 0.
		assertEquals(0, ((BitmapDrawable) a.iv.getBackground()).getBitmap().getPixel(160, 160));
		// The centre tap becomes the second hit, an X.
		tap(a, 360, 640);

		assertEquals(2, a.sHolder.TrefferCount);
		ScoreHolder.Passe.Treffer nine = a.sHolder.passen[0].treffer[0], x = a.sHolder.passen[0].treffer[1];
		// x is a percent of the view width: 460 / 720 × 100 ≈ 63.89, the same as 100 px right of
		// centre.
		assertEquals(100 / 720.0 * 100 + 50, nine.cordX, 1e-9);
		// The 720 px square target is centred in the 1280 px height, so it starts at y = 280: (640
		// − 280) / 720 × 100 = 50.
		assertEquals(50, nine.cordY, 1e-9);
		assertEquals(9, nine.Ringzahl);
		assertFalse(nine.isX);
		assertEquals(10, x.Ringzahl);
		assertTrue(x.isX);
		// A fresh hit marks the round as unsaved.
		assertFalse(a.saved);
	}

	@Test
	public void deleteButtonRemovesTheLastHit() {
		MainActivity a = newRound();
		tap(a, 460, 640);
		tap(a, 360, 700);
		click(a, R.id.imageButton1);
		assertEquals(1, a.sHolder.TrefferCount);
		assertEquals(9, a.sHolder.passen[0].treffer[0].Ringzahl);
		// The delete button empties the slot of the latest hit; the earlier hit stays.
		assertNull(a.sHolder.passen[0].treffer[1]);
	}

	@Test
	public void prevAndNextBrowseTheEndsUpToTheOverallView() {
		MainActivity a = newRound();
		for (int i = 0; i < 4; i++) {
			tap(a, 400, 600 + i * 20);
		}
		// Four hits of three arrows fill end 1, so the view has moved on to index 1.
		assertEquals(1, a.ViewPasse);
		click(a, R.id.btnPrev);
		click(a, R.id.btnPrev);
		// Two Prev presses from index 1 stop at 0 and do not go below it.
		assertEquals(0, a.ViewPasse);
		for (int i = 0; i < 11; i++) {
			click(a, R.id.btnNext);
		}
		// Next stops at passen.length, the overall view, one past the last end (10 for an indoor
		// round).
		assertEquals(a.sHolder.passen.length, a.ViewPasse);
	}

	@Test
	public void saveWritesOneJsonLineAndAsksBeforeOverwriting() throws Exception {
		MainActivity a = newRound();
		tap(a, 460, 640);
		tap(a, 360, 640);
		save(a, "Runde");
		File file = new File(Ui.dir(), "Runde.ascj");
		List<String> lines = Files.readAllLines(file.toPath());
		// The round is written as a single line of Gson JSON.
		assertEquals(1, lines.size());
		assertEquals(2, new Gson().fromJson(lines.get(0), ScoreHolder.class).TrefferCount);
		assertEquals("Gespeichert.", ShadowToast.getTextOfLatestToast());

		tap(a, 300, 640);
		// A name the folder can't take is not saved, and the toast says so.
		save(a, "Runde 1/2");
		assertEquals("Speichern fehlgeschlagen.", ShadowToast.getTextOfLatestToast());
		// A failed save leaves the round unsaved.
		assertFalse(a.saved);
		save(a, "Runde");
		assertEquals("Datei exsistiert bereits. Überschreiben?", shadowOf(Ui.dialog()).getMessage());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		// Overwriting writes the current three hits over the earlier two.
		assertEquals(3, new Gson().fromJson(Files.readString(file.toPath()), ScoreHolder.class).TrefferCount);

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After a successful save, Back closes the activity straight away.
		assertTrue(a.isFinishing());
	}

	@Test
	public void backOnAnUnsavedRoundSavesItAndCloses() {
		MainActivity a = newRound();
		tap(a, 460, 640);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With unsaved hits, Back asks first and does not close yet.
		assertFalse(a.isFinishing());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		Ui.type("Zurück");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		// Confirming the prompt leads through the name dialog, then saves the round and closes.
		assertTrue(new File(Ui.dir(), "Zurück.ascj").exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void savedRoundOpensFromLoadFilePathAndContentUri() throws Exception {
		Ui.save("Runde", false, 5);
		menu.findViewById(R.id.Load).performClick();
		Ui.item(0);
		MainActivity a = scoring(shadowOf(menu).getNextStartedActivity());
		assertEquals(5, a.sHolder.TrefferCount);
		// A loaded round opens on the overall view, not on end 0.
		assertEquals(a.sHolder.passen.length, a.ViewPasse);

		File file = new File(Ui.dir(), "Runde.ascj");
		assertEquals(5, scoring(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).sHolder.TrefferCount);

		Uri uri = Uri.parse("content://mail/attachment/Runde.ascj");
		// A stream that reports only part of the file as available, as a pipe does.
		byte[] json = Files.readAllBytes(file.toPath());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new SequenceInputStream(new ByteArrayInputStream(json, 0, 10), new ByteArrayInputStream(json, 10, json.length - 10)));
		a = scoring(new Intent(Intent.ACTION_VIEW, uri));
		assertEquals(5, a.sHolder.TrefferCount);
		// Content from a URI is first copied to temp.ascj in the cache before it is read.
		assertTrue(new File(a.getCacheDir(), "temp.ascj").exists());
	}

	@Test
	public void completeIndoorRoundKeepsItsOverallViewOnATap() throws Exception {
		// The first hit lies in end 1 only: it shows in the overall view, not in end 10.
		ScoreHolder.Passe.Treffer first = Ui.save("Voll", false, 30).passen[0].treffer[0];
		MainActivity a = scoring(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(Ui.dir(), "Voll.ascj"))));
		// Turns the hit's percent back into view pixels: x is a share of the width, y a share of
		// the width plus the margin above the centred square.
		int x = (int) (first.cordX / 100 * a.iv.getWidth()), y = (int) (first.cordY / 100 * a.iv.getWidth()) + (a.iv.getHeight() - a.iv.getWidth()) / 2;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A centre tap, down and up, must not add a hit to a complete round or leave the
			// overall view.
			Ui.touch(a, action, 360, 640);
			assertEquals(a.sHolder.passen.length, a.ViewPasse);
			// The overall view draws hits from every end, so end 1's first hit is visible.
			assertEquals(Color.WHITE, ((BitmapDrawable) a.iv.getBackground()).getBitmap().getPixel(x, y));
		}
	}

	@Test
	public void brokenFileGivesAToastAndAnEmptyRound() throws Exception {
		File broken = new File(Ui.dir(), "Kaputt.ascj");
		broken.getParentFile().mkdirs();
		// Cut-off JSON that Gson cannot parse.
		Files.writeString(broken.toPath(), "{\"passen\":[kaputt");
		MainActivity a = scoring(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));
		assertTrue(ShadowToast.showedToast("Laden fehlgeschlagen. Datei fehlerhaft."));
		// A failed load still leaves a usable round, with no hits.
		assertEquals(0, a.sHolder.TrefferCount);
	}

	@Test
	public void oldAscFilesBecomeAscjAndUnreadableOnesAreDropped() throws Exception {
		ScoreHolder old = new ScoreHolder(true);
		old.Name = "Alt";
		old.AddTreffer(Ui.hit(40, 45, 10, true));
		old.AddTreffer(Ui.hit(70, 20, 4, false));
		Ui.dir().mkdirs();
		// Simple XML Persister writes the old .asc format, so the conversion reads a real legacy
		// file.
		new Persister().write(old, new File(Ui.dir(), "Alt.asc"));
		try (FileWriter w = new FileWriter(new File(Ui.dir(), "Kaputt.asc"))) {
			w.write("<scoreHolder><passen");
		}
		Robolectric.buildActivity(MainMenu.class).setup();
		// Starting MainMenu runs the conversion; the idle gives it time to finish before the
		// checks.
		Ui.idle(1100);
		assertFalse(new File(Ui.dir(), "Alt.asc").exists());
		// An .asc file that cannot be read is deleted rather than converted.
		assertFalse(new File(Ui.dir(), "Kaputt.asc").exists());
		ScoreHolder now = new Gson().fromJson(Files.readString(new File(Ui.dir(), "Alt.ascj").toPath()), ScoreHolder.class);
		assertEquals("Alt", now.Name);
		assertEquals(2, now.TrefferCount);
		assertTrue(now.passen[0].treffer[0].isX);
		assertEquals(4, now.passen[0].treffer[1].Ringzahl);
		assertEquals(70, now.passen[0].treffer[1].cordX, 1e-9);
		// Index 5 is the sixth and last end of a Fita round; it must survive the conversion even
		// though it holds no hits.
		assertNotEquals(null, now.passen[5]);
	}
}
