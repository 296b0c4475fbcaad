/*
 * Runs the game's main activity on the Cocos2dx engine and forwards each lifecycle step to the
 * client's helpers, such as CUtilsSupport, LiveProxy, InstantVoice and NgVideoManager. onCreate
 * publishes the instance through getInstance, wires layout and order listeners, and starts the SDK
 * helpers. onResume and onPause keep the background flag that getIsBackground reports.
 */
package com.netease.my;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.pushclient.PushManager;
import com.netease.unisdk.ngvideo.NgVideoManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's main activity. It hosts the engine and hands the activity's lifecycle to the parts
 * that hook into it.
 */
public class Client extends Cocos2dxActivity {
    private static final String TAG = "Client";
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance; null before the first
     * onCreate and after the last onDestroy.
     */
    private static Client sInstance = null;

    /**
     * Starts true, so the activity counts as in the background until its first onResume.
     */
    private boolean mIsBackground = true;

    public static Client getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        CUtilsSupport.onCreateActNormal();
        LBS.onActCreate(this);
        final View root = mFrameLayout;
        // onCreate runs on the UI thread, so runOnUiThread runs this at once, before the listener
        // below is added.
        runOnUiThread(new Runnable() {
            public void run() {
                VirtualKeyAdjust.assistView(root);
                KeyboardSupport.assistView(root);
            }
        });
        // Called on every layout pass of the tree, such as when the keyboard or the system bars
        // change the visible area; the window's visible frame leaves out what they cover.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        VirtualKeyAdjust.onGlobalLayoutResize(r);
                        KeyboardSupport.onGlobalLayoutResize();
                    }
                });
        SdkMgr.getInst().setOrderListener(new SdkMgr.OrderListener() {
            public void orderCheckDone(OrderInfo order) {
                SdkController.orderCheckDone(order);
            }
        });
        AdvertMgr.getInst().init(this);
        LiveProxy.onActivityCreate(this);
        XyqNotification.onActCreate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XyqNotification.onActNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CUtilsSupport.onActStart();
    }

    @Override
    protected void onStop() {
        // The helpers stop before super.onStop, while the activity is still started.
        CUtilsSupport.onActStop();
        LBS.onActivityStop();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CUtilsSupport.handleOnConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SdkController.handleOnWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CUtilsSupport.onLowMemory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsBackground = false;
        LiveProxy.onResume();
        InstantVoice.onResume();
        NgVideoManager.ntOnResume();
    }

    @Override
    protected void onPause() {
        // The flag and the helpers are paused before super.onPause, the reverse of onResume's
        // order.
        mIsBackground = true;
        LiveProxy.onPause();
        InstantVoice.onPause();
        NgVideoManager.ntOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LiveProxy.onDestroy();
        NewImageCapture.onDestroy();
        super.onDestroy();
        NgVideoManager.ntDestroy();
        // A newer Client may already have set sInstance in its own onCreate; clearing only this
        // instance keeps that one.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public boolean getIsBackground() {
        return mIsBackground;
    }

    public void requestPushService() {
        Log.i(TAG, "requestPushService");
        PushManager.start(this);
    }

    /** Takes a Configuration orientation, as the engine gets them from CUtilsSupport. */
    public void switchOrientation(int orientation) {
        // Any other value, such as ORIENTATION_UNDEFINED, leaves the requested orientation as it
        // is. The sensor variants let the device turn between the two portrait or the two
        // landscape directions.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
