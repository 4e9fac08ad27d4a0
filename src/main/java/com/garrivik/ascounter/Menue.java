/*
 * Activity that shows HomeFragment in frame_container and routes its options menu. The "new" entry
 * calls the fragment kept in home, while the settings entry starts SettingsActivity. Any other
 * item falls through to the Activity default.
 */
package com.garrivik.ascounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts HomeFragment, the grid of saved rounds; its menu starts a new round or opens the
 * settings.
 */
public class Menue extends Activity {
	/**
	 * Kept so the menu can reach the fragment that was committed in onCreate.
	 */
	HomeFragment home;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menue);
		home = new HomeFragment();
		// replace rather than add, so frame_container holds only this fragment.
		getFragmentManager().beginTransaction().replace(R.id.frame_container, home).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_new) {
			// Starting a round is the fragment's job; the activity only forwards the click.
			home.newPass();
			return true;
		}
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Lets the framework handle items this menu does not define.
		return super.onOptionsItemSelected(item);
	}
}
