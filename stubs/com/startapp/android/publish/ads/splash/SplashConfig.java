// Stand-in for the StartApp SDK's splash settings: no splash is ever shown, so the theme is unused.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {
	public enum Theme {
		BLAZE
	}

	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
