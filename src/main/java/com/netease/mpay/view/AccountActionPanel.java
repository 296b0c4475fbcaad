/*
 * On the first show, builds a title and one row per account into the action panel. It asks the
 * Listener for the accounts and for each icon, and reports taps by list position. The rows are
 * made once per panel, so accounts the Listener gains later appear only in a newly built panel.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.server.response.LoginAccount;
import com.netease.mpay.widget.RIdentifier;

import java.util.ArrayList;

/** The accounts signed in on this device, each with its icon; a tap on one acts on it (removes it). */
public class AccountActionPanel extends BaseView {
    private final String text;

    public AccountActionPanel(Activity activity, Listener listener, String text) {
        super(activity, activity.findViewById(RIdentifier.id.action_panel), listener);
        this.text = text;
    }

    @Override
    public void initViews() {
        LinearLayout panel = (LinearLayout) rootView;
        TextView title = new TextView(activity);
        title.setText(text);
        panel.addView(title);
        // The list is read once here; its items must be LoginAccount, or the casts below throw
        // ClassCastException.
        ArrayList accounts = ((Listener) listener).getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            // The click listener needs a final copy of i, so each row reports its own position;
            // for example, a tap on the third row calls onItemSelected(2).
            final int index = i;
            LinearLayout row = new LinearLayout(activity);
            ImageView icon = new ImageView(activity);
            ((Listener) listener).loadIcon(icon, (LoginAccount) accounts.get(i));
            TextView name = new TextView(activity);
            name.setText(((LoginAccount) accounts.get(i)).name);
            row.addView(icon);
            row.addView(name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Listener) listener).onItemSelected(index);
                }
            });
            panel.addView(row);
        }
    }

    public interface Listener {
        ArrayList getAccounts();

        void onItemSelected(int index);

        void loadIcon(ImageView imageView, LoginAccount account);
    }
}
