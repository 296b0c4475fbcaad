/*
 * Keeps the activity's content view sized to the part of the window left visible by the soft
 * keyboard. When WindowUtils.needsSoftInputResize allows it, the constructor hooks a global layout
 * listener onto the first child of android.R.id.content and saves that child's layout height. Each
 * layout pass then calls adjustLayout to shrink or restore the child.
 */
package com.netease.mpay.widget.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.netease.mpay.widget.WindowUtils;

/**
 * 调整布局高度以适应 WebView 内 input 聚焦时软键盘的弹出
 */
public class SoftInputResizer {
    private View contentView; // setContentView 所设置的子 view
    private FrameLayout.LayoutParams contentParams;
    private int originalHeight;
    private int lastVisibleHeight;

    static void attach(Activity activity) {
        new SoftInputResizer(activity);
    }

    private SoftInputResizer(Activity activity) {
        if (!WindowUtils.needsSoftInputResize(activity)) {
            return;
        }
        FrameLayout activityRoot = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = activityRoot.getChildAt(0);
        if (contentView == null) {
            return;
        }
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        originalHeight = contentParams.height;
    }

    /**
     * Acts only when the visible height changes, and lastVisibleHeight starts at 0, so the first
     * pass acts. Example: a root of 1920 with 1000 visible hides 920, which is over 480, so the
     * height becomes 1000. With 1800 visible only 120 is hidden, so the saved height returns.
     */
    final void adjustLayout() {
        int visibleHeight = computeVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int totalHeight = contentView.getRootView().getHeight();
            int heightDifference = totalHeight - visibleHeight;
            if (heightDifference > (totalHeight / 4)) { // 键盘高度大于屏幕高度 1/4 时，认为键盘已弹出
                contentParams.height = totalHeight - heightDifference;
            } else {
                contentParams.height = originalHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    // 计算可见区域高度
    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
