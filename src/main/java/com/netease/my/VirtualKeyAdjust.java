/*
 * Hides the Android navigation bar over the game's root view and reports layout and system-UI
 * changes to native code. assistView creates the single static instance only on API 14+ devices
 * without a hardware menu key. The constructor applies version- and device-specific system UI
 * flags and registers a visibility listener that forwards changes to NativeInterface once
 * immersive hiding (API 19+) is in effect. hideNavigationBar re-applies the flags on the UI
 * thread, onGlobalLayoutResize forwards changed visible rectangles, and two static helpers read
 * navigation bar sizes from framework resources.
 */
package com.netease.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.netease.neox.NativeInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("NewApi")
public class VirtualKeyAdjust {
	
	/**
	 * Set true only by the API 19+ branch of innerHideNavigationBar, and cleared only in the
	 * constructor; gates the forwarding of visibility changes.
	 */
	private boolean willHideNavBar;
	
	@SuppressLint("NewApi")
	public static void assistView(View view) {
        assert(inst == null);
        try {
            Activity act = Client.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(act).hasPermanentMenuKey()) {
                inst = new VirtualKeyAdjust(view);
            }
        } catch (Throwable ex) {
            Log.d(TAG, "VirtualKeyAdjust assistView error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("VirtualKeyAdjust assistView error:"+ex.toString());
        }
	}
	
	public static VirtualKeyAdjust getInstance() {
		return inst;
	}

    /**
     * Sends the rectangle to native in the order left, right, bottom, top, only when an instance
     * exists and the rect differs from the previous call. Example: two calls with an equal
     * (0,0,1920,1080) rect forward only the first. mOldRect is updated even when nothing is sent.
     */
    public static void onGlobalLayoutResize(Rect r) {
        Log.d(TAG, "VirtualKeyAdjust.onGlobalLayoutResize");
        VirtualKeyAdjust inst = VirtualKeyAdjust.getInstance();
        if (inst != null && (mOldRect == null || !mOldRect.equals(r))) {
            Log.d("NATIVECALL", "VirtualKeyAdjustNativeOnGlobalLayoutResize 64 in");
            NativeInterface.VirtualKeyAdjustNativeOnGlobalLayoutResize(r.left, r.right, r.bottom, r.top);
            Log.d("NATIVECALL", "VirtualKeyAdjustNativeOnGlobalLayoutResize 64 out");
        }
        mOldRect = r;
    }

