package com.netease.mpay.widget;

import android.view.View;

/** Click handling of the account screens' views. */
public class ClickUtils {
    public abstract static class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }

        protected abstract void onViewClick(View v);
    }
}
