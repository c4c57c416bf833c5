/*
 * Base for the app's test classes: before each test it routes https through the house-ad server
 * and holds AsyncTasks on download until runDownloadAndWait. After each test it clears house.ads
 * so the next test uses the default folder. The helpers act as the phone would: launch uses the
 * launcher intent, tap idles the main looper after the click, tapInto builds the activity a tap
 * started, and nextLink reads the data of the next started intent.
 */
package us.WeltaDex.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import house.HouseAdServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app as the phone does: AccountFirst from the launcher, the house-ad download held until run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A fresh executor for each test instance; the download's tasks stay queued here until runAll.
	 */
	final PausedExecutorService download = new PausedExecutorService();

	@Before
	public void holdDownload() {
		HouseAdServer.install();
		ShadowPausedAsyncTask.overrideExecutor(download);
	}

	@After
	public void serveShippedAds() {
		System.clearProperty("house.ads");
	}

	void install(String... packages) {
		for (String name : packages) {
			PackageInfo info = new PackageInfo();
			// Only the name is set, which is enough for installed-package lookups.
			info.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	ActivityController<AccountFirst> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails the test unless the launcher intent targets AccountFirst.
		assertEquals(AccountFirst.class.getName(), intent.getComponent().getClassName());
		// setup creates, starts and resumes the activity.
		return Robolectric.buildActivity(AccountFirst.class, intent).setup();
	}

	/** Finishes the download, then lets the given time pass on the main clock. */
	void runDownloadAndWait(long millis) {
		// Running the task before idling lets its result be posted; with 0 ms, only work already
		// due runs.
		download.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void tap(View view) {
		view.performClick();
		// Lets work the click posted to the main thread run before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a view and opens the activity of this app that it started. */
	<T extends Activity> ActivityController<T> tapInto(View view, Class<T> type) {
		tap(view);
		// The next intent the app started; the component check fails if it is a different
		// activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup();
	}

	String nextLink() {
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	static int logged(String tag) {
		// Counts every entry under the tag since the test began, so tests compare counts before
		// and after an action.
		return ShadowLog.getLogsForTag(tag).size();
	}
}
