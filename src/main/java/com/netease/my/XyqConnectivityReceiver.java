/*
 * Listens for connectivity-change broadcasts and tells native code when the active network is
 * connected. start and stop register and unregister one lazily created instance with the Cocos2dx
 * context. onReceive queries ConnectivityManager on each broadcast and calls NativeInterface only
 * for a connected network; loss of connection is only logged. Failures are caught and reported
 * through CUtilsSupport rather than thrown.
 */
package com.netease.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.netease.neox.NativeInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XyqConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Lazily creates the shared receiver. Registering and unregistering both go through here, so
	 * unregisterReceiver gets the same object that was registered.
	 */
	public static XyqConnectivityReceiver getInstance() {
		if ( inst == null ) {
			inst = new XyqConnectivityReceiver();
		}
		return inst;
	}

	/**
	 * Private so every use goes through getInstance.
	 */
	private XyqConnectivityReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            Log.d("XyqConnectivityReceiver", "XyqConnectivityReceiver.onReceive()...");
            String action = intent.getAction();
            Log.d("XyqConnectivityReceiver", "action="+action);
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if ( null != networkInfo ) {
                Log.d("XyqConnectivityReceiver", "Network Type  = "+networkInfo.getTypeName());
                Log.d("XyqConnectivityReceiver", "Network State = "+networkInfo.getState());
                if ( networkInfo.isConnected() ) {
                    Log.i("XyqConnectivityReceiver", "Network connected");
                    Log.d("NATIVECALL", "XyqConnectivityNativeConnectivityStateConnected 52 in");
                    NativeInterface.XyqConnectivityNativeConnectivityStateConnected();
                    Log.d("NATIVECALL", "XyqConnectivityNativeConnectivityStateConnected 52 out");
                }
            } else {
                Log.e("XyqConnectivityReceiver", "Network unavailable");
            }
        } catch (Throwable ex) {
            Log.d("XyqConnectivityReceiver", "XyqConnectivityReceiver onReceive error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("XyqConnectivityReceiver onReceive error:"+ex.toString());
        }
	}

	private static void registerConnectivityReceiver(Context ctx) {
        try {
            Log.d("XyqConnectivityReceiver", "registerConnectivityReceiver()...");
            IntentFilter filter = new IntentFilter();
            // Only CONNECTIVITY_ACTION broadcasts reach onReceive.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            ctx.registerReceiver(getInstance(), filter);
        } catch (Throwable ex) {
            Log.d("XyqConnectivityReceiver", "XyqConnectivityReceiver registerConnectivityReceiver error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("XyqConnectivityReceiver registerConnectivityReceiver error:"+ex.toString());
        }
	}
	
	private static void unregisterConnectivityReceiver(Context ctx) {
        try {
            Log.d("XyqConnectivityReceiver", "unregisterConnectivityReceiver()...");
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and reported here, so stop without start does not crash.
            ctx.unregisterReceiver(getInstance());
        } catch (Throwable ex) {
            Log.d("XyqConnectivityReceiver", "XyqConnectivityReceiver unregisterConnectivityReceiver error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("XyqConnectivityReceiver unregisterConnectivityReceiver error:"+ex.toString());
        }
	}

	/**
	 * Returns without registering when the Cocos2dx context is null; stop behaves the same way for
	 * unregistering.
	 */
	public static void start() {
        Context ctx = Cocos2dxActivity.getContext();
        if ( null == ctx ) {
            Log.e("XyqConnectivityReceiver", "start terminated cuz context is null");
            return;
        }
		registerConnectivityReceiver(ctx);
	}
	
	public static void stop() {
        Context ctx = Cocos2dxActivity.getContext();
        if ( null == ctx ) {
            Log.e("XyqConnectivityReceiver", "stop terminated cuz context is null");
            return;
        }
		unregisterConnectivityReceiver(ctx);
	}

	private static XyqConnectivityReceiver inst = null;
}
