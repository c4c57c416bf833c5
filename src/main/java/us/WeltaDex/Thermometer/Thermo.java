/*
 * Full-screen activity that keeps the screen on and uses ShowThermo as its only content. It feeds
 * the view from the ambient temperature sensor or, when the device has none, from battery status
 * broadcasts. The source is registered in onResume and released in onPause, with the battery flag
 * recording which one was used. Each tap switches the unit, and every fifth tap shows an ad.
 */
package us.WeltaDex.Thermometer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.UnityAds;

public class Thermo extends Activity{
	
	private ShowThermo capture;
	private SensorManager mySensorManager;
	private Sensor AmbientTemperatureSensor;
	private BatteryReceiver myBatInfoReceiver;

	private Interstitial interstitial_Ad;
	/**
	 * Set once the battery fallback is chosen, so onPause unregisters the matching source.
	 */
	private boolean battery = false;
	
	int clicks = 0;
	
	private final SensorEventListener AmbientTemperatureSensorListener = new SensorEventListener() {
	
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE){
		
				   // The cast applies before the subtraction. A reading of 23.7 becomes 23, and
				   // the view shows 22.
				   capture.setTemp((int)event.values[0]-1);
				

			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	/**
	 * Tries a loaded interstitial first and then loads the next one; otherwise it shows a Unity ad
	 * if one is ready, else a StartApp ad. Below Ice Cream Sandwich the interstitial is never
	 * created in onCreate, so that branch skips it.
	 */
	private void ads(){
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){

	    	if (UnityAds.isReady())
				UnityAds.show(this);
			else
				StartAppAd.showAd(this);
	    }
	    else{
	    	
	    	if (interstitial_Ad.isAdLoaded()){
	    		
	    		interstitial_Ad.showAd();
	    		interstitial_Ad.loadAd();
	    	}else{
		    	if (UnityAds.isReady())
					UnityAds.show(this);
				else
					StartAppAd.showAd(this);
	    	}
	    
	    }
	}
	
	/**
	 * The ad SDK gets the back press before the default handling finishes the activity.
	 */
	public void onBackPressed() {
	    StartAppAd.onBackPressed(this);
	    super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//StartApp and Unity ads
		StartAppSDK.init(this, AccountFirst.startapp, true);
	    StartAppAd.showSplash(this, savedInstanceState, 
	            new SplashConfig()
	            .setTheme(SplashConfig.Theme.BLAZE)
	       			);
	    
	    UnityAds.initialize(this, AccountFirst.unity, null);
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    interstitial_Ad = new Interstitial(this , AccountFirst.appnext);
		    interstitial_Ad.loadAd();
	    }
		capture = new ShowThermo(this);
		setContentView(capture);
		
		capture.setOnClickListener( 

				new OnClickListener(){

					@Override
					public void onClick(View view) {

						capture.setFahr();
						clicks++;
						
						// Ads appear on taps 5, 10, 15 and so on.
						if (clicks % 5 == 0){
							ads();
						}
							
						
					}
				}
			);
		
		Toast.makeText(getApplicationContext(), "App shows temperature in your room" , Toast.LENGTH_LONG).show();
	}


	@Override
	protected void onResume() {	
		super.onResume();
		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		AmbientTemperatureSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		
		// Devices without an ambient sensor fall back to battery temperature, which is delivered
		// as a sticky broadcast.
		if (AmbientTemperatureSensor!=null)
			mySensorManager.registerListener(AmbientTemperatureSensorListener, AmbientTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
		else{
			myBatInfoReceiver = new BatteryReceiver();
	        registerReceiver(myBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        battery=true;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (!battery)
			mySensorManager.unregisterListener(AmbientTemperatureSensorListener);
		else
			unregisterReceiver(myBatInfoReceiver);
	}
	
	class BatteryReceiver extends BroadcastReceiver 
	{
		private int temp=-100;
		
		public void onReceive(Context context, Intent intent) 
		{
			// The battery extra is in tenths of a degree, and 0 is used when it is missing. A raw
			// 315 becomes 31, and after the offset of 3 the view shows 28.
			temp = intent.getIntExtra("temperature", 0);
			if (intent.getIntExtra("temperature", 0)!=-100)
					capture.setTemp(temp/10-3);
		}
	}

		
}
