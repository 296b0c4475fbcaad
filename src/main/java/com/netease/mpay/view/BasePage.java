package com.netease.mpay.view;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.widget.RIdentifier;

/** A whole account page: its layout as the activity's content, with back and close in its title. */
public abstract class BasePage {
    protected final Activity activity;
    private final int layoutRes;

    public BasePage(Activity activity, int layoutRes) {
        this.activity = activity;
        this.layoutRes = layoutRes;
    }

    public void show() {
        activity.setContentView(layoutRes);
        activity.findViewById(RIdentifier.id.title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        activity.findViewById(RIdentifier.id.title_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
    }

    /** Shows the page again as it is now. */
    public void refresh() {
        show();
    }

    /** Whether the parts shown or hidden from now on fade in and out. */
    protected void setAnimated(boolean animated) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.setLayoutTransition(animated ? new LayoutTransition() : null);
    }

    public abstract void onBackClicked();

    public abstract void onCloseClicked();
}
