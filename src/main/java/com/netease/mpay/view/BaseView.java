package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/** A part of an account screen: a view, and the listener its controls report to. */
public abstract class BaseView {
    protected final Activity activity;
    protected final View rootView;
    protected final Object listener;
    private boolean initialized;

    public BaseView(Activity activity, View rootView, Object listener) {
        this.activity = activity;
        this.rootView = rootView;
        this.listener = listener;
    }

    /** Finds and binds the views; runs once, on the first show. */
    public abstract void initViews();

    /** Shows the view; one that is on no screen yet becomes the activity's content. */
    public void show() {
        if (rootView.getParent() == null) {
            activity.setContentView(rootView);
        }
        if (!initialized) {
            initialized = true;
            initViews();
        }
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    /** Tells the user something about this view, briefly. */
    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Runs the action when the view with the given id is clicked. */
    void onClick(int id, final Runnable action) {
        rootView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }
}
