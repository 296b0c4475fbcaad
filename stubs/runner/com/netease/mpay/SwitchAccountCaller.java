package com.netease.mpay;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.netease.mpay.server.response.LoginAccount;
import com.netease.mpay.view.AccountBindView;
import com.netease.mpay.view.AccountListPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sign-in SDK's switch-account controller (outside the tree), which hands
 * AccountListPage its listener. Run as a flow in FlowActivity, it shows the page for the accounts its
 * Intent lists ("accounts": "uid name type" items split by commas, "null" for a missing one), prints
 * and records each call the page makes (takeCalls), and rebuilds the page after a removal.
 */
public class SwitchAccountCaller extends BaseFlow implements AccountListPage.AccountListener {
    private static final List<String> CALLS = new ArrayList<String>();
    private final ArrayList<LoginAccount> accounts = new ArrayList<LoginAccount>();
    private AccountListPage page;

    public SwitchAccountCaller(FragmentActivity activity) {
        super(activity);
    }

    /** The calls recorded since the last take. */
    public static List<String> takeCalls() {
        List<String> calls = new ArrayList<String>(CALLS);
        CALLS.clear();
        return calls;
    }

    private static void record(String call) {
        System.out.println("[switch-account caller] " + call);
        CALLS.add(call);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        for (String item : activity.getIntent().getStringExtra("accounts").split(",")) {
            String[] f = item.trim().split(" ");
            accounts.add(f[0].equals("null") ? null : new LoginAccount(f[0], f[1], Integer.parseInt(f[2])));
        }
        page = new AccountListPage(activity, this) {
            @Override
            public void onBackClicked() {
                record("back");
            }

            @Override
            public void onCloseClicked() {
                record("close");
            }
        };
        page.show();
    }

    public void onAdd() {
        record("onAdd");
    }

    public void onCancel() {
        record("onCancel");
    }

    public ArrayList getAccounts() {
        return accounts;
    }

    /** The accounts to switch to: those that are there and not of type 7, as the page shows them. */
    public ArrayList getSelected() {
        ArrayList<LoginAccount> shown = new ArrayList<LoginAccount>();
        for (LoginAccount account : accounts) {
            if (account != null && account.type != 7) {
                shown.add(account);
            }
        }
        return shown;
    }

    public void selectAccount(String uid) {
        record("selectAccount " + uid);
    }

    public void removeAt(int pos) {
        record("removeAt " + pos);
        accounts.remove(getSelected().get(pos));
        page.show();
    }

    public String getAccountName(int type) {
        for (Object account : getSelected()) {
            if (((LoginAccount) account).type == type) {
                return ((LoginAccount) account).name;
            }
        }
        return null;
    }

    public void verify(String account, String code, AccountBindView.DoneCallback doneCallback) {
        record("verify " + account + " " + code);
        doneCallback.onDone();
    }

    public void loadIcon(ImageView imageView, LoginAccount account) {
        imageView.setImageDrawable(new ColorDrawable(account.type == 1 ? 0xff3366cc : 0xff999999));
    }
}
