package de.selvitia.fnrtermine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class ActivityImpressum extends Activity {
	// CONSTANTS
	private static final String TAG = "ActivityImpressum";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// diese Methode wird im Activity-Lifecycle nur EINMAL nach dem Start
		// der Activity ausgefuehrt
		super.onCreate(savedInstanceState);
		setContentView(R.layout.impressum); // hat nichts mit Vorgaengeractivity
											// zu tun, in ActionBar soll
											// trotzdem zur letzten Activity
											// gesprungen werden
		TextView txtViewHomepage = (TextView) findViewById(R.id.schoolhomepage);
		// Without a movement method, link spans in this text do not react to taps. The e-mail view
		// below gets the same treatment.
		txtViewHomepage.setMovementMethod(LinkMovementMethod.getInstance());
		TextView txteMail = (TextView) findViewById(R.id.schoolemail);
		txteMail.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_impressum, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// dieser Handler hoert auf Button-Events innerhalb der ActionBar und
		// startet die entsprechende Activity/Aktion
		boolean result = true;
		// Only the back item sets this. Finishing this activity returns to whichever activity
		// started it, independent of the layout shown.
		Activity activityToFinish = null;
		switch (item.getItemId()) {
		case (R.id.menu_back):
			activityToFinish = this;
			break;
		case (R.id.menu_about):
			if (BuildConfig.DEBUG) {
				Log.v(TAG, "start ActivityAbout");
			}
			Intent aboutIntent = new Intent(this, ActivityAbout.class);
			startActivity(aboutIntent);
			break;
		default:
			// Items not handled here go to the base class, and its result is returned.
			result = super.onOptionsItemSelected(item);
		}
		if (activityToFinish != null) {
			activityToFinish.finish();
		}
		return result;
	}
}
