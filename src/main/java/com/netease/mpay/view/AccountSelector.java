package com.netease.mpay.view;

import java.util.ArrayList;

/** Choosing one of the accounts signed in on this device. */
public class AccountSelector {
    public interface Listener {
        /** The accounts to choose from (LoginAccount items). */
        ArrayList getAccountList();

        void onAccountSelected(String uid);
    }
}
