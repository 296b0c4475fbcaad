/*
 * Hosts the account switching page, where a switch list, an action panel and a bind view share one
 * screen and only one of them is shown at a time. Each call to show rebuilds all three views from
 * a new list that holds the callback's accounts minus null entries and those of type 7. How that
 * filtering turned out then decides which view shows first. Each of the three show helpers hides
 * the other two views before it shows its own, and actions from the child views are forwarded to
 * the AccountListener callback.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.dodola.rocoo.Hack;
import com.netease.mpay.server.response.LoginAccount;
import com.netease.mpay.widget.RIdentifier;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 切换帐号时的账号列表内容
 */
public abstract class AccountListPage extends BasePage {

    /**
     * Its lists are raw ArrayLists. show casts the items of getAccounts to LoginAccount, so any
     * other element type throws ClassCastException there.
     */
    public interface AccountListener {
        void onAdd();
        void onCancel();

        ArrayList getAccounts();    // 获取所有帐号列表。
        ArrayList getSelected();
        void selectAccount(String uid);

        void removeAt(int pos);

        /**
         * The bind prompt calls this with type 1 to fill in its format string.
         */
        String getAccountName(int type);
        void verify(String account, String code, AccountBindView.DoneCallback doneCallback);

        void loadIcon(ImageView imageView, LoginAccount account);
    }

    AccountListener callback;

    private SwitchAccountView accountView;
    private AccountActionPanel bottomView;
    private AccountBindView verifyView;

    public AccountListPage(Activity activity, AccountListener callback) {
        super(activity, RIdentifier.layout.account_list_page);
        this.callback = callback;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * The show helpers need show to have run first, because the three views are created there and
     * are null before that. The animation flag is set on the page before any view changes.
     */
    final void showBindView(boolean anim) {
        setAnimated(anim);
        bottomView.hide();
        accountView.hide();
        verifyView.show();
    }

    final void showActionPanel(boolean anim) {
        setAnimated(anim);
        accountView.hide();
        verifyView.hide();
        bottomView.show();
    }

    /**
     * Always unanimated. refresh uses it to return to the switch list.
     */
    private void showSwitchList() {
        setAnimated(false);
        bottomView.hide();
        verifyView.hide();
        accountView.show();
    }

    @Override
    public void refresh() {
        showSwitchList();
    }

    @Override
    public void show() {
        super.show();
        setAnimated(false);
        // Null items and items of type 7 are dropped. When getAccounts returns null, the filtered
        // list stays empty.
        ArrayList all = callback.getAccounts();
        final ArrayList filteredList = new ArrayList();
        if(all != null) {
            Iterator iterator = all.iterator();
            while(iterator.hasNext()) {
                final LoginAccount item = (LoginAccount) iterator.next();
                // 排除类型为 7 的帐号
                if(item != null && 7 != item.type) {
                    filteredList.add(item);
                }
            }
        }

        // getAccountList hands over the callback's selected list, while getItems hands over the
        // filtered list. SwitchAccountView uses the filtered list to decide whether the add button
        // appears.
        accountView = new SwitchAccountView(activity, new SwitchAccountView.SwitchListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Nullable
            @Override
            public ArrayList getAccountList() {
                return callback.getSelected();
            }

            @Override
            public void onAccountSelected(String accountName) {
                callback.selectAccount(accountName);
            }

            @Override
            public ArrayList getItems() {
                return filteredList;
            }

            @Override
            public void onAddClick() {
                // Example: a filtered list holding one account of type 1 opens the bind view. Zero
                // accounts, two or more, or one account of another type open the action panel.
                if(filteredList != null && filteredList.size() == 1 && 1 == ((LoginAccount)filteredList.get(0)).type) {
                    showBindView(true);
                } else {
                    showActionPanel(true);
                }
            }
        });

        // The panel shows the filtered list. Item selection goes to callback.removeAt with the
        // panel's index, and icon loading goes to callback.loadIcon unchanged.
        bottomView = new AccountActionPanel(activity, new AccountActionPanel.Listener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Nullable
            @Override
            public ArrayList getAccounts() {
                return filteredList;
            }

            @Override
            public void onItemSelected(int index) {
                callback.removeAt(index);
            }

            @Override
            public void loadIcon(ImageView iv, LoginAccount account) {
                callback.loadIcon(iv, account);
            }
        }, activity.getString(RIdentifier.string.account_panel_text));

        // The bind view gets the old layout, no prefill and no message (false, null, null). Its
        // back button calls callback.onAdd, and its submit calls callback.verify.
        verifyView = new AccountBindView(activity, new AccountBindView.BindListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public String getPrompt() {
                return activity.getString(RIdentifier.string.bind_prompt, callback.getAccountName(1));
            }

            @Override
            public String getTitle() {
                return activity.getString(RIdentifier.string.bind_title);
            }

            @Override
            public String getButtonText() {
                return activity.getString(RIdentifier.string.bind_button);
            }

            @Override
            public void onBack() {
                callback.onAdd();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void submit(String account, String code, AccountBindView.DoneCallback doneCallback) {
                callback.verify(account, code, doneCallback);
            }
        }, false, null, null);

        // Example: three accounts with one of type 7 give a filtered size of 2, which is less than
        // 3, so the switch list shows. With nothing dropped, a single account of type 1 opens the
        // bind view. Anything else, including a null list, opens the action panel. Every starting
        // view appears without animation.
        if(all != null && all.size() > filteredList.size()) {
            showSwitchList();
        } else if(all != null && 1 == all.size() && 1 == ((LoginAccount)all.get(0)).type) {
            showBindView(false);
        } else {
            showActionPanel(false);
        }
    }
}
