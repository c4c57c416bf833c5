package us.WeltaDex.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AccountFirstTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService download = new PausedExecutorService();

	@Before
	public void holdDownload() {
		ShadowPausedAsyncTask.overrideExecutor(download);
	}

	private ActivityController<AccountFirst> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AccountFirst.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AccountFirst.class, intent).setup();
	}

	@Test
	public void launchScreenIsFullScreenWithItsImagesAndAWaitDialog() {
		AccountFirst activity = launch().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		for (int id : new int[] { R.id.r, R.id.t, R.id.myads1, R.id.myads2, R.id.myads3, R.id.myads4 }) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Please wait", shadowOf(wait).getTitle());
	}
}
