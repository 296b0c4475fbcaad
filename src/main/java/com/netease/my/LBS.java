/*
 * Connects LBSSupport's location results and errors to native code and exposes its stop,
 * availability and request calls as static methods. onActCreate registers the callback, and a
 * location requested through tryGetLocation arrives later through receiveLocation or
 * getLocationError.
 */
package com.netease.my;

import android.app.Activity;

import com.netease.LBSSupport.ILBSCallback;
import com.netease.LBSSupport.LBSSupport;
import com.netease.neox.NativeInterface;

public class LBS {
	public static void onActCreate(Activity act) {
		LBSSupport.init(act, new ILBSCallback(){
			@Override
			public void receiveLocation(double longitude, double latitude, String address) {
				NativeInterface.LBSNativeReceiveLocation(longitude, latitude, address);
			}

			@Override
			public void getLocationError(String error) {
				NativeInterface.LBSNativeGetLocationError(error);
			}

			@Override
			public void invokeRunnableInLogicThread(Runnable r) {
				// Runs the runnable at once on the calling thread instead of passing it to another
				// thread.
				r.run();
			}    		
    	});
	}

	public static void onActivityStop() {
		LBSSupport.onActStop();
	}

	public static boolean isGPSAvailable() {
		return LBSSupport.isLocationAvailable();
	}

	public static void tryGetLocation() {
		LBSSupport.getLocationAsync();
	}
}
