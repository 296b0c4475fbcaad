package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Cocos2d-x engine's host activity. The engine and its GL surface are native code
 * and are not rebuilt: this is a real Activity that keeps the static context the engine glue reads
 * through getContext(), with a plain view where the engine's GL view would be. It prints where the
 * engine would pause and resume.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private static Context sContext = null;
    // true: the engine pauses and resumes with onPause/onResume; false: with the window focus.
    private static boolean sUseOriginalPauseResume = false;

    protected FrameLayout mFrameLayout;

    public static Context getContext() {
        return sContext;
    }

    public static void switchUseOriginalPauseResume(boolean use) {
        Log.d(TAG, "switchUseOriginalPauseResume " + use);
        sUseOriginalPauseResume = use;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        View engineView = new View(this);
        engineView.setBackgroundColor(Color.BLACK);
        mFrameLayout.addView(engineView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sUseOriginalPauseResume) {
            engineState("resume");
        }
    }

    @Override
    protected void onPause() {
        if (sUseOriginalPauseResume) {
            engineState("pause");
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!sUseOriginalPauseResume) {
            engineState(hasFocus ? "resume" : "pause");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sContext == this) {
            sContext = null;
        }
    }

    private void engineState(String state) {
        System.out.println("[engine] " + state);
    }
}
