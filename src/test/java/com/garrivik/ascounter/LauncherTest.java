/*
 * Robolectric smoke tests: the launcher activities build without error and show their main views.
 * No round is saved here, so the grid host is expected to start with an empty adapter.
 */
package com.garrivik.ascounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void mainMenuShowsItsButtons() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Only the existence of each button is checked, not what a click does.
		for (int id : new int[] { R.id.nFita, R.id.nHalle, R.id.Load, R.id.Delete, R.id.export, R.id.Teilen, R.id.eZettel }) {
			assertNotNull(menu.findViewById(id));
		}
	}

	@Test
	public void hostShowsTheGrid() {
		Menue host = Robolectric.buildActivity(Menue.class).setup().get();
		GridView grid = (GridView) host.findViewById(R.id.gridView1);
		// Zero tiles: this test saves no round before building the host.
		assertEquals(0, grid.getAdapter().getCount());
	}
}
