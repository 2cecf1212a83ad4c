/*
 * Starts the app as a launcher would and saves its first screen as a PNG, with the steps in a
 * fixed order. The server and proxy properties must exist before the activity's start-up update
 * sends requests, and the single-thread executor must be installed first so that those tasks can
 * be awaited. The activity is built from the manifest's launch intent. The executor is shut down
 * and awaited, then the main looper is idled to deliver the results, and only after that is the
 * decor view drawn into a bitmap.
 */
package de.selvitia.fnrtermine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SchoolServer;

// Startet die App unter Robolectric wie der Launcher eines Geraets: die Activity des
// Launcher-Eintrags im Manifest, gegen den Ersatz des Schulservers (stubs/SchoolServer.java) mit den
// mitgelieferten Terminplaenen (oder denen aus -Dplans=<Ordner>). Nach dem Update beim Start wird
// der Bildschirm in target/screen.png gespeichert. Kein Test der Testsuite:
//   mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The plans and password system properties override these defaults.
		HttpServer server = SchoolServer.start(0, new File(System.getProperty("plans", "src/main/assets")),
				System.getProperty("password", "geheim"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// the app's AsyncTasks run on this thread, so that the end of the update can be awaited
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// shutdown lets the queued tasks finish while refusing new ones; awaitTermination returns
		// after at most 30 seconds, finished or not.
		background.shutdown();
		background.awaitTermination(30, TimeUnit.SECONDS);
		// Runs what the finished tasks posted back to the main thread, so the drawn screen shows
		// the updated plan.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Uses the decor view's size after layout; a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		server.stop(0);
		System.out.println(launcher.getSimpleName() + " gestartet, Bildschirm in target/screen.png");
	}
}
