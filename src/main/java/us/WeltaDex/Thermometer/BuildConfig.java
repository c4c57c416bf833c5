package us.WeltaDex.Thermometer;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
