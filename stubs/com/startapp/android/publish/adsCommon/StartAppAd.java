// Stand-in for the StartApp SDK's ads: it has no ads, so show and splash calls show nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {
	public static void disableSplash() {
	}

	public static void showSplash(Context context, Bundle savedInstanceState, SplashConfig config) {
	}

	public static void showAd(Context context) {
		Log.i("StartApp", "showAd: no ad to show");
	}

	public static void onBackPressed(Context context) {
		Log.i("StartApp", "onBackPressed: no ad to show");
	}
}
