/*
 * Tests the launcher screen through AppTest's helpers, which launch it, hold its house-ad
 * download, then run that download and move the clock. The tests cover the full-screen window and
 * the wait dialog, house-app slots filled in array order while skipping installed packages, and
 * hidden headers when every package is installed. They also cover an online ad built from a served
 * file, a bundled ad when the download fails or the promoted app is installed, and no ad once
 * paused. The rest cover the offline timer, the rating prompt and back on each screen.
 */
package us.WeltaDex.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountFirstTest extends AppTest {
	/**
	 * Holds the folder served in onlineAdLinksToTheEncodedPackage; JUnit deletes it after each
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void launchScreenIsFullScreenWithItsImagesAndAWaitDialog() {
		AccountFirst activity = launch().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// Each of the six images must have a drawable set.
		for (int id : new int[] { R.id.r, R.id.t, R.id.myads1, R.id.myads2, R.id.myads3, R.id.myads4 }) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());
		// The download is still held, so the latest dialog is the wait dialog.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Please wait", shadowOf(wait).getTitle());
	}

	/** Each slot shows its house app's icon and opens its market page. */
	private void assertSlots(Activity screen, int[] slots, int... houseApps) {
		for (int slot = 0; slot < slots.length; slot++) {
			ImageView image = screen.findViewById(slots[slot]);
			// slots[i] pairs with houseApps[i], an index into housePackages; the icon must come
			// from the matching houseIcons entry.
			assertEquals(AccountFirst.houseIcons[houseApps[slot]], shadowOf(image.getDrawable()).getCreatedFromResId());
			tap(image);
			assertEquals("market://details?id=" + AccountFirst.housePackages[houseApps[slot]], nextLink());
		}
	}

	@Test
	public void houseAppsThatArentInstalledFillTheSlotsInArrayOrder() {
		// With package 1 installed, the four slots get house apps 0, 2, 3 and 4.
		install(AccountFirst.housePackages[1]);
		AccountFirst activity = launch().get();
		assertSlots(activity, new int[] { R.id.myads1, R.id.myads2, R.id.myads3, R.id.myads4 }, 0, 2, 3, 4);
		SettingsActivity settings = tapInto(activity.findViewById(R.id.t), SettingsActivity.class).get();
		assertSlots(settings, new int[] { R.id.app1, R.id.app2, R.id.app3, R.id.app4 }, 0, 2, 3, 4);
		// Where nothing handles market: links, an interstitial is asked for instead.
		shadowOf(app).checkActivities(true);
		int asked = logged("StartApp");
		tap(activity.findViewById(R.id.myads1));
		assertEquals(asked + 1, logged("StartApp"));
	}

	@Test
	public void headersAreHiddenWhenEveryHouseAppIsInstalled() {
		install(AccountFirst.housePackages);
		ActivityController<AccountFirst> launched = launch();
		assertEquals(View.INVISIBLE, launched.get().findViewById(R.id.ads).getVisibility());
		SettingsActivity settings = tapInto(launched.get().findViewById(R.id.t), SettingsActivity.class).get();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.aaa).getVisibility());
	}

	@Test
	public void onlineAdShowsTheDownloadedImageAndCloses() {
		launch();
		// Runs the download task, then idles the main looper without advancing the clock.
		runDownloadAndWait(0);
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertNotNull(((ImageView) ad.findViewById(R.id.full)).getDrawable());
		tap(ad.findViewById(R.id.clos));
		assertFalse(ad.isShowing());
	}

	@Test
	public void onlineAdLinksToTheEncodedPackage() throws Exception {
		File served = folder.newFolder();
		// The expected link keeps only the part before '?', with '&' encoded as %26.
		Files.writeString(new File(served, "fullscreenad.html").toPath(), "com.example.a&b?from=house");
		System.setProperty("house.ads", served.getPath());
		launch();
		runDownloadAndWait(0);
		Dialog ad = ShadowDialog.getLatestDialog();
		tap(ad.findViewById(R.id.full));
		assertEquals("market://details?id=com.example.a%26b", nextLink());
		assertFalse(ad.isShowing());
	}

	@Test
	public void promotedAppInstalledOrFailedDownloadShowsABundledAd() {
		// No such folder makes every download fail with FileNotFoundException.
		System.setProperty("house.ads", "no-such-folder");
		launch();
		assertBundledAdShown();
		Dialog shown = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// 5 s later no further dialog has been shown.
		assertSame(shown, ShadowDialog.getLatestDialog());
		System.clearProperty("house.ads");
		install("com.example.promoted");
		launch();
		assertBundledAdShown();
		// A download still running after 5 s: the timer shows the bundled ad, the late task no other.
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		Dialog timers = ShadowDialog.getLatestDialog();
		assertTrue(timers.isShowing());
		// Runs the late download and taps the timer's ad; the assertSame after it shows the task
		// added no dialog of its own.
		assertBundledAdShown();
		assertSame(timers, ShadowDialog.getLatestDialog());
	}

	private void assertBundledAdShown() {
		runDownloadAndWait(0);
		Dialog ad = ShadowDialog.getLatestDialog();
		assertNotNull(ad.findViewById(R.id.full));
		tap(ad.findViewById(R.id.full));
		String link = nextLink();
		// The link must be the market page of one of the house packages; the link itself is the
		// failure message.
		assertTrue(link, Arrays.stream(AccountFirst.housePackages).anyMatch(p -> link.equals("market://details?id=" + p)));
		assertFalse(ad.isShowing());
	}

	@Test
	public void noOnlineOrBundledAdIsShownOncePaused() {
		// One online case served from the default folder and one failing download.
		for (String served : new String[] { "stubs/house", "no-such-folder" }) {
			System.setProperty("house.ads", served);
			ActivityController<AccountFirst> launched = launch();
			Dialog wait = ShadowDialog.getLatestDialog();
			// Pausing before the download runs; after the download and 5 s, the wait dialog must
			// still be the latest.
			launched.pause();
			runDownloadAndWait(5000);
			assertSame(wait, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void withoutNetworkTheTimerAsksForInternetAndEndsTheWait() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		Dialog wait = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("Turn on the Internet to enjoy all features of the app", ShadowToast.getTextOfLatestToast());
		// The timer also closes the wait dialog.
		assertFalse(wait.isShowing());
	}

	@Test
	public void openAsksForARatingAfterTheFirstTapUntilRated() {
		AccountFirst activity = launch().get();
		View open = activity.findViewById(R.id.r);
		// The first tap goes straight to Thermo.
		tapInto(open, Thermo.class);
		tap(open);
		AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rating request", shadowOf(rating).getTitle());
		// Declining still starts Thermo.
		tap(rating.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(Thermo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(open);
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("market://details?id=us.WeltaDex.Thermometer", nextLink());
		// Rating writes rate = true to the app's preferences, after which later taps open Thermo
		// with no new dialog.
		assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("rate", false));
		Dialog last = ShadowDialog.getLatestDialog();
		tapInto(open, Thermo.class);
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsImageOpensSettings() {
		tapInto(launch().get().findViewById(R.id.t), SettingsActivity.class);
	}

	@Test
	public void backLetsStartAppHandleItThenClosesEachScreen() {
		AccountFirst activity = launch().get();
		ActivityController<?>[] screens = { tapInto(activity.findViewById(R.id.r), Thermo.class),
				tapInto(activity.findViewById(R.id.t), SettingsActivity.class) };
		// Each press logs one more entry under the tag and finishes its screen, and no activity is
		// started afterwards.
		for (Activity screen : new Activity[] { screens[0].get(), screens[1].get(), activity }) {
			int handled = logged("StartApp");
			screen.onBackPressed();
			assertEquals(handled + 1, logged("StartApp"));
			assertTrue(screen.isFinishing());
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
