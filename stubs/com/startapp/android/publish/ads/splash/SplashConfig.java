// Stand-in for the StartApp SDK's splash settings: the theme is kept, no splash is ever shown.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {
	public enum Theme {
		BLAZE
	}

	private Theme theme;

	public SplashConfig setTheme(Theme theme) {
		this.theme = theme;
		return this;
	}
}
