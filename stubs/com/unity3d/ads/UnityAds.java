// Stand-in for the Unity Ads SDK: it is never ready, so show shows nothing.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
	public static void initialize(Activity activity, String gameId, Object listener) {
	}

	public static boolean isReady() {
		return false;
	}

	public static void show(Activity activity) {
		Log.i("UnityAds", "show: no ad ready");
	}
}
