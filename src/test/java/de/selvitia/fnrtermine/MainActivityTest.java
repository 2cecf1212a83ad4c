/*
 * Drives MainActivity, ActivityAbout and ActivityImpressum under Robolectric against a local
 * SchoolServer that serves plan files from a temporary folder, shared by all tests. Before each
 * test, setUp routes HTTP through that server, empties its folder, makes AsyncTasks run on the
 * calling thread and resets the static fields of MainActivity and AppointmentSchedule by
 * reflection, so every test starts as a fresh process. Each test writes plans in the school's CSV
 * layout, starts the activity, clicks menu items or enters the password, and then checks the
 * static schedule, the preferences, the stored files and the toasts.
 */
package de.selvitia.fnrtermine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.SchoolServer;

// Text is measured as drawn, so that long entries wrap as on a device (320 px wide here)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * The server is started with this password, so enterPassword with it is expected to succeed
	 * and any other text to fail.
	 */
	private static final String PASSWORD = "geheim";
	private static final String LONG_ENTRY = "Schulaufgabe in Mathematik für alle Klassen der Jahrgangsstufe 7";
	private static File serverDir;
	private static HttpServer server;
	private Context context;

	@BeforeClass
	public static void startServer() throws IOException {
		serverDir = Files.createTempDirectory("schoolserver").toFile();
		// Port 0 lets the system choose a free port; setUp reads it back through getAddress.
		server = SchoolServer.start(0, serverDir, PASSWORD);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// the app's requests go to the stand-in; its tasks run in order
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Both proxy properties send the app's plain HTTP requests to the local server, whatever
		// host its URLs name.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Plans written by one test would otherwise still be served in the next.
		for (File file : serverDir.listFiles()) {
			file.delete();
		}
		// With Runnable::run, a task's background part is done before execute returns; its result
		// still reaches the UI only when the main looper is idled, which start and select do.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		newProcess();
		context = RuntimeEnvironment.getApplication();
	}

	// MainActivity and AppointmentSchedule keep their state in static fields, as one process does;
	// a new process starts with them as declared
	private static void newProcess() throws Exception {
		// Name and value pairs, read two at a time below; each value must fit its field's type or
		// Field.set throws IllegalArgumentException, and a renamed field makes getDeclaredField
		// throw, failing every test.
		Object[] initial = { "mFirstTimeCreated", true, "mFreshInstalled", false, "mScheduleRead", false,
				"mScheduleLock", false, "mIsTeacher", false, "mIsScheduleUptoDate", false, "mModifiedTeacher", "",
				"mModifiedPublic", "", "mScheduleView", null, "mTeacherPW", null, "mOptionFinishedUsed", null };
		for (int i = 0; i < initial.length; i += 2) {
			field(MainActivity.class, (String) initial[i]).set(null, initial[i + 1]);
		}
		field(AppointmentSchedule.class, "mScheduleDays").set(null, null);
		field(AppointmentSchedule.class, "mNrOfItems4Display").set(null, 0);
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		// Needed so that fields not visible from this class can still be read and written.
		field.setAccessible(true);
		return field;
	}

	// a plan as the school writes it: the first line, then a line a day from today on
	private static void writePlan(File file, String... todaysEntries) throws IOException {
		// Header row: an empty first cell, the date column, then four entry columns.
		StringBuilder plan = new StringBuilder(";Datum;Termin 1;Termin 2;Termin 3;Termin 4\n");
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 10; i++) {
			int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the substring from
			// 2*d-2 to 2*d takes that day's two letters; for Wednesday, d is 4 and the range is 6
			// to 8.
			plan.append("SoMoDiMiDoFrSa", 2 * dayOfWeek - 2, 2 * dayOfWeek).append(';').append(date(day));
			// Only the first row, today, gets entries; the other nine rows hold just the day and
			// the date.
			for (int j = 0; i == 0 && j < todaysEntries.length; j++) {
				plan.append(';').append(todaysEntries[j]);
			}
			plan.append('\n');
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Written as ISO-8859-1, so non-ASCII characters in an entry take one byte each.
		Files.write(file.toPath(), plan.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String date(Calendar day) {
		// Same dd.MM.yyyy form the test expects in the date cell of a schedule day.
		return new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
	}

	private File stored(String fileName) {
		return new File(context.getFilesDir(), fileName);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	private void noNetwork() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static MainActivity start() {
		// setup runs create, start and resume; idling then delivers any task results posted to the
		// main thread.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void select(Activity activity, int menuItemId) {
		shadowOf(activity).clickMenuItem(menuItemId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void enterPassword(MainActivity activity, String password) {
		select(activity, R.id.menu_teacher);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ScheduleView scheduleView(Activity activity) {
		return (ScheduleView) ((ScrollView) activity.findViewById(R.id.scrollid)).getChildAt(0);
	}

	private static String todaysEntry() {
		// Index 0 of a schedule day holds its date and index 1 its first entry.
		return AppointmentSchedule.getScheduleDay(0)[1];
	}

	private static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		// Takes the intent off the queue; if nothing was started it is null and the next line
		// fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The activity is built from the captured intent, so it receives exactly what the sender
		// put in.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	// Job 1: the stored plan from today on, long entries wrapped, in the ScrollView
	@Test
	public void showsStoredPlanAtStart() throws Exception {
		writePlan(stored("schueler.csv"), "Elternabend", LONG_ENTRY);
		MainActivity activity = start();
		assertNotNull(scheduleView(activity));
		String[] today = AppointmentSchedule.getScheduleDay(0);
		assertEquals(date(Calendar.getInstance()), today[0]);
		assertEquals("Elternabend", today[1]);
		assertEquals(4, today.length);
		// The long entry is expected to be split across two cells, which gives four cells: date,
		// first entry, and the two parts.
		assertEquals(LONG_ENTRY, today[2] + today[3]);
		// Tomorrow has no entries in the written plan, so it is expected to show DATELESS_DAY.
		assertEquals(MainActivity.DATELESS_DAY, AppointmentSchedule.getScheduleDay(1)[1]);
		// a day without any text is kept empty
		AppointmentSchedule.addScheduleDay(new String[] { null, "" });
		assertEquals(0, AppointmentSchedule.getScheduleDay(AppointmentSchedule.getNrOfScheduleDays() - 1).length);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
	}

	// Job 2: a first start loads the plan from the server
	@Test
	public void firstStartLoadsPlanFromServer() throws Exception {
		File plan = new File(serverDir, "schueler.csv");
		writePlan(plan, "Vom Server");
		// Calendar months count from 0, so month 11 is December; the server sends this time as
		// Last-Modified, and the expected text of getModified follows from it.
		plan.setLastModified(new GregorianCalendar(2026, 11, 1, 8, 5).getTimeInMillis());
		start();
		assertEquals(new String(Files.readAllBytes(plan.toPath())), new String(Files.readAllBytes(stored("schueler.csv").toPath())));
		assertEquals("Vom Server", todaysEntry());
		assertEquals("1.Dezember 8:05", MainActivity.getModified());
		assertTrue(MainActivity.isScheduleUptoDate());
	}

	// Job 2: a plan on the server older than the last update is not loaded
	@Test
	public void olderPlanOnServerIsNotLoaded() throws Exception {
		// Records a public update made just now, so the server file, dated one day back, counts as
		// older.
		prefs().edit().putLong("ReleaseDate", MainActivity.RELEASE_DATE.getTime())
				.putLong("UpdatedDatePublic", System.currentTimeMillis()).commit();
		writePlan(stored("schueler.csv"), "Gespeichert");
		File plan = new File(serverDir, "schueler.csv");
		writePlan(plan, "Vom Server");
		// 24 * 3600 * 1000 is 86,400,000 ms, one day, which still fits in an int.
		plan.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000);
		start();
		assertEquals("Gespeichert", todaysEntry());
		// The schedule is expected to count as up to date even though nothing was downloaded.
		assertTrue(MainActivity.isScheduleUptoDate());
	}

	// Bundled plan: first start without network
	@Test
	public void bundledPlanWithoutNetwork() {
		noNetwork();
		assertNotNull(scheduleView(start()));
	}

	// Bundled plan: a stored file that isn't a plan (an error page, or empty) is not read
	@Test
	public void invalidStoredPlanFallsBackToBundled() throws Exception {
		noNetwork();
		File stored = stored("schueler.csv");
		writePlan(stored, "Gespeichert");
		// Two rounds with no network: the plan with a leading tag, then an empty file.
		for (String content : new String[] { "<html>" + new String(Files.readAllBytes(stored.toPath())), "" }) {
			Files.write(stored.toPath(), content.getBytes());
			// Without this reset, the second round would reuse the statics from the first instead
			// of reading the file again.
			newProcess();
			assertNotNull(scheduleView(start()));
			assertTrue(AppointmentSchedule.getNrOfScheduleDays() > 0);
			for (int i = 0; i < AppointmentSchedule.getNrOfScheduleDays(); i++) {
				// Any day showing the stored entry would mean the invalid file had been read.
				assertNotEquals("Gespeichert", AppointmentSchedule.getScheduleDay(i)[1]);
			}
		}
	}

	// Job 3: the right password switches to the teacher plan
	@Test
	public void teacherPasswordShowsTeacherPlan() throws Exception {
		// Only the teacher file is served, so the public plan gets 404 in this test.
		writePlan(new File(serverDir, "lehrer.csv"), "Konferenz");
		MainActivity activity = start();
		enterPassword(activity, PASSWORD);
		assertTrue(prefs().getBoolean("IsTeacher", false));
		assertEquals(PASSWORD, prefs().getString("TeacherPW", null));
		assertTrue(stored("lehrer.csv").exists());
		assertEquals("Konferenz", todaysEntry());
		assertEquals(true, field(ScheduleView.class, "mIsTeacher").get(scheduleView(activity)));
		// A second selection is expected to show a toast instead of a new dialog.
		select(activity, R.id.menu_teacher);
		assertEquals("Option Lehrer ist schon ausgewählt.", ShadowToast.getTextOfLatestToast());
	}

	// Job 3: a wrong password, and no network, leave the app public
	@Test
	public void wrongPasswordOrNoNetworkStaysPublic() {
		MainActivity activity = start();
		enterPassword(activity, "falsch");
		assertEquals("Passwort ist nicht korrekt.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isTeacher());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		noNetwork();
		select(activity, R.id.menu_teacher);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Keine Internetverbindung, Auswahl der Option Lehrer nicht möglich.", ShadowToast.getTextOfLatestToast());
	}

	// Job 4: back to the public plan
	@Test
	public void publicModeShowsPublicPlanAgain() throws Exception {
		writePlan(new File(serverDir, "schueler.csv"), "Elternabend");
		writePlan(new File(serverDir, "lehrer.csv"), "Konferenz");
		MainActivity activity = start();
		enterPassword(activity, PASSWORD);
		select(activity, R.id.menu_public);
		assertFalse(prefs().getBoolean("IsTeacher", true));
		assertEquals("Elternabend", todaysEntry());
		select(activity, R.id.menu_public);
		assertEquals("Option Allgemein ist schon ausgewählt.", ShadowToast.getTextOfLatestToast());
	}

	// Job 7: quit, start again in the same process, then in a new one
	@Test
	public void quitAndStartAgain() throws Exception {
		File plan = new File(serverDir, "lehrer.csv");
		writePlan(plan, "Konferenz");
		MainActivity activity = start();
		enterPassword(activity, PASSWORD);
		// No newProcess follows, so the next start runs with the statics this one left, and the
		// changed server file is expected to be loaded.
		select(activity, R.id.menu_stop);
		assertTrue(activity.isFinishing());
		writePlan(plan, "Notenkonferenz");
		start();
		assertEquals("Notenkonferenz", todaysEntry());
		String modified = MainActivity.getModified();
		// After the reset, teacher mode and the modification text can only come from what the app
		// stored.
		newProcess();
		assertTrue(start().isTeacher());
		assertEquals(modified, MainActivity.getModified());
		assertEquals("Notenkonferenz", todaysEntry());
	}

	// Job 6: About, and from there Impressum
	@Test
	public void aboutScreen() {
		MainActivity main = start();
		select(main, R.id.menu_about);
		ActivityAbout about = startNext(main, ActivityAbout.class);
		assertEquals(about.getString(R.string.about_head), ((TextView) about.findViewById(R.id.about_head)).getText().toString());
		assertNotNull(((ImageView) about.findViewById(R.id.logo)).getDrawable());
		select(about, R.id.menu_impressum);
		startNext(about, ActivityImpressum.class);
		// Checked after Impressum was started, so the back item still closes this screen.
		select(about, R.id.menu_back);
		assertTrue(about.isFinishing());
	}

	// Job 5: Impressum with links, and from there About
	@Test
	public void impressumScreen() {
		MainActivity main = start();
		select(main, R.id.menu_impressum);
		ActivityImpressum impressum = startNext(main, ActivityImpressum.class);
		assertEquals("Städtische Fridtjof-Nansen Realschule", ((TextView) impressum.findViewById(R.id.schoolname)).getText().toString());
		for (int id : new int[] { R.id.schoolhomepage, R.id.schoolemail }) {
			TextView link = impressum.findViewById(id);
			// Exactly one URLSpan and a LinkMovementMethod are expected, so that the link can be
			// tapped.
			assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
			assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
		}
		select(impressum, R.id.menu_about);
		startNext(impressum, ActivityAbout.class);
		select(impressum, R.id.menu_back);
		assertTrue(impressum.isFinishing());
	}
}
