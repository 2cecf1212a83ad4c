/*
 * Shows the about layout and answers its action-bar menu: the back item closes this screen, the
 * impressum item opens ActivityImpressum above it, and any other item goes to the framework
 * handler, whose answer is returned unchanged. The screen keeps no state of its own.
 */
package de.selvitia.fnrtermine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class ActivityAbout extends Activity {
	// CONSTANTS
	private static final String TAG = "ActivityAbout";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// diese Methode wird im Activity-Lifecycle nur EINMAL nach dem Start
		// der Activity ausgefuehrt
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// dieser Handler hoert auf Button-Events innerhalb der ActionBar und
		// startet die entsprechende Activity/Aktion
		boolean result = true;
		switch (item.getItemId()) {
		case (R.id.menu_back):
			finish();
			break;
		case (R.id.menu_impressum):
			// BuildConfig.DEBUG is false in release builds, so this verbose line is logged only in
			// debug builds.
			if (BuildConfig.DEBUG) {
				Log.v(TAG, "start ActivityImpressum");
			}
			Intent impressumIntent = new Intent(this, ActivityImpressum.class);
			startActivity(impressumIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