    /**
     * Last rect passed to onGlobalLayoutResize; null until the first call, so the first call with
     * an instance always forwards.
     */
    private static Rect mOldRect = null;
    /**
     * Reads the framework dimen navigation_bar_height_landscape in pixels. getIdentifier returns 0
     * for an unknown name, and a null context, a non-Activity context or any throw also leave the
     * result at 0, so 0 covers both "no value" and failure.
     */
    public static int getNavBarHeight() {
        int nResult = 0;
        try {
            Activity act = (Activity) Cocos2dxActivity.getContext();
            if (act == null) {
                Log.e(TAG, "getNavBarHeight terminated cuz context is null");
            } else {
                Resources resources = act.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                if (resourceId > 0) {
                    nResult = resources.getDimensionPixelSize(resourceId);
                }
            }

        } catch (Throwable ex) {
            Log.d(TAG, "VirtualKeyAdjust getNavBarHeight error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("VirtualKeyAdjust getNavBarHeight error:"+ex.toString());
        }
        return nResult;
    }

    /**
     * Same lookup as getNavBarHeight, but for the landscape width dimen, with the same 0
     * fallbacks.
     */
    public static int getNavBarWidth() {
        int nResult = 0;
        try {
            Activity act = (Activity) Cocos2dxActivity.getContext();
            if (act == null) {
                Log.e(TAG, "getNavBarWidth terminated cuz context is null");
            } else {
                Resources resources = act.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_width_landscape", "dimen", "android");
                if (resourceId > 0) {
                    nResult = resources.getDimensionPixelSize(resourceId);
                }
            }

        } catch (Throwable ex) {
            Log.d(TAG, "VirtualKeyAdjust getNavBarWidth error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("VirtualKeyAdjust getNavBarWidth error:"+ex.toString());
        }
        return nResult;
    }


	/**
	 * mRootView must be set before innerHideNavigationBar, which skips a null view. willHideNavBar
	 * is cleared first so only the flags applied now decide whether the listener forwards.
	 */
	public VirtualKeyAdjust(View view) {
        mRootView = view;
        willHideNavBar = false;
        innerHideNavigationBar();
        if (checkNeedHideNavigationBarOS()) {
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Below API 19 the flag stays false, so visibility changes are ignored there.
                    if (willHideNavBar) {
                        Log.d("NATIVECALL", "VirtualKeyAdjustNativeOnSystemUiVisibilityChange 212 in");
                        NativeInterface.VirtualKeyAdjustNativeOnSystemUiVisibilityChange(visibility);
                        Log.d("NATIVECALL", "VirtualKeyAdjustNativeOnSystemUiVisibilityChange 212 out");
                    }
                }
            });
        }
	}

    /**
     * True on API 14 and above.
     */
    private boolean checkNeedHideNavigationBarOS() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    private View mRootView = null;

    /**
     * API level 18 is the upper bound of the middle branch in innerHideNavigationBar.
     */
    private static final int VERSION_CODES_JELLY_BEAN_MR2 = 18;
    private static final int VERSION_CODES_KITKAT = 19;
    private static final int SYSTEM_UI_FLAG_IMMERSIVE = 0x00000800;
    private static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;

    /**
     * Picks flags by API level. On 14–15 it dims and goes fullscreen without hiding the bar. On
     * 16–18 it does the same, adding layout behind the navigation bar only for Huawei devices
     * other than model MT1-U06, or for model Collpad8198T. On 19 and above it hides the bar in
     * immersive mode and sets willHideNavBar. Example: a Huawei phone on API 17 takes the second
     * option; an MT1-U06 takes the third.
     */
    private void innerHideNavigationBar() {
        try {
            Log.d("virtualkey", "innerHideNavigationBar invoked:" + CUtilsSupport.getDeviceModel() + ", " + Build.VERSION.SDK_INT);
            if (mRootView != null && checkNeedHideNavigationBarOS()) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//15及以下
                    Log.d("virtualkey", "set uivisibility option 1: " + Build.VERSION.SDK_INT);
                    mRootView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else if (Build.VERSION.SDK_INT <= VERSION_CODES_JELLY_BEAN_MR2) {//华为
                    String manufacturer = Build.MANUFACTURER.trim();
                    // && binds tighter than ||, so Collpad8198T matches whatever its manufacturer.
                    if (manufacturer.equalsIgnoreCase("huawei") && !Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") || Build.MODEL.equalsIgnoreCase("Collpad8198T")) {
                        Log.d("virtualkey", "set uivisibility option 2: " + Build.VERSION.SDK_INT + "," + manufacturer + "," + Build.MODEL);
                        mRootView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {//其他的16~18版本
                        Log.d("virtualkey", "set uivisibility option 3: " + Build.VERSION.SDK_INT + "," + manufacturer + "," + Build.MODEL);
                        mRootView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                } else {//19以上的
                    Log.d("virtualkey", "set uivisibility option 4: " + Build.VERSION.SDK_INT);
                    // IMMERSIVE without STICKY lets a swipe bring the bar back and clear the hide
                    // flags, which the visibility listener then reports to native.
                    mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    willHideNavBar = true;
                }
            }
        } catch (Throwable ex) {
            Log.d(TAG, "VirtualKeyAdjust innerHideNavigationBar error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("VirtualKeyAdjust innerHideNavigationBar error:"+ex.toString());
        }
    }

    /**
     * Posts to the UI thread, where the view's system UI flags are changed. The instance is looked
     * up when the Runnable runs, so without one the call does nothing.
     */
    public static void hideNavigationBar() {
        Activity act = (Activity)Cocos2dxActivity.getContext();
        if (act == null) {
            Log.e(TAG, "hideNavigationBar terminated cuz context is null");
        } else {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VirtualKeyAdjust inst = VirtualKeyAdjust.getInstance();
                    if (inst == null)
                        return;
                    inst.innerHideNavigationBar();
                }
            });
        }
    }
	
	private static final String TAG = VirtualKeyAdjust.class.getSimpleName();
	
	/**
	 * Single instance set by assistView; stays null below API 14, with a hardware menu key, if
	 * construction throws, or before assistView is called.
	 */
	private static VirtualKeyAdjust inst = null;
}
