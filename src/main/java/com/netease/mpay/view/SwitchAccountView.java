/*
 * Shows the account list for switching, together with a select button and an add button. The list
 * panel reads its accounts from getAccountList and reports choices through onAccountSelected, both
 * on the listener cast to SwitchListener. The select button reports the panel's current selection
 * in the same way. The add button appears only when getItems returns a non-empty list, and it
 * forwards clicks to onAddClick.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;

import com.dodola.rocoo.Hack;
import com.netease.mpay.widget.ClickUtils;
import com.netease.mpay.widget.RIdentifier;

import java.util.ArrayList;

public class SwitchAccountView extends BaseView {

    public interface SwitchListener extends AccountSelector.Listener {
        ArrayList getItems();
        void onAddClick();
    }

    protected AccountListPanel listPanel;

    public SwitchAccountView(Activity activity, SwitchListener listener) {
        super(activity, activity.findViewById(RIdentifier.id.switch_account_view), listener);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public void initViews() {
        // The panel is subclassed in place, so its data and selections go to the listener and its
        // empty hint uses list_hint in this view.
        listPanel = new AccountListPanel(activity, rootView.findViewById(RIdentifier.id.account_list), null) {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public ArrayList getAccounts() {
                return ((SwitchListener)listener).getAccountList();
            }

            @Override
            public void onAccountSelected(String uid) {
                ((SwitchListener)listener).onAccountSelected(uid);
            }

            @Override
            public void setHintVisible(boolean visible) {
                // The layout may lack list_hint, in which case the visibility change is skipped.
                View empty = rootView.findViewById(RIdentifier.id.list_hint);
                if (empty != null) {
                    empty.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public String getHintText() {
                return activity.getString(RIdentifier.string.account_list_hint);
            }
        };

        ClickUtils.ClickListener selectClick = new ClickUtils.ClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            protected void onViewClick(View v) {
                ((SwitchListener)listener).onAccountSelected(listPanel.getSelectedAccount());
            }
        };

        rootView.findViewById(RIdentifier.id.select_button).setOnClickListener(selectClick);

        ArrayList list = ((SwitchListener)listener).getItems();

        View plus = rootView.findViewById(RIdentifier.id.add_button);

        // Example: null or empty items hide the add button and give it no click listener. One or
        // more items show it and wire it to onAddClick.
        if(null == list || list.size() < 1) {
            plus.setVisibility(View.GONE);
        } else {
            plus.setVisibility(View.VISIBLE);
            plus.setOnClickListener(new ClickUtils.ClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                protected void onViewClick(View v) {
                    ((SwitchListener)listener).onAddClick();
                }
            });
        }

    }

    @Override
    public void hide() {
        // The panel is dismissed before the view hides. The null check covers a call to hide
        // before initViews has created the panel.
        if (listPanel != null) {
            listPanel.dismiss();
        }
        super.hide();
    }
}
