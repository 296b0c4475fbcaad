/*
 * Reports the device position and city to a caller-supplied callback through Android's location
 * manager. Static methods forward to one lazily created inner listener, which needs init first
 * because its constructor reads the activity. getLocationAsync reports the newest last-known fix.
 * If that fix is missing or stale, it then listens on the enabled providers from a background
 * thread until a first fix or a one-minute timeout. Results are geocoded to a city and handed to
 * the callback's logic-thread hook by way of the UI thread.
 */
package com.netease.LBSSupport;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LBSSupport {
	/**
	 * This class is the location listener registered for updates, so removing updates must pass
	 * this same singleton instance.
	 */
	static class InnerLBSSupport implements LocationListener {

		private static InnerLBSSupport inst = null;
		public static InnerLBSSupport getInstance() {
			if(null== inst) {
				inst = new InnerLBSSupport();
			}

			return inst;
		}

        /**
         * Shared by every method: the activity supplies system services, the UI thread and the
         * geocoder context, while the callback receives all results and errors.
         */
        private static Activity act = null;
        static ILBSCallback cbInterface = null;
        public static void init(Activity paramAct, ILBSCallback paramCbInterface) {
            act = paramAct;
            cbInterface = paramCbInterface;
        }
		LocationManager instLocationManager = null;

		private InnerLBSSupport() {
			instLocationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		}

		// 2 minutes
		private static final int REFRESH_MILLIS = 2 * 60 * 1000;

		// 60 second timeout
		private static final int REQUEST_UPDATE_TIMEOUT = 60 * 1000;

		/**
		 * Reused so that a repeated request replaces the pending timeout rather than adding a
		 * second one.
		 */
		Handler cancelRquestHandler = null;
		Runnable canelRequestRunnable = null;
		// 接收定位更新的线程
		private HandlerThread handlerThread = null;
		private HandlerThread getHandlerThread() {
			if(handlerThread == null) {
				Log.d("LBSSupport", "create lbs thread");
				handlerThread = new HandlerThread("lbs_thread");
				handlerThread.start();
			}
			return handlerThread;
		}

        // 当前UI线程post代码块
        public static void invokeUIInterfaceSafely(final Runnable r) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler is created on the UI thread, so it binds to the main looper; the
                    // callback is asked to run the task on its own thread about 100 ms later.
                    Handler hd = new Handler();
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cbInterface.invokeRunnableInLogicThread(r);
                        }
                    }, 100);
                }
            });
        }

		public void onActivityStop(){
			Log.d("LBSSupport", "close lbs thread");
			try {
				// Quitting the looper ends the thread, and nulling the field lets getHandlerThread
				// start a new one on the next request.
				if(handlerThread != null) {
					handlerThread.getLooper().quit();
					handlerThread = null;
				}
			} catch(final Throwable e) {
				Log.e("LBSSupport", "onActivityStop error", e);
				invokeUIInterfaceSafely(new Runnable() {
					@Override
					public void run() {
						cbInterface.getLocationError("onActivityStop error\n" + e.getMessage());
					}
				});
			}
		}

		/*
		 * 检查可用的PROVIDER是否有效
		 */
		public boolean isLocationAvailable() {
			// True when either GPS or the network provider is enabled; it does not say whether a
			// fix is actually available.
			return instLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| instLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		public void getLocationAsync() {
			Log.d("LBSSupport", "getLocationAsync");
			Location gpsLastLocation = null;
			Location networkLastLocation = null;

			// 优先尝试KeepRecent的历史位置
			if(instLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gpsLastLocation = instLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if(instLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				networkLastLocation = instLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			Location locLastRecent = null;
			// 两个都存在选则最近的
			if(networkLastLocation != null && gpsLastLocation != null) {
				if(networkLastLocation.getTime() > gpsLastLocation.getTime()) {
					locLastRecent = networkLastLocation;
				}else {
					locLastRecent = gpsLastLocation;
				}
			} else if(networkLastLocation != null) {
				locLastRecent = networkLastLocation;
			} else if(gpsLastLocation != null) {
				locLastRecent = gpsLastLocation;
			}

			if(locLastRecent != null) {
				Log.d("LBSSupport", "getlocation from last pos: " + locLastRecent.getProvider());
				// The cached fix is reported at once even if fresh updates are requested below, so
				// the callback can receive more than one location per call.
				onReceiveLocation(locLastRecent);
			}

			// 如果2分钟内过刚刚更新过, 就不更新了
			if(null == locLastRecent || locLastRecent.getTime() <= Calendar.getInstance().getTimeInMillis() - REFRESH_MILLIS) {
				// Reached when there is no fix or the newest is at least two minutes old. For
				// example, at 10:03:00 a fix from 10:01:00 is exactly at the limit and triggers a
				// request, while one from 10:01:30 does not.
				Log.d("LBSSupport", "try request location updates");
				if(instLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Log.d("LBSSupport", "request gps location updates");
					// A minimum time and distance of zero ask for every update, and the callbacks
					// run on the background thread's looper rather than the caller's.
					instLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, getHandlerThread().getLooper());
				}

				if(instLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Log.d("LBSSupport", "request network location updates");
					instLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, getHandlerThread().getLooper());
				}

				// 注册60秒后取消请求的回调
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("LBSSupport", "register cancel request update timer");
						if(cancelRquestHandler == null) {
							cancelRquestHandler = new Handler();
						}
						if(canelRequestRunnable == null) {
							canelRequestRunnable = new Runnable() {

								@Override
								public void run() {
									Log.d("LBSSupport", "request update is canceled");
									InnerLBSSupport.getInstance().instLocationManager
											.removeUpdates(InnerLBSSupport.getInstance());
								}
							};
						}
						// Removing the pending callback first restarts the 60-second countdown
						// when getLocationAsync is called again before it fires.
						cancelRquestHandler.removeCallbacks(canelRequestRunnable);
						cancelRquestHandler.postDelayed(canelRequestRunnable, REQUEST_UPDATE_TIMEOUT);
					}
				});
			}
		}

		// 位置变化
		@Override
		public void onLocationChanged(android.location.Location location) {
			if(null != location) {
				Log.d("LBSSupport", "on location changed");
				// Only the first delivered fix is wanted: after reporting it, updates and the
				// pending timeout are cleared on the UI thread, where the timeout handler lives.
				onReceiveLocation(location);
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("LBSSupport", "remove cancel request timer");
						instLocationManager.removeUpdates(InnerLBSSupport.getInstance());
						cancelRquestHandler.removeCallbacks(canelRequestRunnable);
					}
				});

			}else {
				Log.d("LBSSupport", "on location changed null");
			}
		}

		@Override
		public void onProviderDisabled(String provider) {


		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status,
									Bundle extras) {
		}

		private void onReceiveLocation(Location location) {

			final double longitude = location.getLongitude();
			final double latitude = location.getLatitude();
			String cityName = "未知城市";
			try {
				Geocoder gc = new Geocoder(act, Locale.getDefault());
				// Asks for at most one address; the locality of that first address becomes the
				// city name.
				List<Address> locationList = gc.getFromLocation(latitude, longitude, 1);
				if(locationList.size() > 0){
					Address a = locationList.get(0);
					cityName = a.getLocality();
				}
			} catch(final Throwable e) {
				// A geocoder failure is reported as an error, but the coordinates are still
				// delivered below with the default city name.
				Log.e("LBSSupport", "onReceiveLocation error", e);

				invokeUIInterfaceSafely(new Runnable() {
					@Override
					public void run() {
						cbInterface.getLocationError("onReceiveLocation error\n" + e.getMessage());
					}
				});
			}

			final String paramCityName = cityName;
			invokeUIInterfaceSafely(new Runnable() {
				@Override
				public void run() {
					cbInterface.receiveLocation(longitude, latitude, paramCityName);
				}
			});
		}
	}

    // 检查可用的PROVIDER是否有效
    public static boolean isLocationAvailable() {
		Log.d("LBS", "LBSSupport.isLocationAvailable invoked in");
        return InnerLBSSupport.getInstance().isLocationAvailable();
    }

    // 异步获取位置
	public static void getLocationAsync() {
        InnerLBSSupport.getInstance().getLocationAsync();
    }

    public static void init(Activity paramAct, ILBSCallback paramCbInterface) {
        InnerLBSSupport.init(paramAct, paramCbInterface);
    }

    public static void onActStop() {
        // Only quits the background thread; a later getLocationAsync starts a new one.
        InnerLBSSupport.getInstance().onActivityStop();

    }
}
