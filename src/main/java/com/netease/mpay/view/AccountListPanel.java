package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.netease.mpay.server.response.LoginAccount;

import java.util.ArrayList;

/**
 * The accounts to choose from, as a list of choices (a RadioGroup); a tap on one chooses it. An empty
 * list shows the hint instead.
 */
public abstract class AccountListPanel {
    private final RadioGroup list;

    /** selected: the uid chosen at first, or null for the first account. */
    public AccountListPanel(Activity activity, View list, String selected) {
        this.list = (RadioGroup) list;
        ArrayList accounts = getAccounts();
        boolean empty = accounts == null || accounts.isEmpty();
        setHintVisible(empty);
        if (empty) {
            TextView hint = new TextView(activity);
            hint.setText(getHintText());
            this.list.addView(hint);
            return;
        }
        for (Object item : accounts) {
            final LoginAccount account = (LoginAccount) item;
            RadioButton choice = new RadioButton(activity);
            choice.setId(View.generateViewId());
            choice.setText(account.name);
            choice.setTag(account.uid);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAccountSelected(account.uid);
                }
            });
            this.list.addView(choice);
            if (account.uid.equals(selected) || this.list.getCheckedRadioButtonId() == -1) {
                this.list.check(choice.getId());
            }
        }
    }

    public abstract ArrayList getAccounts();

    public abstract void onAccountSelected(String uid);

    public abstract void setHintVisible(boolean visible);

    public abstract String getHintText();

    /** The uid of the account chosen, or null. */
    public String getSelectedAccount() {
        View choice = list.findViewById(list.getCheckedRadioButtonId());
        return choice == null ? null : (String) choice.getTag();
    }

    /** The list is part of the page: nothing of it stays open when the page hides it. */
    public void dismiss() {
    }
}
