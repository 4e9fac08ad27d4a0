/*
 * Robolectric tests for saved rounds. Each test starts with a full Fita round and a full indoor
 * round on disk, then drives the two ways to manage them: MainMenu's buttons with a file list
 * dialog, and the Menue grid with a long-press menu. Helpers find a tile or list entry by its
 * name, so the tests do not depend on file order. Assertions check files on disk, the tiles, and
 * the Intents started for viewing, sharing and the PDF sheet.
 */
package com.garrivik.ascounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SavedRoundsTest {
	/**
	 * 36 and 30 match the slot counts of a Fita round (6 × 6) and an indoor round (10 × 3), so
	 * both are full.
	 */
	@Before
	public void twoSavedRounds() throws Exception {
		Ui.save("Fita", true, 36);
		Ui.save("Halle", false, 30);
		// True keeps the rating prompt from opening over the grid; only the rating test sets it
		// back to false.
		HomeFragment.shown = true;
	}

	MainMenu mainMenu() {
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	/** Clicks a MainMenu button, then the file of that name in the list it shows. */
	void pick(MainMenu menu, int button, String name) {
		// The button opens a list of saved files; the entry is then chosen by its label.
		menu.findViewById(button).performClick();
		// A name that is not in the list gives index -1 here.
		Ui.item(Arrays.asList(shadowOf(Ui.dialog()).getItems()).indexOf(name));
	}

	Menue host() {
		return Robolectric.buildActivity(Menue.class).setup().get();
	}

	GridView grid(Menue host) {
		return (GridView) host.findViewById(R.id.gridView1);
	}

	/** Long-presses the tile of that name, then picks an entry of its menu. */
	void longPress(Menue host, String name, int entry) {
		GridView grid = grid(host);
		// Tiles are found by label because grid order follows the adapter, not the order the
		// rounds were saved.
		int position = tiles(grid).indexOf(name);
		// Calls the listener directly with a null view, so the listener must work from the
		// position alone.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		Ui.item(entry);
	}

	/**
	 * Labels in adapter order; getItem returns the name list entry for each position.
	 */
	List<Object> tiles(GridView grid) {
		List<Object> labels = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.add(grid.getAdapter().getItem(i));
		}
		return labels;
	}

	void assertSheet(Intent view, File pdf) throws Exception {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The sheet must be the file beside the round: same folder, same name, .pdf extension.
		assertEquals(Uri.fromFile(pdf), view.getData());
		PdfReader reader = new PdfReader(pdf.getPath());
		// The export is expected to fit each round, full or partial, on one page.
		assertEquals(1, reader.getNumberOfPages());
		assertEquals(1414, reader.getPageSize(1).getHeight(), 0.5);
		// Under the drawn page lies the form from the assets, imported by iText as Xi0.
		assertTrue(reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).contains(new PdfName("Xi0")));
	}

	@Test
	public void deleteFromTheMenuAsksFirst() {
		MainMenu menu = mainMenu();
		pick(menu, R.id.Delete, "Halle");
		// Cancelling must leave the file in place.
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(Ui.dir(), "Halle.ascj").exists());
		pick(menu, R.id.Delete, "Halle");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(Ui.dir(), "Halle.ascj").exists());
		// Only the chosen round is deleted.
		assertTrue(new File(Ui.dir(), "Fita.ascj").exists());

		new File(Ui.dir(), "Fita.ascj").delete();
		menu.findViewById(R.id.Delete).performClick();
		// With the folder empty, the Delete button shows a message instead of a list.
		assertEquals("Keine Dateien Vorhanden", shadowOf(Ui.dialog()).getMessage());
	}

	@Test
	public void deleteFromTheGridRemovesFileAndTile() {
		Menue host = host();
		Bitmap fita = thumbnail(host, "Fita");
		// Menu entry 0 is delete; entries 1 and 2 are share and export in the tests below.
		longPress(host, "Halle", 0);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(Ui.dir(), "Halle.ascj").exists());
		assertEquals(Arrays.asList("Fita"), tiles(grid(host)));
		// The remaining tile keeps its existing Bitmap object, so deleting a round does not
		// rebuild the other thumbnails.
		assertSame(fita, thumbnail(host, "Fita"));
	}

	Bitmap thumbnail(Menue host, String name) {
		GridView grid = grid(host);
		int position = tiles(grid).indexOf(name);
		// A null convertView makes the adapter inflate a fresh tile, so the check does not depend
		// on views the grid has already drawn.
		View tile = grid.getAdapter().getView(position, null, grid);
		assertEquals(name, ((TextView) tile.findViewById(R.id.txtGV)).getText().toString());
		// Requires the ImageView to hold a BitmapDrawable, as setImageBitmap produces.
		return ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.imGV)).getDrawable()).getBitmap();
	}

	@Test
	public void shareFromMenuAndGridSendsTheFile() {
		MainMenu menu = mainMenu();
		pick(menu, R.id.Teilen, "Fita");
		// The MainMenu path and the grid path must build the same share Intent.
		assertShared(shadowOf(menu).getNextStartedActivity(), "Fita");
		Menue host = host();
		longPress(host, "Halle", 1);
		assertShared(shadowOf(host).getNextStartedActivity(), "Halle");
	}

	void assertShared(Intent chooser, String name) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND Intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The round file itself is sent, with the text/plain type.
		assertEquals(Uri.fromFile(new File(Ui.dir(), name + ".ascj")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Saves two rounds with empty hit slots; gives their names with the two full ones. */
	String[] withPartRounds() throws Exception {
		Ui.save("FitaTeil", true, 9);
		Ui.save("HalleTeil", false, 7);
		// Order is fixed so each loop runs the full rounds first, then the partial ones.
		return new String[] { "Fita", "Halle", "FitaTeil", "HalleTeil" };
	}

	@Test
	public void exportFromTheMenuWritesAPdfSheetBesideTheRound() throws Exception {
		String[] rounds = withPartRounds();
		MainMenu menu = mainMenu();
		for (String name : rounds) {
			pick(menu, R.id.export, name);
			// Waits for the export to finish before checking for the viewer Intent.
			Ui.idle(1100);
			assertSheet(shadowOf(menu).getNextStartedActivity(), new File(Ui.dir(), name + ".pdf"));
		}
	}

	@Test
	public void exportFromTheGridWritesThePdfBesideTheRound() throws Exception {
		String[] rounds = withPartRounds();
		Menue host = host();
		for (String name : rounds) {
			longPress(host, name, 2);
			Ui.idle(1100);
			assertSheet(shadowOf(host).getNextStartedActivity(), new File(Ui.dir(), name + ".pdf"));
		}
	}

	@Test
	public void gridShowsATileWithThumbnailPerRoundAndOpensIt() {
		Menue host = host();
		GridView grid = grid(host);
		// One tile for each .ascj file saved in @Before.
		assertEquals(2, grid.getAdapter().getCount());
		Bitmap halle = thumbnail(host, "Halle");
		assertEquals(512, halle.getWidth());
		assertEquals(512, halle.getHeight());
		// The first hit of Ui.save lies at 20 % / 70 %, drawn as a white dot.
		assertEquals(Color.WHITE, halle.getPixel(102, 358));
		int position = tiles(grid).indexOf("Halle");
		// A plain click opens the round, unlike the long press, which opens the menu.
		grid.performItemClick(null, position, position);
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertEquals(new File(Ui.dir(), "Halle.ascj"), MainActivity.ascFile);
		// false means an existing round is opened rather than a new one started.
		assertFalse(MainActivity.newHalf);
	}

	@Test
	public void newFromTheHostMenuStartsTheChosenSeasonWithTheSettingsName() {
		Menue host = host();
		shadowOf(host).clickMenuItem(R.id.action_new);
		// The host asks for the season first; item 1 is the Fita season.
		assertArrayEquals(new CharSequence[] { "Hallen-Saison", "Fita-Saison" }, shadowOf(Ui.dialog()).getItems());
		Ui.item(1);
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MainActivity.isFita);
		assertTrue(MainActivity.newHalf);
		// The placeholder name is used while the settings have no name.
		assertEquals("<kein Name>", MainActivity.Name);

		shadowOf(host).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(host).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The screen is built from the Intent the host started, so the preferences it changes are
		// the ones the host reads.
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		((EditTextPreference) screen.findPreference("name")).setText("Carla");
		((CheckBoxPreference) screen.findPreference("AutoWeather")).setChecked(true);

		shadowOf(host).clickMenuItem(R.id.action_new);
		Ui.item(0);
		assertFalse(MainActivity.isFita);
		// The next new round picks up the name just set in the settings.
		assertEquals("Carla", MainActivity.Name);
		MainActivity round = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Carla", round.sHolder.Name);
		// AutoWeather on: the round asks for its location instead of pointing to the settings.
		assertFalse(ShadowToast.showedToast("Wetterdaten nicht aktualisiert. Wenn gewünscht in den Einstellungen aktivieren."));
	}

	@Test
	public void ratingPromptOpensTheStoreAndNeinSilencesItForGood() {
		HomeFragment.shown = false;
		Menue host = host();
		// With shown false, building the host opens the rating prompt straight away.
		assertEquals("Gefällt dir ArcheryScoreCounter?", shadowOf(Ui.dialog()).getTitle());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		// Yes first tries the store app's URI.
		assertEquals(Uri.parse("market://details?id=com.garrivik.ascounter"), shadowOf(host).getNextStartedActivity().getData());

		// Without a store app the store's web page opens instead.
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.garrivik.ascounter");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser only for the web URI; with checkActivities on, the store URI has no
		// activity to resolve it, so the app must fall back to the web page.
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(host.getApplication()).checkActivities(true);
		HomeFragment.shown = false;
		host = host();
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(web, shadowOf(host).getNextStartedActivity().getData());
		// Switched off again so later starts are not checked for a resolving activity.
		shadowOf(host.getApplication()).checkActivities(false);

		HomeFragment.shown = false;
		// Clears the previous prompt so Ui.dialog() only sees dialogs opened after this point.
		ShadowAlertDialog.reset();
		host = host();
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertNull(shadowOf(host).getNextStartedActivity());
		// Later is neither a store visit nor a lasting no, so no rate.no file is written.
		assertFalse(new File(host.getFilesDir(), "rate.no").exists());

		HomeFragment.shown = false;
		host = host();
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		// No writes rate.no into the app's files folder.
		assertTrue(new File(host.getFilesDir(), "rate.no").exists());
		HomeFragment.shown = false;
		ShadowAlertDialog.reset();
		host();
		// With rate.no present and the dialog record cleared, a fresh host must open no prompt at
		// all.
		assertNull(Ui.dialog());
	}

	@Test
	public void eZettelShowsTheProgressDialog() {
		MainMenu menu = mainMenu();
		menu.findViewById(R.id.eZettel).performClick();
		Ui.idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The progress dialog's text view is expected to show this exact placeholder text.
		assertEquals("Text", ((TextView) dialog.findViewById(R.id.txtDialog)).getText().toString());
	}
}
