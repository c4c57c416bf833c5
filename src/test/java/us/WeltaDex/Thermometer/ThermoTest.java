/*
 * Tests the Thermo screen by drawing its thermometer view into Drawn, a canvas that records the
 * text and bitmap heights instead of painting them. Sensor readings appear as whole degrees less
 * one, and battery tenths as whole degrees less three. Pausing removes the sensor listener or the
 * battery receiver, taps switch units and every fifth tap logs one more entry under the tag, and
 * the overlay height follows the reading.
 */
package us.WeltaDex.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

public class ThermoTest extends AppTest {
	private SensorManager sensorManager() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	private ShadowSensorManager sensors() {
		return shadowOf(sensorManager());
	}

	/**
	 * The sensor must be added before the launch so Thermo finds it.
	 */
	private ActivityController<Thermo> openThermo(boolean ambientSensor) {
		if (ambientSensor) {
			sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
		}
		return tapInto(launch().get().findViewById(R.id.r), Thermo.class);
	}

	private static View thermometer(Thermo thermo) {
		// The root child of the content view is the thermometer view.
		return ((ViewGroup) thermo.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void sense(float celsius) {
		Sensor ambient = sensorManager().getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		// One value, the temperature in Celsius; the fixed timestamp is all the events need.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(ambient, new float[] { celsius }).setTimestamp(1).build());
	}

	/** Draws the view and keeps the text and the bitmap heights it drew. */
	private static class Drawn extends Canvas {
		/**
		 * Text passed to drawText, in drawing order.
		 */
		final List<String> texts = new ArrayList<>();
		/**
		 * Heights of the bitmaps passed to drawBitmap, in drawing order; index 1 and index 2 are
		 * compared in the overlay test.
		 */
		final List<Integer> heights = new ArrayList<>();

		Drawn(View view) {
			// The view must already be laid out, because a zero-width or zero-height bitmap cannot
			// be created.
			super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
			view.draw(this);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			heights.add(bitmap.getHeight());
		}
	}

	@Test
	public void sensorReadingIsShownInWholeDegreesLessOne() {
		Thermo thermo = openThermo(true).get();
		int flags = thermo.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("App shows temperature in your room", ShadowToast.getTextOfLatestToast());
		Drawn before = new Drawn(thermometer(thermo));
		// Before any reading the view shows "..." and draws four bitmaps.
		assertEquals(List.of("..."), before.texts);
		assertEquals(4, before.heights.size());
		sense(22.7f);
		// 22.7 becomes 22 whole degrees, less one gives 21.
		assertEquals(List.of("21\u00b0C"), new Drawn(thermometer(thermo)).texts);
	}

	@Test
	public void withoutTheSensorTheBatteryTenthsAreShownLessThree() {
		Thermo thermo = openThermo(false).get();
		// 312 tenths is 31 whole degrees, less three gives 28.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 312));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("28\u00b0C"), new Drawn(thermometer(thermo)).texts);
	}

	@Test
	public void pauseUnregistersTheListenerOrTheReceiver() {
		ActivityController<Thermo> withSensor = openThermo(true);
		assertEquals(1, sensors().getListeners().size());
		withSensor.pause();
		assertEquals(0, sensors().getListeners().size());
		// With the sensor removed, the next Thermo falls back to the battery receiver.
		sensors().removeSensor(sensors().getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE).get(0));
		ActivityController<Thermo> withBattery = Robolectric.buildActivity(Thermo.class, withSensor.getIntent()).setup();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		assertEquals(1, shadowOf(app).getReceiversForIntent(battery).size());
		withBattery.pause();
		assertEquals(0, shadowOf(app).getReceiversForIntent(battery).size());
	}

	@Test
	public void tapsToggleFahrenheitAndEveryFifthAsksForAnInterstitial() {
		Thermo thermo = openThermo(true).get();
		View view = thermometer(thermo);
		sense(22f);
		int asked = logged("StartApp");
		tap(view);
		// 22 sensed shows 21 °C, and 21 × 9 / 5 + 32 = 69.8 shows as 69 °F.
		assertEquals(List.of("69\u00b0F"), new Drawn(view).texts);
		tap(view);
		assertEquals(List.of("21\u00b0C"), new Drawn(view).texts);
		tap(view);
		tap(view);
		// Four taps log nothing; the fifth logs one more entry.
		assertEquals(asked, logged("StartApp"));
		tap(view);
		assertEquals(asked + 1, logged("StartApp"));
	}

	@Test
	public void overlayIsCutOnItsOwnScaleAndByOneRowAtTheTop() {
		Thermo thermo = openThermo(true).get();
		View view = thermometer(thermo);
		for (float celsius : new float[] { 51f, 52f }) {
			sense(celsius);
			List<Integer> heights = new Drawn(view).heights;
			// At 51 and 52 the overlay is one row shorter than the bitmap before it.
			assertEquals(heights.get(1) - 1, (int) heights.get(2));
		}
		sense(50f);
		List<Integer> heights = new Drawn(view).heights;
		assertTrue(heights.get(2) < heights.get(1) - 1);
		// 10 degrees is half way down the scale, which starts at row 28 of the image's 599 and
		// runs 547 rows.
		sense(11f);
		heights = new Drawn(view).heights;
		// With 11 sensed and 10 shown, the expected height is h × (599 − 28 − 273.5) / 599, about
		// 0.497 h, within one row.
		assertEquals(heights.get(1) * (599 - 28 - 547 / 2.0) / 599, heights.get(2), 1);
	}
}
