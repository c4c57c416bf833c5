/*
 * Checks that the settings checkbox shows the stored fast preference and writes its new value back
 * when tapped. It also checks that the tap logs one more entry under the tag and that the settings
 * view finishes the screen.
 */
package us.WeltaDex.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;

public class SettingsActivityTest extends AppTest {
	@Test
	public void fastIsShownFromAndStoredToThePreferencesAndSettingsCloses() {
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		// Committed synchronously before the launch, so the screen reads true.
		prefs.edit().putBoolean("fast", true).commit();
		SettingsActivity settings = tapInto(launch().get().findViewById(R.id.t), SettingsActivity.class).get();
		CheckBox fast = settings.findViewById(R.id.checkBox1);
		assertTrue(fast.isChecked());
		int asked = logged("StartApp");
		tap(fast);
		// The default passed here is true, so reading false proves the tap wrote the value.
		assertFalse(prefs.getBoolean("fast", true));
		assertEquals(asked + 1, logged("StartApp"));
		tap(settings.findViewById(R.id.settings));
		assertTrue(settings.isFinishing());
	}
}
