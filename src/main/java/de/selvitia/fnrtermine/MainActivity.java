/*
 * Shows a school's schedule of appointments, read from a semicolon-separated file that is kept
 * either as a downloaded copy in the app's private files directory or as a bundled asset, in a
 * public and a password-protected teacher variant. On start the local copy is parsed at once, and
 * a background task then fetches the server copy when a network is present. That fetch skips the
 * download when the server's Last-Modified time is older than the stored time of the last
 * successful download; otherwise it overwrites the local file and triggers a fresh parse. Role,
 * password and timestamps live both in the activity's private preferences and in static fields, so
 * the state survives recreation of the activity within the same process. The static date helpers
 * compare dates against the snapshot held in mToday.
 */
package de.selvitia.fnrtermine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Single activity that owns the schedule state. Most fields are static so that onCreate can tell a
 * first start from a recreation, such as after rotation, and keep the parsed schedule.
 */
public class MainActivity extends Activity {
	
	private static final String TAG = "MainActivity";   // for Log.v

	/**
	 * Each name serves both as the file in the private files directory written by AccessAsyncCSV
	 * and as the bundled asset used as fallback.
	 */
	private static final String SCHEDULE_TEACHER_FILENAME  = "lehrer.csv";
	private static final String SCHEDULE_PUBLIC_FILENAME   = "schueler.csv";
	private static final String SCHEDULE_TEACHER_URL       = "http://www.school.example/modules/mod_delucks_events/data/lehrer.csv";
	private static final String SCHEDULE_PUBLIC_URL        = "http://www.school.example/modules/mod_delucks_events/data/schueler.csv";
	/**
	 * User name sent with Basic authentication for the teacher file; the password part comes from
	 * mTeacherPW or from the dialog input.
	 */
	private static final String SCHEDULE_AUTH_USER = "lehrer";
	/**
	 * Set by setIsTeacher after a successful check, or loaded in onCreate unless the install
	 * counts as fresh; read by openHttpConnection on the background thread.
	 */
	private static String       mTeacherPW;    // this is used in HTTP connection;
	   // is get from Preferences or entered by user
	
	private static ScheduleView mScheduleView;
	/**
	 * Set by the stop menu entry so that the next onCreate in the same process runs a full update
	 * instead of reusing the parsed schedule.
	 */
	private static Boolean mOptionFinishedUsed;
	/**
	 * Static, so it stays false for every later onCreate while the process lives; only the first
	 * creation always calls upDateSchedule.
	 */
	private static boolean mFirstTimeCreated = true;
	/**
	 * True when the stored release date is older than RELEASE_DATE; the updated-date getters then
	 * return the epoch, so any server copy counts as newer.
	 */
	private static boolean mFreshInstalled = false;
	/**
	 * Set only when a schedule file could be opened; onCreate builds the view only if it is true.
	 */
	private static boolean mScheduleRead = false;
    /**
     * Re-entry guard for readSchedule; every exit path of that method resets it to false.
     */
    private static boolean mScheduleLock = false;  // avoid multiple reads of CSV file

	/**
	 * Compared in onCreate with the "ReleaseDate" preference; an absent or older stored value
	 * makes all other stored settings ignored once.
	 */
	public static final GregorianCalendar RELEASE_CAL = new GregorianCalendar(2013,Calendar.SEPTEMBER,30);
	public static final Date RELEASE_DATE = RELEASE_CAL.getTime();
	
	/**
	 * Snapshot of "today" used by every date comparison below; it is refreshed only by
	 * setCalToday, so it can grow stale while the process lives.
	 */
	private static Calendar mToday = Calendar.getInstance();
	/**
	 * Index 0 is null so that Calendar.DAY_OF_WEEK values, 1 for Sunday up to 7 for Saturday,
	 * index the array directly.
	 */
	private static String mArrNamesOfDayOfWeek[] = {
    	null,
		"Sonntag",      // 1
		"Montag",
		"Dienstag",
		"Mittwoch",
		"Donnerstag",
		"Freitag",
		"Samstag"       // 7
	};
	/**
	 * Zero-based like Calendar.MONTH, so index 0 is "Januar".
	 */
	private static String mArrNamesOfMonths[] = {
		"Januar",
		"Februar",
		"März",
		"April",
		"Mai",
		"Juni",
		"Juli",
		"August",
		"September",
		"Oktober",
		"November",
		"Dezember"
	};
	/**
	 * Display text for the server's Last-Modified time of each schedule, such as "5.Oktober 9:07",
	 * mirrored in preferences.
	 */
	private static String mModifiedTeacher = "",
	        mModifiedPublic  = "";
	private static Boolean mIsScheduleUptoDate = false;  // has the trying to get an update been true?
	private static Boolean mIsTeacher = false;

	private static final int NO_OF_MONTH_DISP_NEXT_SCHOOLYEAR = 6;
	/**
	 * Entry text used when a CSV line holds a date but no appointment fields.
	 */
	public static final String DATELESS_DAY = "Terminfreier Tag";
    
