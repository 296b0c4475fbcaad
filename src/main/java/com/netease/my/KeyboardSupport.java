/*
 * Detects the soft keyboard for one assisted view and reports show and hide events, along with the
 * keyboard height, to native code. Layout changes arrive through onGlobalLayoutResize, which
 * compares the visible window height with the root view height. A notice from the GL surface
 * through onKeyboardShown starts a 100 ms check that fabricates a show event if no layout change
 * was seen in that time. assistView must be called first, because each static entry point does
 * nothing while the singleton is null. The checkKeyboardStatusChanged flag and
 * usableHeightPrevious are shared between these two paths.
 */
package com.netease.my;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.netease.neox.NativeInterface;

public class KeyboardSupport {

	/**
	 * Last reported keyboard height in pixels; it is reset to 0 on a hide event and when an
	 * instance is constructed.
	 */
	private static int keyboardHeight = 0;
	public  static int getKeyboardHeight() {
		return keyboardHeight;
	}
	
	private static KeyboardSupport inst = null;
	public static KeyboardSupport getInstance() {
		return inst;
	}

	public static void assistView(View view) {
		// A second call replaces the singleton unless assertions are enabled.
		assert inst == null;
		inst = new KeyboardSupport(view);
	}

	public static void onKeyboardShown() {
		Log.d("keyboard", "onKeyboardShown from surface");
		KeyboardSupport inst = KeyboardSupport.getInstance();
		if (inst != null) {
			inst.onKeyboardShownFromGLSurface();
		}
	}

    private int initHeight;
    public int getInitHeight() {
        return initHeight;
    }

	private KeyboardSupport(View view) {
		mCheckHandler = new Handler();
		// 若未检测到布局变化，则模拟一次键盘显示事件
		mCheckRunnable = new Runnable() {
			@Override
			public void run() {
				if (!checkKeyboardStatusChanged)
				{
					Log.d("keyboard", "check keyboard exist failed! create fake keyboard show event");
					KeyboardSupport inst = KeyboardSupport.getInstance();
					if (inst != null) {

                        // With no real measurement, the keyboard is assumed to cover two thirds of
                        // the initial visible height, e.g. 1920 gives 1280. Lowering
                        // usableHeightPrevious by the same amount makes the stored baseline differ
                        // from the current height, so the next layout pass is evaluated as a
                        // change.
                        int height = inst.getInitHeight() * 2 / 3;
                        usableHeightPrevious -= height ;

						inst.processKeyboardShown(height);
					}
				}
			}
		};
                
		mChildOfContent = view;
        // 获取系统真实的高度
        initHeight = computeUsableHeight();

		checkKeyboardStatusChanged = false;
		keyboardHeight = 0;
	}

	public static void onGlobalLayoutResize() {
		KeyboardSupport inst = KeyboardSupport.getInstance();
		if (inst != null) {
			inst.possiblyResizeChildOfContent();
		}
	}

	private void onKeyboardShownFromGLSurface() {
		// Resetting the flag and removing any pending check restarts the 100 ms window on each
		// notice. Only a resize after the latest notice cancels the fake event.
		checkKeyboardStatusChanged = false;
		mCheckHandler.removeCallbacks(mCheckRunnable);
		mCheckHandler.postDelayed(mCheckRunnable, 100);
	}

	private void processKeyboardShown(int heightDifference) {

		try {
			keyboardHeight = heightDifference;
			Log.d("NATIVECALL", "KeyboardSupportNativeOnKeyboardShow 99 in");
			NativeInterface.KeyboardSupportNativeOnKeyboardShow();
			Log.d("NATIVECALL", "KeyboardSupportNativeOnKeyboardShow 99 out");
		} catch (Throwable ex) {
			Log.d("KeyboardSupport", "KeyboardSupport processKeyboardShown error!");
			ex.printStackTrace();
			CUtilsSupport.informLuaCatchJavaException("KeyboardSupport processKeyboardShown error:"+ex.toString());
		}
	}

	private boolean processResize() {
		boolean ret = false;
		try {
			// usableHeightPrevious starts at 0, so the first layout pass with a non-zero visible
			// height is treated as a change.
			int usableHeightNow = computeUsableHeight();
			Log.d("keyboard", "processResize: "+"usableHeightNow="+usableHeightNow);
            
			if (usableHeightNow != usableHeightPrevious) {
				int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
				int heightDifference = usableHeightSansKeyboard - usableHeightNow;
				checkKeyboardStatusChanged = true;
				Log.d("keyboard", "change keyboard size: "+"usableHeightSansKeyboard="+usableHeightSansKeyboard
						+", usableHeightNow="+usableHeightNow);
				// The keyboard counts as shown when the difference exceeds a quarter of the root
				// height. For a root of 1920 (quarter 480), a visible height of 1100 gives 820 and
				// reports shown, while 1850 gives 70 and reports hidden.
				if (heightDifference > (usableHeightSansKeyboard/4)) {
					Log.d("keyboard", "keyboard shown: "+"heightDifference="+heightDifference);
					keyboardHeight = heightDifference;
					ret = true;
					Log.d("NATIVECALL", "KeyboardSupportNativeOnKeyboardShow 131 in");
					NativeInterface.KeyboardSupportNativeOnKeyboardShow();
					Log.d("NATIVECALL", "KeyboardSupportNativeOnKeyboardShow 131 out");
				} else {
					Log.d("keyboard", "keyboard hidden: "+"heightDifference="+heightDifference);
					keyboardHeight = 0;
					ret = false;
					Log.d("NATIVECALL", "KeyboardSupportNativeOnKeyboardHide 147 in");
					NativeInterface.KeyboardSupportNativeOnKeyboardHide();
					Log.d("NATIVECALL", "KeyboardSupportNativeOnKeyboardHide 147 out");
				}
				mChildOfContent.requestLayout();
				// The baseline moves only after a change, so unchanged layouts send nothing to
				// native code.
				usableHeightPrevious = usableHeightNow;
			}
		} catch (Throwable ex) {
			Log.d("KeyboardSupport", "KeyboardSupport processKeyboardShown error!");
			ex.printStackTrace();
			CUtilsSupport.informLuaCatchJavaException("KeyboardSupport processKeyboardShown error:"+ex.toString());
		}
		return ret;
	}

    private void possiblyResizeChildOfContent() {
    	// The shown/hidden result of processResize is not used here.
    	processResize();
    }
	
    private Handler mCheckHandler = null;
    private Runnable mCheckRunnable = null;
    
	private View mChildOfContent;
    private int usableHeightPrevious;
    private boolean checkKeyboardStatusChanged;
    
    private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            Log.d("keyboard", "window resize: "+ r.toString());
            // Height of the visible display frame, which shrinks when the keyboard covers part of
            // the window.
            return (r.bottom - r.top);
    }
}
