/*
 * Settings screen with one stored toggle and the same row of house-app icons as the launch screen.
 * onCreate starts the ad libraries with AccountFirst's IDs, shows a StartApp splash, binds the
 * checkbox to the "fast" preference, and fills up to four icon slots from AccountFirst's package
 * and icon arrays. Preferences come from the file named after the package, which AccountFirst also
 * opens. Every checkbox change and every failed store launch goes through ads(), which tries
 * Appnext, then Unity Ads, then StartApp.
 */
package us.WeltaDex.Thermometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.UnityAds;

public class SettingsActivity extends Activity {
	private Context c = this;
	private SharedPreferences prefs;
	private ImageView settings;
	private CheckBox checkBox1;
	private Interstitial interstitial_Ad;

	/**
	 * Same fallback order as AccountFirst.ads(). interstitial_Ad exists only on API 14 and up,
	 * matching the guard in onCreate.
	 */
	private void ads() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitial_Ad.isAdLoaded()) {
				interstitial_Ad.showAd();
				// Reloaded right away, so a later call can find a loaded interstitial.
				interstitial_Ad.loadAd();
			} else if (UnityAds.isReady()) {
				UnityAds.show(this);
			} else {
				StartAppAd.showAd(this);
			}
		} else {
			if (UnityAds.isReady()) {
				UnityAds.show(this);
			} else {
				StartAppAd.showAd(this);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Runs before super, which finishes the activity.
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Window features have to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StartAppSDK.init(this, AccountFirst.startapp, true);
		// AccountFirst disables this splash; this screen asks StartApp to show it, passing the
		// saved state along.
		StartAppAd.showSplash(this, savedInstanceState, new SplashConfig().setTheme(SplashConfig.Theme.BLAZE));
		UnityAds.initialize(this, AccountFirst.unity, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitial_Ad = new Interstitial(this, AccountFirst.appnext);
			interstitial_Ad.loadAd();
		}
		setContentView(R.layout.options);
		checkBox1 = ((CheckBox) findViewById(R.id.checkBox1));
		boolean fast = prefs.getBoolean("fast", false);
		// Checked before the listener is attached, so restoring the saved value does not call
		// ads() or write the preference again.
		checkBox1.setChecked(fast);
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Every toggle shows an ad before the new value is committed.
				ads();
				prefs.edit().putBoolean("fast", isChecked).commit();
			}
		});
		settings = (ImageView) findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The image with id settings closes this screen and returns to the one below.
				finish();
			}
		});
		// Same slot filling as AccountFirst: the first four promoted apps that are not installed,
		// in array order, with -1 for an empty slot. For example, if only index 1 is installed,
		// the slots get 0, 2, 3 and 4.
		int ad1 = -1;
		int ad2 = -1;
		int ad3 = -1;
		int ad4 = -1;
		for (int g = 0; g < AccountFirst.housePackages.length; g++) {
			if (!isPackageInstalled(AccountFirst.housePackages[g])) {
				if (ad1 == -1) {
					ad1 = g;
				} else if (ad2 == -1) {
					ad2 = g;
				} else if (ad3 == -1) {
					ad3 = g;
				} else if (ad4 == -1) {
					ad4 = g;
				}
			}
		}
		// Every promoted app is installed, so the heading is hidden. Slots left at -1 keep their
		// layout image and get no click handler.
		if (ad1 == -1) {
			TextView ads = ((TextView) findViewById(R.id.aaa));
			ads.setVisibility(View.INVISIBLE);
		}
		if (ad1 != -1) {
			// Copied into a final local so the anonymous listener can capture it.
			final int p = ad1;
			ImageView myads1 = (ImageView) findViewById(R.id.app1);
			myads1.setImageResource(AccountFirst.houseIcons[ad1]);
			myads1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + AccountFirst.housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (ad2 != -1) {
			final int p = ad2;
			ImageView myads2 = (ImageView) findViewById(R.id.app2);
			myads2.setImageResource(AccountFirst.houseIcons[ad2]);
			myads2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + AccountFirst.housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (ad3 != -1) {
			final int p = ad3;
			ImageView myads3 = (ImageView) findViewById(R.id.app3);
			myads3.setImageResource(AccountFirst.houseIcons[ad3]);
			myads3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + AccountFirst.housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (ad4 != -1) {
			final int p = ad4;
			ImageView myads4 = (ImageView) findViewById(R.id.app4);
			myads4.setImageResource(AccountFirst.houseIcons[ad4]);
			myads4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + AccountFirst.housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
	}

	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = this.getPackageManager();
		boolean app_installed = false;
		try {
			// Throws NameNotFoundException when the package is absent, which leads to the false
			// result.
			pm.getPackageInfo(packagename, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
