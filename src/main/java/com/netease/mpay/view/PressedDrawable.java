/*
 * Wraps one drawable in a single-layer LayerDrawable that draws a translucent gray tint over it
 * while it is pressed. Because it reports itself as stateful, state changes reach onStateChange,
 * which sets the tint or clears it.
 */
package com.netease.mpay.view;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.dodola.rocoo.Hack;

/**
 * 按压时添加半透明灰色蒙版
 */
public class PressedDrawable extends LayerDrawable {

    /**
     * SRC_ATOP tints only the pixels the icon draws, so transparent areas stay clear.
     */
    protected ColorFilter colorFilter = new PorterDuffColorFilter(0x77333333, PorterDuff.Mode.SRC_ATOP);

    public PressedDrawable(Drawable iconDrawable) {
        super(new Drawable[]{iconDrawable});
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * 标识状态有变化
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean pressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        // mutate comes before the filter, so the tint does not spread to other drawables that
        // share the same constant state.
        mutate();
        if (pressed) {
            setColorFilter(colorFilter);
        } else {
            setColorFilter(null);
        }
        invalidateSelf();
        return super.onStateChange(stateSet);
    }
}
