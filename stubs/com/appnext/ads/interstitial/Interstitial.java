// Stand-in for the Appnext SDK's interstitial: no ad is ever loaded, so showAd shows nothing.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

public class Interstitial {
	public Interstitial(Context context, String placementId) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
		Log.i("Appnext", "showAd: no ad loaded");
	}
}