	/**
	 * Preferences from getPreferences, which are private to this activity; all keys below live
	 * there.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * Called only after the password was verified against the server. It persists the role and
	 * password, and also sets the static copies used by openHttpConnection.
	 */
	public void setIsTeacher(String parPW) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("IsTeacher", true);
		editor.putString("TeacherPW", parPW);
		editor.commit();
		mIsTeacher = true;
		mTeacherPW = parPW;
	}
	void showPWNotCorrect() {
		Toast pwNotCorrectToast = Toast.makeText(this,"Passwort ist nicht korrekt.", Toast.LENGTH_SHORT);
		pwNotCorrectToast.show();
	}
	
	static Boolean isScheduleUptoDate() {
		return mIsScheduleUptoDate;
	}

	/**
	 * Needs a network because the password is checked against the server. OK hands the trimmed
	 * input to AccessAsyncCheckPW, whose onPostExecute switches the role and reloads only when the
	 * server answered 200.
	 */
	public void setIsTeacherIfnotAlreadySet() {
		if (!mIsTeacher) {
			Log.v(TAG,"Option Teacher selected.");
			ConnectivityManager cm = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork == null) {
				Toast toastNoInternetConnection = Toast.makeText(this,"Keine Internetverbindung, "
						+"Auswahl der Option Lehrer nicht möglich.", Toast.LENGTH_SHORT);
				toastNoInternetConnection.show();
			} else {   // Internet connection is there
				// Show alert dialog to enter Password
			    AlertDialog.Builder alertPWDialog = new AlertDialog.Builder(this);
			    alertPWDialog.setTitle("Nur für Lehrer."+System.getProperty ("line.separator")
						+"Passwort erforderlich.");
			    alertPWDialog.setMessage("Bitte Passwort eingeben.");
				final EditText editTextPassword = new EditText(this);
				editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    alertPWDialog.setView(editTextPassword);
			    alertPWDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int buttonId) {
			          // Read new PW.
			          String strNewPW = editTextPassword.getText().toString().trim();
			          Log.v(TAG,"Password entered");
						// The check makes a network request, so it runs off the UI thread.
						new AccessAsyncCheckPW().execute(strNewPW);
			        }
			      });
			      alertPWDialog.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
			            // Canceled.
			          }
			        });
			    alertPWDialog.show();
			}
		} else {
			Toast toastAlreadySet = Toast.makeText(this,"Option Lehrer ist schon ausgewählt.", Toast.LENGTH_SHORT);
			toastAlreadySet.show();
		}
	}
	
	/**
	 * Switching to public keeps the stored teacher password; only the flag is cleared. The update
	 * then reads the public file and starts a download, and the view is rebuilt right away from
	 * the local copy.
	 */
	public void setIsPublicIfnotAlreadySet() {
		if (mIsTeacher) {
			setIsPublic();
			Log.v(TAG,"Option public selected.");
			upDateSchedule();
			Log.v(TAG,"Schedule updated.");
			showNewScheduleView();
			Log.v(TAG,"showNewScheduleView");
		} else {
			Toast toastAlreadySet = Toast.makeText(this,"Option Allgemein ist schon ausgewählt.", Toast.LENGTH_SHORT);
			toastAlreadySet.show();
		}
	}
	
	public void setIsPublic() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("IsTeacher", false);
		editor.commit();
		mIsTeacher = false;
	}
	
	public Boolean isTeacher() {
		return mIsTeacher;
	}
	
	/**
	 * Stores the millisecond time of the last successful download, which openHttpConnection
	 * compares with the server's Last-Modified value.
	 */
	public void setUpdatedTeacher(Long parLongDate) { 
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong("UpdatedDateTeacher", parLongDate);
		editor.commit();
	}
	
	public void setUpdatedPublic(Long parLongDate) { 
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong("UpdatedDatePublic", parLongDate);
		editor.commit();
	}
	
	public void setModifiedTeacher(String parStr) { 
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("ModifiedTeacher", parStr);
		editor.commit();
		mModifiedTeacher = parStr;
	}
	
	public void setModifiedPublic(String parStr) { 
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("ModifiedPublic", parStr);
		editor.commit();
		mModifiedPublic = parStr;
	}
	
	/**
	 * Routes to the key of the current role, so each schedule keeps its own timestamp; the same
	 * holds for setModified.
	 */
	public void setUpdated(Long parLongDate) {
		if (isTeacher()) {
			setUpdatedTeacher(parLongDate);
		} else {
			setUpdatedPublic(parLongDate);
		}
	}
	
	public void setModified(String parStr) {
		if (isTeacher()) {
			setModifiedTeacher(parStr);
		} else {
			setModifiedPublic(parStr);
		}
	}

	public static String getModifiedTeacher() {
		return mModifiedTeacher;
	}
	
	/**
	 * A missing preference also yields 0, so without a successful download the epoch is returned
	 * and any server copy counts as newer.
	 */
	public Date getUpdatedDateTeacher() {
		Date date;
		if (mFreshInstalled) {
			Log.v(TAG,"getUpdatedDateTeacher fresh installed");		
			date = new Date(0);
		} else {
			date = new Date(mPrefs.getLong("UpdatedDateTeacher", 0));
			Log.v(TAG,"UpdatedDateTeacher "+date.toString());
		}
		return date;
	}

	public static String getModifiedPublic() {
		return mModifiedPublic;
	}
	
	public static String getModified() {
		return (mIsTeacher? getModifiedTeacher(): getModifiedPublic());
	}
	
	public Date getUpdatedDatePublic() {
		Date date;
		if (mFreshInstalled) {
			Log.v(TAG,"getUpdatedDatePublic fresh installed");		
			date = new Date(0);
		} else {
			date = new Date(mPrefs.getLong("UpdatedDatePublic", 0));
			Log.v(TAG,"UpdatedDatePublic "+date.toString());
		}
		return date;
	}
	
	private Date getUpdatedDate() {
		return (isTeacher()? getUpdatedDateTeacher(): getUpdatedDatePublic());
	}
	
	private String getFileName2Read() {
		return (isTeacher()? SCHEDULE_TEACHER_FILENAME: SCHEDULE_PUBLIC_FILENAME);
	}

	/**
	 * Verifies a password on a worker thread. mPW is kept only when the check succeeds, so
	 * onPostExecute, on the UI thread, never stores a rejected password.
	 */
	private class AccessAsyncCheckPW extends AsyncTask<String, Void, Boolean> {
		String mPW;
		Boolean mPWisCorrect = false;

		@Override
		protected Boolean doInBackground(String... pws) {
			if (isPasswordCorrect(pws[0])) {
				mPWisCorrect = true;
				mPW = pws[0];
			}
			return mPWisCorrect;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
			Log.v(TAG,"AccessAsyncCheckPW onPostExecute");		
			if (mPWisCorrect) {
				Log.v(TAG,"AccessAsyncCheckPW password correct");
				setIsTeacher(mPW);
				upDateSchedule();
				showNewScheduleView();		
		 	} else {
				showPWNotCorrect();
				Log.v(TAG,"AccessAsyncCheckPW password not correct");
		 	}
	    }
	}

	
	/**
	 * Parses the local copy synchronously first, so something can be shown at once; the download
	 * runs asynchronously and parses again in its onPostExecute only when a new file was written.
	 */
	private void upDateSchedule() {
			// first read stored Schedule file
		readSchedule();
		Log.v(TAG,"readSchedule");
		
			// then check if Internet connection is there
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
		        Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) { // Internet connection is there
				// now open CSV with schedule from Internet, at the end of AsyncTask the schedule is read again
				new AccessAsyncCSV().execute();    // execute in Thread
				Log.v(TAG,"AccessAsyncCSV execute");
		} 
	}
	
	/**
	 * A ScrollView holds a single child, so the old schedule view has to be removed before the
	 * rebuilt one is added. The new view gets the pixel text sizes and the current role.
	 */
	private void showNewScheduleView() {
		ScrollView sc = (ScrollView) findViewById(R.id.scrollid);
		if (mScheduleView != null && sc != null && sc.getChildCount() > 0) sc.removeView(mScheduleView);
		
		mScheduleView = new ScheduleView(this,
				getResources().getDimensionPixelSize(R.dimen.schedule_text_size), 
				getResources().getDimensionPixelSize(R.dimen.monthName_text_size), 
				getResources().getDimensionPixelSize(R.dimen.title_text_size), isTeacher());
		Log.v(TAG,"new ScheduleView");
		if (mScheduleView != null) {
			sc.addView(mScheduleView);
			Log.v(TAG,"addView");
		}
	}
	
 	/**
 	 * Blocking network call, used only from AccessAsyncCheckPW. A GET on the teacher file with
 	 * Basic authentication counts as correct only on HTTP 200; any other code, such as 401, or any
 	 * exception yields false.
 	 */
 	private boolean isPasswordCorrect(String parStr2Check) {
		boolean isCorrect = true;
		HttpURLConnection httpConn;
		  try {
			  URL url = new URL(SCHEDULE_TEACHER_URL);
			  	// sync URL connection
			  URLConnection conn = url.openConnection();
			  httpConn = (HttpURLConnection) conn;
			  Log.v(TAG,"httpConn = (HttpURLConnection) conn");
			  
			  httpConn.setAllowUserInteraction(false);
			  httpConn.setInstanceFollowRedirects(true);
			  httpConn.setRequestMethod("GET");
			  	// Basic authentication
			  String strAuth = SCHEDULE_AUTH_USER+":"+parStr2Check;
			  Log.v(TAG,"Authentication user "+SCHEDULE_AUTH_USER);
			  // NO_WRAP keeps line breaks out of the header value; the bytes come from the
			  // platform default charset.
			  String basicAuth = "Basic " + new String(Base64.encode(strAuth.getBytes(), Base64.NO_WRAP));
			  httpConn.setRequestProperty("Authorization", basicAuth);
			  
			  Log.v(TAG, "try connect");
			  httpConn.connect();
			  Log.v(TAG,"httpConn.connect");
				int iCheckConn=httpConn.getResponseCode();
				Log.v(TAG,"httpResponseCode = "+iCheckConn);
				if (iCheckConn != HttpURLConnection.HTTP_OK) {
					isCorrect = false; 
				} 		
		} catch (Exception e) {
			Log.v(TAG,"Exception in isPasswordCorrect "+e.getMessage());  
			isCorrect = false;
		}
		return isCorrect;
	}
		
	/**
	 * Order matters here: mToday is refreshed before any date check, the release check decides
	 * whether stored settings are trusted, and setContentView has to run before
	 * showNewScheduleView because that method looks up the scroll view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"super.onCreate");
		setCalToday();
		mPrefs = getPreferences(MODE_PRIVATE);
		
			// is saved Release Date before the current release date?
		Date savedRelDate = new Date(mPrefs.getLong("ReleaseDate", 0));
		// A missing "ReleaseDate" reads as 0, the epoch, which is before RELEASE_DATE, so a first
		// install also lands here and skips loading role, password and modified texts.
		if (savedRelDate.before(RELEASE_DATE)) {  // fresh install
			Log.v(TAG,"new Version with Releasedate "+RELEASE_DATE.toString());
			mFreshInstalled = true;
		} else {
			mModifiedTeacher = mPrefs.getString("ModifiedTeacher", "");
			Log.v(TAG,"mModifiedTeacher "+mModifiedTeacher);
			mModifiedPublic = mPrefs.getString("ModifiedPublic", "");
			Log.v(TAG,"mModifiedPublic "+mModifiedPublic);
			mIsTeacher = mPrefs.getBoolean("IsTeacher", false);
			Log.v(TAG,"mIsTeacher "+mIsTeacher);
			mTeacherPW = mPrefs.getString("TeacherPW", "");
			Log.v(TAG,"mTeacherPW read from preferences");
		}
		// Writing the current release date means that only the first start of this release counts
		// as fresh.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong("ReleaseDate", RELEASE_DATE.getTime());
		editor.commit();
		
		if (mFirstTimeCreated) {
			Log.v(TAG,"first Time created");
			mOptionFinishedUsed = false;
			mScheduleRead = false;
			upDateSchedule();
		} else {
		  	// The parsed schedule is tied to the screen width given to AppointmentSchedule.create,
		  	// so a width change, for example after rotation, forces a fresh parse without a
		  	// download.
		  	DisplayMetrics metrics = getResources().getDisplayMetrics();
			if (metrics.widthPixels != AppointmentSchedule.getWidthPixel()) {
				Log.v(TAG,"Width of Screen changed.");
				mScheduleRead = false;
				readSchedule();
			} else {
				if (mOptionFinishedUsed) {   // activity has been closed by
				                             // 'finish'
					mScheduleRead = false;
					upDateSchedule();
				}
			}
			Log.v(TAG,"onCreate again");
		}
		setContentView(R.layout.activity_main);
		Log.v(TAG,"setContentView");
		if (mScheduleRead) {
			showNewScheduleView();				
		}
		mFirstTimeCreated = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Unknown items go to the superclass; only those can return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean itemHandled = true;
	    switch (item.getItemId()) {
	        case R.id.menu_impressum:
				Log.v(TAG,"start ActivityImpressum");
	            Intent intent = new Intent(this, ActivityImpressum.class);
	            startActivity(intent);
	            break;
	        case R.id.menu_about:
				Log.v(TAG,"start ActivityAbout");
	            intent = new Intent(this,ActivityAbout.class);
	            startActivity(intent);
	            break;
	        case R.id.menu_teacher:
				setIsTeacherIfnotAlreadySet();
	            break;
	        case R.id.menu_public:
				setIsPublicIfnotAlreadySet();
	            break;
	        case R.id.menu_stop:
				// The flag is static and outlives finish(), so the next onCreate in this process
				// runs a full update.
				mOptionFinishedUsed = true;
	        	finish();
	            break;
	        default:
	        	itemHandled = super.onOptionsItemSelected(item);
	        	break;
	    }
		return itemHandled;
	    }
	
	static void setCalToday() {
		mToday = Calendar.getInstance();
	}

	/**
	 * Expects day, month and year strings, with a 1-based month, and compares them with mToday.
	 * Non-numeric parts return false; for example {"30","09","2013"} matches only on 30 September
	 * 2013.
	 */
	public static boolean checkIfToday(String []parReadDate) {
		boolean isToday = true;
		int iDayOfMonth, iMonth, iYear;
		try {
			iDayOfMonth = Integer.parseInt(parReadDate[0]);
			iMonth = Integer.parseInt(parReadDate[1]);
			iYear = Integer.parseInt(parReadDate[2]);
		} catch (NumberFormatException nfe) {
			Log.d(TAG, "Could not parse " + nfe);
			return false;
		}
		if (iDayOfMonth != mToday.get(Calendar.DAY_OF_MONTH) 
				|| iMonth != (mToday.get(Calendar.MONTH)+1)
				|| iYear != mToday.get(Calendar.YEAR)) isToday = false;
		return isToday;
	}
	
	static boolean isWeekend(int parDay) {
		return (parDay == Calendar.SATURDAY || parDay == Calendar.SUNDAY);
	}
	
	/**
	 * The target is 31 August of the current year, or of the next year once July is reached. The
	 * new calendar keeps the current time of day, so the difference is close to whole days.
	 * Example: from 1 June it is 30+31+30 = 91 days, plus 1 for 31 August itself, so 92.
	 */
	public static int getNoOfDaysUntilEndOfAug() {
		int iCurrentYear = mToday.get(Calendar.YEAR);
		GregorianCalendar calEndOfNextAug = new GregorianCalendar();
		if (mToday.get(Calendar.MONTH) >= Calendar.JULY) {
			calEndOfNextAug.set(iCurrentYear+1, Calendar.AUGUST, 31);
		} else {
			calEndOfNextAug.set(iCurrentYear, Calendar.AUGUST, 31); 
		}
		long lDiffInMs = calEndOfNextAug.getTimeInMillis() -  mToday.getTimeInMillis();
		int noOfDays = (int)TimeUnit.MILLISECONDS.toDays(lDiffInMs);
		noOfDays++; // to have 31st august also
		Log.v(TAG,"Number of Days until end of august:"+noOfDays);
		return noOfDays;
	}
		
	/**
	 * Counts the months from the current one through August, with the same July boundary. Example:
	 * July (6) gives 11-6+1+8 = 14, that is July to December plus January to August; March (2)
	 * gives 7-2+1 = 6.
	 */
	public static int getNoOfMonthsUntilEndOfAug() {
		int iNoOfMonth;
		if (mToday.get(Calendar.MONTH) >= Calendar.JULY) {
			iNoOfMonth = (Calendar.DECEMBER-mToday.get(Calendar.MONTH))+1 + 8;
		} else {
			iNoOfMonth = (Calendar.AUGUST-mToday.get(Calendar.MONTH))+1;
		}
		return iNoOfMonth;
	}
	
	/**
	 * Matches only "31.08.<year>", with the year chosen by the July boundary. In September 2013,
	 * "31.08.2014" is true and "31.08.2013" is false; readSchedule stops adding lines once this
	 * holds.
	 */
	public static boolean checkIfEndOfAug(String parDate) {
		boolean isEndOfAug = true;
		int iYear2Check = mToday.get(Calendar.YEAR);
		if (mToday.get(Calendar.MONTH) >= Calendar.JULY) {
			iYear2Check++; // end of August is next year
		}
		String[] strArrDateParts = parDate.split("\\.");

		if (strArrDateParts.length < 3
				|| strArrDateParts[0].charAt(0) != '3'
				|| strArrDateParts[0].charAt(1) != '1'
				|| strArrDateParts[1].charAt(0) != '0'
				|| strArrDateParts[1].charAt(1) != '8'
				|| !strArrDateParts[2].equalsIgnoreCase(Integer.toString(iYear2Check))
				) isEndOfAug = false;
		return isEndOfAug;
	}

	/**
	 * Dates are "day.month.year" with a 1-based month, so one is subtracted for GregorianCalendar.
	 * Example: "01.09.2013" gives Calendar.SUNDAY (1); an unparsable date gives MONDAY.
	 */
	static int getDayOfWeek(String parDate) {
	    	// extracts day of week from read date in CSV
	    int iDayOfMonth, iMonth, iYear;
		String[] strArrReadDate = parDate.split("\\.");
	   	int dayOfWeek = Calendar.MONDAY;     // if date can't be read from CSV, it is considered to be monday
	   	if (strArrReadDate.length >= 3) {
			try {
				iDayOfMonth = Integer.parseInt(strArrReadDate[0]);
				iMonth = Integer.parseInt(strArrReadDate[1]);
				iYear = Integer.parseInt(strArrReadDate[2]);
			} catch (NumberFormatException nfe) {
				return dayOfWeek;
			}
	   	    GregorianCalendar calReadDay = new GregorianCalendar(iYear, iMonth-1, iDayOfMonth);
	   	    dayOfWeek = calReadDay.get(Calendar.DAY_OF_WEEK);
	    }		
	    return dayOfWeek;
	}
	
	static String getNameOfDayOfWeek(String parDate) {
	    return mArrNamesOfDayOfWeek[getDayOfWeek(parDate)];
	}

	/**
	 * Returns the 1-based month from "day.month.year", or 1 when the string has fewer than three
	 * parts or a non-numeric month.
	 */
	static int getNoOfMonth(String parDate) {
		int iMonth;
		int noOfMonth = 1;     // if date can't be read from CSV, month 1 is used
		String[] strArrReadDate = parDate.split("\\.");
	   	if (strArrReadDate.length >= 3) {
			try {
				iMonth = Integer.parseInt(strArrReadDate[1]);
			} catch (NumberFormatException nfe) {
				return noOfMonth;
			}
	   	    noOfMonth = iMonth;
	    }		
	    return noOfMonth;
	}

	/**
	 * Same parsing as getNoOfMonth for the third part, with 1 as fallback.
	 */
	static int getYear(String parDate) {
		int iYear;
		int year = 1;     // if date can't be read from CSV, year 1 is used
		String[] strArrReadDate = parDate.split("\\.");
	   	if (strArrReadDate.length >= 3) {
			try {
				iYear = Integer.parseInt(strArrReadDate[2]);
			} catch (NumberFormatException nfe) {
				return year;
			}
	   	    year = iYear;
	    }		
	    return year;
	}
	
	/**
	 * The index is zero-based, as from Calendar.MONTH.
	 */
	static String getNameOfMonth(int parNoOfMonth) {
	    return mArrNamesOfMonths[parNoOfMonth];
	}

	static String getNameOfDayOfWeek(int parNoOfDayOfWeek) {
	    return mArrNamesOfDayOfWeek[parNoOfDayOfWeek];
	}

	/**
	 * getFileStreamPath resolves into the same private directory that openFileOutput writes to in
	 * AccessAsyncCSV.
	 */
	public boolean existsFileinDataDir(String parFileName) {
		File file = getBaseContext().getFileStreamPath(parFileName);
		return file.exists();
	}

	/**
	 * Uses the mToday snapshot, not the live clock; minutes get two digits and hours do not, so
	 * 9:05 gives "9 Uhr 05".
	 */
	public static String getCurrentTimeOfDay() {
		String s1 ="";
		s1 += mToday.get(Calendar.HOUR_OF_DAY);
		s1 += " Uhr ";
		String sMin2Digits = "";
		int iCurrMin = mToday.get(Calendar.MINUTE);
		if (iCurrMin < 10) {
			sMin2Digits += "0"+iCurrMin;
		} else {
			sMin2Digits += iCurrMin;
		}
		s1 += sMin2Digits;
		return s1;
	}

	/**
	 * Gives the day of month and the month name from mToday, such as "30.September"; the weekday
	 * is not included.
	 */
	static String getTodaysDayOfWeekAndMonth() {
		String s1 = mToday.get(Calendar.DAY_OF_MONTH)+".";
		s1 += mArrNamesOfMonths[mToday.get(Calendar.MONTH)];
		return s1;
	}

	/**
	 * Same format as above for any date, such as "5.Oktober"; openHttpConnection uses it for the
	 * modified text.
	 */
	static String getDayOfWeekAndMonth(Date parDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parDate);
		String s1 = cal.get(Calendar.DAY_OF_MONTH)+".";
		s1 += mArrNamesOfMonths[cal.get(Calendar.MONTH)];
		return s1;
	}

	////////////// Methods used for opening schedule file

	private boolean isFirstLineValid(String firstLine) {
		// A valid header needs at least two semicolon fields, and its first field has to occur in
		// "MoDiMiDoFrSaSo": "Mo;..." passes, "Datum;..." does not.
		if (firstLine == null) {   // empty file
			return false;
		}
		String[] splitArray = firstLine.split(";");
		if (splitArray.length > 1) {
			return "MoDiMiDoFrSaSo".contains(splitArray[0]);
		} else {
			return false;
		}
	}

	/**
	 * Decodes with the same ISO-8859-1 charset as the data-directory path. Returns null on
	 * failure, and sets mScheduleRead only when the asset opened.
	 */
	BufferedReader openCSVinAssets(String filename2Read) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(getAssets().open(filename2Read), "iso-8859-1"));
			Log.v(TAG, filename2Read+" read from assets dir");
			mScheduleRead = true;
		} catch (Exception e) {
			Log.v(TAG, "IOException opening CSV file in assets dir");
			reader = null;
		}
		return reader;
	}

	/**
	 * Runs on the UI thread. The private file of the current role is preferred over the bundled
	 * asset, but only if its header line is valid. Lines are then skipped until the one dated
	 * today; from that line on, each row is added to AppointmentSchedule until 31 August of the
	 * target year. If no line matches today, AppointmentSchedule.create is not called here and
	 * nothing is added.
	 */
	private void readSchedule() {
        if (mScheduleLock) {
			Log.v(TAG, "mScheduleLock = true, return");
        } else {
			mScheduleLock = true;
			BufferedReader bufReadCSV = null;
			String filename2Read = getFileName2Read();
			boolean readFromDataDir = false;
			File csvFile = new File(getFilesDir(), filename2Read);
			if (csvFile.exists()) { // open in data dir
				try {
					bufReadCSV = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(csvFile)),
							"iso-8859-1"));
					Log.v(TAG, filename2Read + " read from data dir");
					readFromDataDir = true;
					mScheduleRead = true;
				} catch (Exception e) {
				    Log.v(TAG, "IOException opening CSV file in data dir");
				}
			}
			if (!readFromDataDir) {   // open CSV in assets dir
			    bufReadCSV = openCSVinAssets(filename2Read);
			}
			Boolean bDateOfTodayFound = false;
			try {	// Check if 1st line is ok
				String strReadLine = bufReadCSV.readLine();
				// Only a downloaded file falls back to the asset; the asset's own header is not
				// checked, and its first line is consumed by the next readLine as if it were data.
				if (!isFirstLineValid(strReadLine) && readFromDataDir) {   // invalid 1st line, fall back to CSV in assets dir
					bufReadCSV.close();
					bufReadCSV = openCSVinAssets(filename2Read);
					if (bufReadCSV == null) {
						mScheduleLock = false;
						return;
					}
				}
				strReadLine = bufReadCSV.readLine();   // read lines until the date of today is found
				while (strReadLine != null) {
					String[] strArrLineParts = strReadLine.split(";");
					// The date sits in the second field; the first field is not passed on.
					if (strArrLineParts.length > 1) {        // Line with a valid time stamp
						String[] strArrReadDate = strArrLineParts[1].split("\\.");
						if (strArrReadDate.length > 2) {
							bDateOfTodayFound = checkIfToday(strArrReadDate);
							if (bDateOfTodayFound) {
								Log.v(TAG, "bDateOfTodayFound");
								break;
							}
						}
					}
					strReadLine = bufReadCSV.readLine();
				}

				if (bDateOfTodayFound) {
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// Created only once today's line is found, sized for the days up to the end of
					// August and for the current width, which onCreate later compares.
					AppointmentSchedule.create(this, getNoOfDaysUntilEndOfAug(), metrics.widthPixels);
					// The line that matched today is still in strReadLine, so it becomes the first
					// day added.
					while (strReadLine != null) {
						String[] strArrLineParts = strReadLine.split(";");
						// Passes fields 1 to 5 and drops the rest; for example "Mo;30.09.2013;A;B"
						// becomes {"30.09.2013","A","B"}. A line with only a date gets
						// DATELESS_DAY.
						if (strArrLineParts.length >= 6) {
							AppointmentSchedule.addScheduleDay(new String[]{strArrLineParts[1], strArrLineParts[2],
									strArrLineParts[3], strArrLineParts[4], strArrLineParts[5]});
						} else if (strArrLineParts.length == 5) {
							AppointmentSchedule.addScheduleDay(new String[]{strArrLineParts[1], strArrLineParts[2],
									strArrLineParts[3], strArrLineParts[4]});
						} else if (strArrLineParts.length == 4) {
							AppointmentSchedule.addScheduleDay(new String[]{strArrLineParts[1], strArrLineParts[2],
									strArrLineParts[3]});
						} else if (strArrLineParts.length == 3) {
							AppointmentSchedule.addScheduleDay(new String[]{strArrLineParts[1], strArrLineParts[2]});
						} else if (strArrLineParts.length == 2) {
							AppointmentSchedule.addScheduleDay(new String[]{strArrLineParts[1], DATELESS_DAY});
						} else {
							Log.v(TAG, "Date not added:" + strReadLine);
						}
						// The end-of-August line is added before the loop stops, so it is
						// included.
						if (strArrLineParts.length > 1 && checkIfEndOfAug(strArrLineParts[1])) {
							Log.v(TAG, strArrLineParts[1] + " end of August reached");
							break;
						}
						strReadLine = bufReadCSV.readLine();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				mScheduleLock = false;
				return;
			}
			Log.v(TAG, "Nr Of Schedule Days "+AppointmentSchedule.getNrOfScheduleDays());
			try {
				bufReadCSV.close();
			} catch (Exception e) {
				Log.v(TAG,"Problem closing");
			}
			mScheduleLock = false;
		}
	}


	//////////////////// HTTP Connection and AsyncTask

	private void invalidateScheduleView() {
		if (mScheduleView != null)	mScheduleView.invalidate();
	}
	 /**
	  * Called from AccessAsyncCSV on a worker thread. It picks URL and authentication by role and
	  * returns a stream only for HTTP 200 when the server copy is newer than the last download. It
	  * returns null for any other code or when the copy is up to date, and wraps every failure
	  * into one IOException.
	  */
	 private InputStream openHttpConnection() throws IOException {
	    InputStream is=null;
	    Boolean withAuth = false;
	    HttpURLConnection httpConn;
	      URL url;
	      if (isTeacher()) {
	          url = new URL(SCHEDULE_TEACHER_URL);
	          withAuth = true;
	          } else {
	          url = new URL(SCHEDULE_PUBLIC_URL);
	          }
	      URLConnection conn = url.openConnection();
	      Log.v(TAG,"url.openConnection()");
	      try {
	          httpConn = (HttpURLConnection) conn;
	          httpConn.setAllowUserInteraction(false);
	          httpConn.setInstanceFollowRedirects(true);
	          httpConn.setRequestMethod("GET");
	          if (withAuth) {
	                    // Basic authentication
	               String strAuth = SCHEDULE_AUTH_USER+":"+mTeacherPW;
	               String basicAuth = "Basic " + new String(Base64.encode(strAuth.getBytes(), Base64.NO_WRAP));
	               httpConn.setRequestProperty("Authorization", basicAuth);
	                 }
	          httpConn.connect();
	            Log.v(TAG,"httpConn.connect");
	        
	            int iCheckConn=httpConn.getResponseCode();
	            Log.v(TAG,"httpResponseCode = "+iCheckConn);
	            if (iCheckConn == HttpURLConnection.HTTP_OK) {  // 200
		           long lDateModified = httpConn.getLastModified();
		           // Without a Last-Modified header the comparison is skipped and the file is
		           // always downloaded.
		           if (lDateModified == 0) {
	            	   Log.v(TAG,"no modfied date");
		           } else {
		        	   Date dateModified = new Date(lDateModified);
		        	   Log.v(TAG,"Last-Modified: "+dateModified);
		        	   
		        	   Log.v(TAG,"UpdatedDate: "+getUpdatedDate());
		        	   // getUpdatedDate is the time of the last successful download of this role,
		        	   // or the epoch after a fresh install, so an older server copy needs no
		        	   // transfer.
		        	   if (dateModified.before(getUpdatedDate())) {  // schedule is Up to date 
		        		   mIsScheduleUptoDate = true;  // If HTTP READ fails, InvalidateView will be called 
				        	   Log.v(TAG,"Schedule is up to date."); // in onPostExecute
		        		   return null;
		        	   } else {
		        		   		   // take date and time from dateModified
		        		   Calendar cal = Calendar.getInstance();
		        		   cal.setTime(dateModified);
		        		   int iHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		        		   int iMinute = cal.get(Calendar.MINUTE);
		        		   // Pads minutes to two digits, so 9:05 becomes "5.Oktober 9:05"; the
		        		   // modified text is stored before the body is read.
		        		   if (iMinute < 10) {
				        	   setModified(getDayOfWeekAndMonth(dateModified)
					        			   +" "+iHourOfDay+":0"+iMinute); 
		        		   } else {
				        	   setModified(getDayOfWeekAndMonth(dateModified)
					        			   +" "+iHourOfDay+":"+iMinute); 
		        		   }
		        	   			}	
		        }
            	is = httpConn.getInputStream();
            	Log.v(TAG,"httpConn.getInputStream");
	            }
	      } catch (Exception e) {
	                Log.v(TAG,"Exception "+e.getMessage());  
	                throw new IOException("Error connecting");            
	       }
          if (is == null) Log.v(TAG,"openHttpConnectionWithAuth: InputStream == null");
	     
	    return is;
	 }
	 
 /**
  * Downloads the schedule of the current role on a worker thread and copies it over the private
  * file. onPostExecute, back on the UI thread, parses and redraws only after a complete copy.
  */
 private class AccessAsyncCSV extends AsyncTask<String, Void, InputStream> {
	    Boolean mUpdated = false;

	    @Override
	    protected InputStream doInBackground(String... urladds) {
	    	InputStream inputStream = null;
	    	// The role is read again here, so a role switch before the task starts decides the
	    	// target file.
	    	String outputFileName = SCHEDULE_PUBLIC_FILENAME;
	    	try {
	            if (isTeacher()) {
	            	outputFileName = SCHEDULE_TEACHER_FILENAME;
		    	}
	            inputStream = openHttpConnection();
				Log.v(TAG,"AccessAsyncCSV openHttpConnection");		
		        	// open file in data dir
	        	if (inputStream != null) {	  	        		
	        		FileOutputStream fos = null;
		        	try {
    	        		fos = openFileOutput(outputFileName, MODE_PRIVATE);
    	        		byte [] bufOutput = new byte[1024];
    	        		int iBufOutputLen;
    	        		// read returns -1 at the end of the stream, so the loop ends there; the
    	        		// file is overwritten from the start because openFileOutput was opened
    	        		// without append.
    	        		while ((iBufOutputLen = inputStream.read(bufOutput)) > 0 ) {
    	        			fos.write(bufOutput,0,iBufOutputLen);
    	        		}
    	        		// Set only after the whole body was written; the catch block below deletes
    	        		// a partial file so readSchedule never sees a truncated schedule.
    	        		mUpdated = true; // Read from http was successful
    	        		mIsScheduleUptoDate = true;
		                Log.v(TAG,"AccessAsyncCSV "+outputFileName+" written to data dir");
		        		fos.close();
        				inputStream.close();
        			} catch (Exception e) {
        		            Log.v(TAG,"Problems writing "+outputFileName);
        		            try {
        		            	inputStream.close();
        		            	if (fos != null) {
        		            		fos.close();
        		            		deleteFile(outputFileName);   // no partly written schedule remains
        		            	}
        		            } catch (IOException e2) {
        		            	Log.v(TAG,"Problem closing");
        		            }
        		            inputStream = null;
        			}	
               	} else {
		              Log.v(TAG,"AccessAsyncCSV: inputStream== null");
	        	}   
	      } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        finally {
	           	return inputStream;
	        }
			
	    }

	    // onPostExecute reads the updated schedule and refreshes the view
	    @Override
	    protected void onPostExecute(InputStream result) {
	        super.onPostExecute(result);
			Log.v(TAG,"AccessAsyncCSV onPostExecute");
	        // The updated time is the local time of the download, not the server's Last-Modified,
	        // so the next openHttpConnection compares the server time against this moment.
	        if (mUpdated) {
	    		readSchedule();
				Log.v(TAG,"AccessAsyncCSV readSchedule");		
	        	setCalToday();
	        	setUpdated(MainActivity.mToday.getTimeInMillis());
	        	invalidateScheduleView();
	        } else {
	        	// No new file was written, but the view is redrawn when the server reported an
	        	// up-to-date copy.
	        	if (mIsScheduleUptoDate) {	
	        		invalidateScheduleView();
	        	}
				Log.v(TAG,"AccessAsyncCSV no update");
	        }
	    }

	}

				 
}
