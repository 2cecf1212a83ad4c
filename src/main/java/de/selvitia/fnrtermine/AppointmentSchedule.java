package de.selvitia.fnrtermine;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;

//==============================================================================
// 
// enthält Terminplan, aufbereitet für die Darstellung auf einem Canvas
// 
//------------------------------------------------------------------------------
public class AppointmentSchedule {
	/**
	 * All state is static and shared. create must run before days are added or read, because
	 * addScheduleDay and getScheduleDay use the list without a null check.
	 */
	private static ArrayList<String[]> mScheduleDays;
	private static int mNrOfSchedDays;
	private static int mNoOfCurrSchedDay;
	private static int mNrOfItems4Display;
	private static int mWidthPixels;
	private static Paint mBrush = new Paint();
	private static final String TAG = "AppointmentSchedule";
		
	//
	// Initialisierung des Terminplans
	public static void create(Context parContext, int parNrOfRows, int parWidthPixels){
		// Erzeugen Liste für Schedules
		mScheduleDays = new ArrayList<String[]>(parNrOfRows);
		mNrOfSchedDays = parNrOfRows;
		mNoOfCurrSchedDay = 0;
		mNrOfItems4Display = 0;
		mWidthPixels = parWidthPixels;
		mBrush.setTextSize(parContext.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.schedule_text_size));
	}
	// Gibt die Breite wieder
	public static int getWidthPixel() {
		return mWidthPixels;
	}
	// Gibt die Anzahl der Zeilen wieder
	public static int getNrOfItems4Display() {
		return mNrOfItems4Display;
	}
	// Gibt die Größe des Arrays mit Terminen von mindestens einem Tag wieder
	public static int getNrOfScheduleDays() {
		return mScheduleDays == null ? 0 : mScheduleDays.size();
	}
	// Liefert einen bestimmten Tag wieder
	public static String[] getScheduleDay(int parNoOfSchedDay) {
		return parNoOfSchedDay >= 0 && parNoOfSchedDay < mScheduleDays.size()
				? mScheduleDays.get(parNoOfSchedDay) : null;
	}	
	// Hilfsfunktion: Prüft und bricht eine Zeile um, wenn diese breiter als der Bildschirm
	public static String[] wrapAroundIfNecessary(String parString) {
		// Weitesten Punkt dieses String feststellen
		float flMessageLen = mBrush.measureText(parString, 0, parString.length());

		// Wenn nicht alles auf eine Seite passt, wird umgebrochen
		String[] strArrWrappedAround = { parString };
		if ( (flMessageLen + ScheduleView.INDENT) > mWidthPixels ) {
			// Text without spaces is never split and stays on one line.
			String[] strArrHelper = parString.split(" ");
			if ( strArrHelper.length > 1 ) {
				// Umbruch vor dem ersten Wort, das nicht mehr in die Zeile passt
				String strhelp1 = "";
				String strhelp2 = "";
				for ( int i=0; i < strArrHelper.length; i++ ) {
					strhelp2 += strArrHelper[i] + " ";
					// A word fits while the text with its trailing space stays below the width
					// minus two indents. At 480 px width that means under 420 px.
					if ( (mBrush.measureText(strhelp2, 0, strhelp2.length() ) + ScheduleView.INDENT) < ( mWidthPixels - ScheduleView.INDENT )  ) {
						strhelp1 += strArrHelper[i] + " ";
					} else {
						strArrWrappedAround = new String[2];
						strArrWrappedAround[0] = strhelp1;
						// The offsets match because strhelp1 keeps a trailing space after each
						// word. The remainder is not measured again. If the first word already
						// does not fit, line one is empty.
						strArrWrappedAround[1] = parString.substring(strhelp1.length());
						return strArrWrappedAround;					
					}
				}
			}
		}
		return strArrWrappedAround;
	}


	
	//
	// Fuegt einen Terminplantag hinzu
	public static void addScheduleDay(String[] parItems) {
		// Days beyond the count given to create are dropped.
		if ( mNoOfCurrSchedDay < mNrOfSchedDays ) {
			String[] strArrSchedDay = new String[parItems.length];
			int iIndStrArrSchedDay = 0;
			for ( String str : parItems ) {
				if ( str != null && str.length() > 0 ) {
					String[] strArrWrapped = wrapAroundIfNecessary( str );
					// Die ScheduleDaysBeschreibung muss unter Umständen erweitert werden
					//   um die Umbrüche/Zeilenverlängerungen
					if ( strArrWrapped.length == 1 ) {
						strArrSchedDay[iIndStrArrSchedDay] = str;
					} else {
						if (BuildConfig.DEBUG) {
							Log.v(TAG, "Wrap Necessary ");
						}
						// Ab Index iIndStrArrSchedDay zwei Strings
						strArrSchedDay[iIndStrArrSchedDay] = strArrWrapped[0];
						iIndStrArrSchedDay++;
						mNrOfItems4Display++;
						// Each wrapped entry needs one more slot, so the array grows by one and
						// the display count rises by two.
						String[] strArrHelper = new String[strArrSchedDay.length+1];
						System.arraycopy(strArrSchedDay, 0, strArrHelper, 0, iIndStrArrSchedDay);
						strArrHelper[iIndStrArrSchedDay] = strArrWrapped[1];
						strArrSchedDay = strArrHelper;
					}
					iIndStrArrSchedDay++;
					mNrOfItems4Display++;
				}
			}
			// Kürzen des Datenbereiches, wenn nicht alle Zeilen des Array einen String enthalten
			if ( strArrSchedDay.length > iIndStrArrSchedDay ) {
				// Skipped null or empty entries leave unused slots, and trimming makes the length
				// equal the drawn lines. Four items, one empty and one wrapped, give five slots
				// with four used.
				String[] strArrHelper = new String[iIndStrArrSchedDay];
				System.arraycopy(strArrSchedDay, 0, strArrHelper, 0, iIndStrArrSchedDay);
				strArrSchedDay = strArrHelper;
			}
			mScheduleDays.add(strArrSchedDay);
			if (BuildConfig.DEBUG) {
				Log.v(TAG, "mScheduleDays added " + mNoOfCurrSchedDay + " " + (strArrSchedDay.length > 0 ? strArrSchedDay[0] : ""));
			}
			mNoOfCurrSchedDay++;
		} else {
			if (BuildConfig.DEBUG) {
				Log.v(TAG, "Day " + mNoOfCurrSchedDay + " kann nicht hinzugefügt werden.");
			}
		}
	}
}
