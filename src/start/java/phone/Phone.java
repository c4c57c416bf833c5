/*
 * Runs the app under Robolectric as a scripted phone session: main runs the single JUnit test
 * run(), which reads one command per line from standard input. Each command is dispatched by
 * command(), which then idles the main looper, and report() compares what Robolectric recorded
 * (started intents, shown dialogs, the toast count, the log list) with what it saw last time,
 * printing only the changes. The screens stack, the showing list and the toasts and logs counters
 * carry that state between commands. AsyncTasks are held on a paused executor and run only on a
 * wait command.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import house.HouseAdServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays the phone. It launches the app as the launcher would, reads one
 * command a line from standard input and prints what the phone shows after each. `help` lists
 * the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	/**
	 * Printed once at start and again for any unknown command; nosensor only matters before start,
	 * because the sensor flag is read only there.
	 */
	private static final String HELP = "installed PACKAGE | offline | nosensor (before start) | start | wait MS | tap [ID] | yes | no"
			+ " | sensor CELSIUS | battery TENTHS | back | save FILE.png";
	/**
	 * Log tags whose new entries report prints as ad requests.
	 */
	private static final List<String> AD_TAGS = List.of("Appnext", "StartApp", "UnityAds");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks queued here do nothing until a wait command calls runAll, so the state before a
	 * download finishes can be inspected and saved.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Top of the stack is the front activity; open pushes, and report pops a screen once it is
	 * finishing.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * Dialogs in the order report first saw them open; the last one is the target of tap with an
	 * ID, yes, no and back.
	 */
	private final List<Dialog> showing = new ArrayList<>();
	/**
	 * Stays true unless nosensor is given, in which case start launches the app with no ambient
	 * temperature sensor.
	 */
	private boolean sensor = true;
	/**
	 * Counts already reported: report prints only toasts and log entries beyond these.
	 */
	private int toasts, logs;

	/** Robolectric's threads outlive the session, so the start ends the JVM itself. */
	public static void main(String[] args) {
		List<Failure> failures = JUnitCore.runClasses(Phone.class).getFailures();
		for (Failure failure : failures) {
			System.out.println(failure.getTrace());
		}
		// Exit status 0 when the test passed, 1 when it failed, so a script can check the session.
		System.exit(failures.isEmpty() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Must precede any https URL the app opens, so its house-ad download is served locally.
		HouseAdServer.install();
		ShadowPausedAsyncTask.overrideExecutor(background);
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// One command per line until end of input.
		for (String line; (line = in.readLine()) != null;) {
			// Splits into the command word and the rest, so "  wait 500 " gives "wait" and "500",
			// and "tap a b" keeps "a b" as one argument.
			String[] words = line.trim().split("\\s+", 2);
			// Blank lines and lines starting with # are skipped without echo or report.
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				command(words[0], words.length > 1 ? words[1] : "");
			} catch (Exception e) {
				System.out.println("  error: " + e);
			}
			report();
		}
	}

	private void command(String name, String arg) throws Exception {
		// Null before start or after the last screen closes.
		Activity front = screens.isEmpty() ? null : screens.peek().get();
		// The most recently opened dialog, since showing is kept in opening order.
		Dialog dialog = showing.isEmpty() ? null : showing.get(showing.size() - 1);
		switch (name) {
		case "installed":
			// Registers a package with only its name set, which is enough for the app's
			// installed-package lookups.
			shadowOf(app.getPackageManager()).installPackage(packageInfo(arg));
			break;
		case "offline":
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			// Nor can the house-ad server be reached: it is pointed at a folder that isn't there.
			System.setProperty("house.ads", "offline");
			break;
		case "nosensor":
			sensor = false;
			break;
		case "start":
			// The sensor is registered before the launch so the activity finds it when it is
			// created.
			if (sensor) {
				shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
			}
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			break;
		case "wait":
			// Order matters: finish the held tasks first, then idle so their posted results run,
			// then advance the clock so timers fire; "wait 5000" moves the main clock by 5 s.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
			break;
		case "tap":
			View view;
			if (arg.isEmpty()) {
				// With no ID, taps the root view of the front screen's layout.
				view = ((ViewGroup) front.findViewById(android.R.id.content)).getChildAt(0);
			} else {
				// Resolves the ID name within the app's package; getIdentifier returns 0 for an
				// unknown name.
				int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
				// An open dialog is searched instead of the screen behind it.
				view = dialog != null ? dialog.findViewById(id) : front.findViewById(id);
			}
			if (view == null) {
				System.out.println("  no view " + arg + " in front");
			} else {
				view.performClick();
			}
			break;
		case "yes":
		case "no":
			((AlertDialog) dialog).getButton(name.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			break;
		case "sensor":
			Sensor ambient = sensorManager().getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			shadowOf(sensorManager()).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(ambient, new float[] { Float.parseFloat(arg) }).setTimestamp(System.nanoTime()).build());
			break;
		case "battery":
			// The temperature extra is in tenths of a degree, so "battery 312" means 31.2 °C;
			// being sticky, it also reaches receivers registered later.
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", Integer.parseInt(arg)));
			break;
		case "back":
			// Back goes to the open dialog first, as on a device.
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				front.onBackPressed();
			}
			break;
		case "save":
			save(front, arg);
			break;
		default:
			System.out.println("  " + HELP);
		}
		// Runs whatever the command posted to the main thread before report looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an activity of the app in front of the current one, as Android does. */
	private void open(Intent intent) throws ClassNotFoundException {
		// Follows Android's order: the old screen pauses, the new one is created, started and
		// resumed by setup, and only then is the old one stopped.
		ActivityController<? extends Activity> behind = screens.peek();
		if (behind != null) {
			behind.pause();
		}
		// The component's class must be an Activity subclass; asSubclass throws otherwise.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.push(Robolectric.buildActivity(type, intent).setup());
		if (behind != null) {
			behind.stop();
		}
	}

	/** Prints what changed on the phone: screens and links started, dialogs, toasts, ad requests. */
	private void report() throws ClassNotFoundException {
		// Drains every intent started since the last report: ones for this app become new screens,
		// while the rest, such as market: links, are printed with their data URI.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
				System.out.println("  started " + started.getComponent().getShortClassName());
				open(started);
			} else {
				System.out.println("  opened link " + started.getData());
			}
		}
		// Loops so that several screens finishing at once are all destroyed, each time bringing
		// the one below back through restart, start and resume.
		while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (!screens.isEmpty()) {
				screens.peek().restart().start().resume();
			}
		}
		// Iterates over a copy because closed dialogs are removed from showing during the loop.
		for (Dialog dialog : new ArrayList<>(showing)) {
			if (!dialog.isShowing()) {
				showing.remove(dialog);
				System.out.println("  dialog closed: " + describe(dialog));
			}
		}
		// getShownDialogs holds every dialog shown so far, so only those still open and not yet
		// known are reported.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && !showing.contains(dialog)) {
				showing.add(dialog);
				System.out.println("  dialog opened: " + describe(dialog));
			}
		}
		// Compares counts only, so if one command shows several toasts, just the latest text is
		// printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<ShadowLog.LogItem> all = ShadowLog.getLogs();
		// Starts at the previous size, so only entries logged since the last report are checked.
		for (ShadowLog.LogItem item : all.subList(logs, all.size())) {
			if (AD_TAGS.contains(item.tag)) {
				System.out.println("  ad: " + item.tag + " " + item.msg);
			}
		}
		logs = all.size();
		System.out.println("  front: " + (screens.isEmpty() ? "home screen" : screens.peek().get().getLocalClassName()));
	}

	/** A dialog's title and message, and the ids of the app's views in it. */
	private String describe(Dialog dialog) {
		List<String> parts = new ArrayList<>();
		if (dialog instanceof AlertDialog) {
			// Title and message are quoted and skipped when null or empty.
			for (CharSequence text : new CharSequence[] { shadowOf((AlertDialog) dialog).getTitle(), shadowOf((AlertDialog) dialog).getMessage() }) {
				if (text != null && text.length() > 0) {
					parts.add("\"" + text + "\"");
				}
			}
		}
		List<String> ids = new ArrayList<>();
		collectIds(dialog.getWindow().getDecorView(), ids);
		if (!ids.isEmpty()) {
			parts.add("views " + ids);
		}
		return String.join(" ", parts);
	}

	private void collectIds(View view, List<String> ids) {
		// 0x7f is the package byte of the app's own resource IDs, so framework IDs are left out;
		// the check also drops views without an ID.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			// Prints the ID's entry name, e.g. clos rather than its number.
			ids.add(app.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectIds(((ViewGroup) view).getChildAt(i), ids);
			}
		}
	}

	/** Saves the front screen with its dialogs drawn on top as a PNG. */
	private void save(Activity front, String file) throws Exception {
		View screen = front.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Each dialog first dims everything drawn so far with translucent black, then is drawn
		// centred; a 1080x1920 screen with an 800x600 dialog translates by (140, 660).
		for (Dialog dialog : showing) {
			View window = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality value is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	private SensorManager sensorManager() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	private static PackageInfo packageInfo(String name) {
		PackageInfo info = new PackageInfo();
		// Only the package name is set, as the installed lookups need nothing more.
		info.packageName = name;
		return info;
	}
}
