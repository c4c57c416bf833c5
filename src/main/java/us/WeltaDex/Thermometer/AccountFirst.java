/*
 * Launch screen that shows one full-screen promotion and then sends the user on to the thermometer
 * or to settings. onCreate opens a progress dialog and starts ShowFullscreenHouseAds, which
 * fetches a promoted package name and its image. The task's result picks either showFullscreen
 * with the downloaded picture or showOfflineAds with a bundled icon. A 5 s timer races the task.
 * The flags showedFromInternet and dontShowInternet, both touched only on the main thread, keep
 * the two paths from opening more than one bundled dialog. A failed store launch falls back to
 * ads(), which tries Appnext, then Unity Ads, then StartApp.
 */
package us.WeltaDex.Thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AccountFirst extends Activity {
	/**
	 * c is this activity, used where an anonymous or inner class needs a Context.
	 */
	private Context c = this;
	private ImageView open;
	private SharedPreferences prefs;
	boolean askRating = true;
	public static final String privacyPolicy = "https://policy.example/view/privacy";
	private ImageView settings;
	private Interstitial interstitial_Ad;
	private boolean showedFromInternet = false;
	public static final String startapp = "YOUR_STARTAPP_APP_ID";
	public static final String appnext = "YOUR_APPNEXT_PLACEMENT_ID";
	public static final String unity = "YOUR_UNITY_GAME_ID";
	/**
	 * Parallel to houseIcons: index i of each refers to the same promoted app, so both arrays must
	 * keep the same length and order. SettingsActivity reads both arrays as well.
	 */
	public static final String[] housePackages = { "com.PrimeGames.ChocolateCigarette", "com.PrimeGames.GhostDetector", "com.PrimeGames.ClapPhoneFinder", "com.PrimeGames.StunGun", "com.PrimeGames.CatLaser" };
	public static final int[] houseIcons = { R.drawable.ad4, R.drawable.ad3, R.drawable.ad6, R.drawable.ad5, R.drawable.ad1 };
	/**
	 * Set once a bundled dialog is shown or once the timer has fired without an online ad; after
	 * that, showBundledFullscreen does nothing.
	 */
	private boolean dontShowInternet = false;
	/**
	 * Set by onPause, and nothing in this class sets it back. After the first pause,
	 * showOfflineAds and showFullscreen show no dialog for this instance.
	 */
	private boolean paused = false;

	/**
	 * Tries the ad sources in order: Appnext if an interstitial is already loaded, then Unity Ads
	 * if ready, then StartApp, which is called with no readiness check.
	 */
	private void ads() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitial_Ad.isAdLoaded()) {
				interstitial_Ad.showAd();
				// Reloads right after showing, so the next call can find a loaded interstitial.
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

	private void clickedRunApp() {
		Intent i = new Intent(getApplicationContext(), Thermo.class);
		startActivity(i);
	}

	/**
	 * Picks a random index 0 to 4 into the parallel arrays. A promoted app that is not installed
	 * gets the bundled dialog; an installed one gets a network ad instead.
	 */
	private void showOfflineAds() {
		Random r = new Random();
		int randomPosition = r.nextInt(houseIcons.length);
		if (!paused) {
			if (!isPackageInstalled(housePackages[randomPosition])) {
				showBundledFullscreen(houseIcons[randomPosition], housePackages[randomPosition]);
			} else {
				ads();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same preferences file as SettingsActivity, since both name it after the package.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Window features have to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StartAppSDK.init(this, startapp, true);
		StartAppAd.disableSplash();
		UnityAds.initialize(this, unity, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitial_Ad = new Interstitial(this, appnext);
			interstitial_Ad.loadAd();
		}
		setContentView(R.layout.account_first);
		// The progress dialog is opened before the task starts, so whichever finishes first, the
		// task or the timer, can dismiss it.
		progress = ProgressDialog.show(this, "Please wait", "", true);
		new ShowFullscreenHouseAds().execute("");
		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Fall back to the bundled house ads if no online ad arrived in time
				if (!isNetworkAvailable()) {
					Toast.makeText(c, "Turn on the Internet to enjoy all features of the app", Toast.LENGTH_LONG).show();
				}
				try {
					progress.dismiss();
				} catch (Exception e) {
				}
				// The online ad hasn't appeared within 5 s, so a bundled ad is shown now. Setting
				// dontShowInternet after it stops a late showOfflineAds from the task from opening a
				// second bundled dialog through showBundledFullscreen.
				if (!showedFromInternet) {
					showOfflineAds();
					dontShowInternet = true;
				}
			}
		}, 5000);
		open = (ImageView) findViewById(R.id.r);
		settings = (ImageView) findViewById(R.id.t);
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// firstOpen defaults to true, so the first tap goes straight to Thermo with no
				// rating prompt. The write at the end of this handler then clears the flag.
				if (prefs.getBoolean("firstOpen", true)) {
					clickedRunApp();
				} else {
					if (!prefs.getBoolean("rate", false)) {
						// Shown on every later tap until the user answers yes. Yes opens the store
						// and does not start Thermo; no starts Thermo, and the prompt appears
						// again next time.
						AlertDialog.Builder builder = new AlertDialog.Builder(c).setTitle("Rating request").setMessage("Can you help us by giving us a good rating on Google Play?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=" + c.getPackageName()));
									startActivity(intent);
								} catch (Exception e) {
									ads();
								}
								// Stored even when the store could not be opened, so the prompt
								// does not return.
								prefs.edit().putBoolean("rate", true).commit();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								clickedRunApp();
							}
						});
						builder.show();
					} else {
						clickedRunApp();
					}
				}
				// Written on every tap, after whichever branch ran.
				prefs.edit().putBoolean("firstOpen", false).commit();
			}
		});
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(i);
			}
		});
		// Slots ad1 to ad4 take the indexes of the first four promoted apps that are not
		// installed, in array order; -1 marks an empty slot. Example: with indexes 0 and 2
		// installed, ad1=1, ad2=3, ad3=4, and ad4 stays -1. With five entries, a fifth uninstalled
		// app gets no slot.
		int ad1 = -1;
		int ad2 = -1;
		int ad3 = -1;
		int ad4 = -1;
		for (int g = 0; g < housePackages.length; g++) {
			if (!isPackageInstalled(housePackages[g])) {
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
		// Every promoted app is installed, so the heading is hidden. Empty slots keep their layout
		// image and get no click handler.
		if (ad1 == -1) {
			TextView ads = ((TextView) findViewById(R.id.ads));
			ads.setVisibility(View.INVISIBLE);
		}
		if (ad1 != -1) {
			// Copied into a final local so the anonymous listener can capture it.
			final int p = ad1;
			ImageView myads1 = (ImageView) findViewById(R.id.myads1);
			myads1.setImageResource(houseIcons[ad1]);
			myads1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (ad2 != -1) {
			final int p = ad2;
			ImageView myads2 = (ImageView) findViewById(R.id.myads2);
			myads2.setImageResource(houseIcons[ad2]);
			myads2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (ad3 != -1) {
			final int p = ad3;
			ImageView myads3 = (ImageView) findViewById(R.id.myads3);
			myads3.setImageResource(houseIcons[ad3]);
			myads3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (ad4 != -1) {
			final int p = ad4;
			ImageView myads4 = (ImageView) findViewById(R.id.myads4);
			myads4.setImageResource(houseIcons[ad4]);
			myads4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + housePackages[p]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so that case reads as
		// offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = this.getPackageManager();
		boolean app_installed = false;
		try {
			// Throws NameNotFoundException when the package is absent; the catch is how the false
			// result is reached.
			pm.getPackageInfo(packagename, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Shows the downloaded ad. It sets showedFromInternet even when paused, so the 5 s timer won't
	 * fall back to a bundled ad. bitmap may be null if the image download failed.
	 */
	private void showFullscreen(Bitmap bitmap, final String packageName) {
		try {
			progress.dismiss();
		} catch (Exception e) {
		}
		showedFromInternet = true;
		if (!paused) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog dialog = builder.create();
			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.full_ad, null);
			dialog.setView(dialogLayout);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Not cancelable, so the back button won't close it. Only the close image or a tap on
			// the ad dismisses it.
			dialog.setCancelable(false);
			dialog.show();
			// Looked up on the dialog after show(), once its layout has been attached.
			ImageView full = (ImageView) dialog.findViewById(R.id.full);
			full.setImageBitmap(bitmap);
			full.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The package name comes from downloaded text, so it is encoded before
						// being placed in the query.
						intent.setData(Uri.parse("market://details?id=" + Uri.encode(packageName)));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
					dialog.dismiss();
				}
			});
			ImageView clos = (ImageView) dialog.findViewById(R.id.clos);
			clos.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View arg0) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Bundled-ad dialog, shown from a drawable. It sets dontShowInternet and does nothing once that
	 * is set, so the task and the timer show one bundled dialog between them.
	 */
	private void showBundledFullscreen(final int icon, final String packageName) {
		if (!dontShowInternet) {
			// Set before anything else, so a second call from the task or the timer returns
			// without opening another dialog.
			dontShowInternet = true;
			try {
				progress.dismiss();
			} catch (Exception e) {
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog dialog = builder.create();
			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.full_ad, null);
			dialog.setView(dialogLayout);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
			dialog.show();
			ImageView full = (ImageView) dialog.findViewById(R.id.full);
			full.setImageResource(icon);
			full.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View arg0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + packageName));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
					dialog.dismiss();
				}
			});
			ImageView clos = (ImageView) dialog.findViewById(R.id.clos);
			clos.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View arg0) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Fetches the promoted ad off the main thread. doInBackground returns false to mean "show the
	 * downloaded ad" and true to mean "fall back to bundled ads". onPostExecute runs on the main
	 * thread and skips both when the activity is finishing.
	 */
	public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {
		Bitmap bitmap;
		String packageName;

		/**
		 * Same check as the activity's method, reached through c.
		 */
		private boolean isPackageInstalled(String packagename) {
			PackageManager pm = c.getPackageManager();
			boolean app_installed = false;
			try {
				pm.getPackageInfo(packagename, 0);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
			return app_installed;
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			String response = null;
			boolean showthem = false;
			try {
				response = downloadUrl(new URL("https://ads.example/house/fullscreenad.html"));
			} catch (Exception e) {
				// response stays null here, so the split below throws and is caught, and the
				// result stays true.
				showthem = true;
			}
			try {
				// The downloaded text starts with the package name to promote
				packageName = response.split("\\?")[0];
				// A package that is already installed is not promoted, so the result falls back to
				// bundled ads.
				if (!isPackageInstalled(packageName)) {
					if (!((Activity) c).isFinishing()) {
						showthem = false;
						if (response != null && !((Activity) c).isFinishing()) {
							// Null if the image fails to download or decode; showFullscreen is
							// still called with that null.
							bitmap = getBitmapFromURL("https://ads.example/house/fullscreenad.jpg");
						}
					}
				} else {
					showthem = true;
				}
			} catch (Exception | Error e) {
				showthem = true;
			}
			return showthem;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				if (!((Activity) c).isFinishing()) {
					showFullscreen(bitmap, packageName);
				}
			} else {
				if (!((Activity) c).isFinishing()) {
					showOfflineAds();
				}
			}
		}

		public Bitmap getBitmapFromURL(String src) {
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream returns null when the bytes are not a decodable image.
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				return myBitmap;
			} catch (IOException e) {
				// Only IOException is caught here. A null return leaves the ad image empty.
				return null;
			}
		}

		/**
		 * Joins lines with no separator, so a body with "a" and "b" on two lines becomes "ab".
		 */
		private String downloadUrl(URL toDownload) throws IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(toDownload.openStream()));
			String line = "";
			String total = "";
			try {
				while ((line = br.readLine()) != null) {
					total += line;
				}
			} finally {
				// Closing in finally releases the stream even when a read fails.
				br.close();
			}
			return total;
		}
	}

	/**
	 * Shared by onCreate, the timer and both dialog methods. Each dismiss is wrapped in try, so a
	 * dismiss that throws doesn't stop the rest of the caller.
	 */
	ProgressDialog progress;
}
