package com.netease.my;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.netease.unisdk.ngvideo.NgVideoManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's main activity. It hosts the engine and hands the activity's lifecycle to the parts
 * that hook into it.
 */
public class Client extends Cocos2dxActivity {
    private static final String TAG = "Client";
    private static Client sInstance = null;

    private boolean mIsBackground = true;

    public static Client getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsBackground = false;
        NgVideoManager.ntOnResume();
    }

    @Override
    protected void onPause() {
        mIsBackground = true;
        NgVideoManager.ntOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NgVideoManager.ntDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public boolean getIsBackground() {
        return mIsBackground;
    }

    public void requestPushService() {
        Log.i(TAG, "requestPushService");
    }

    /** Takes a Configuration orientation, as the engine gets them from CUtilsSupport. */
    public void switchOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
