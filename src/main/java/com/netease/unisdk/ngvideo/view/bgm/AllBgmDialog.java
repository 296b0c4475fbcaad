/*
 * Shows the full BGM catalogue as two ListViews: category names and the BGMs of the chosen
 * category. Tapping a category swaps the BGM list's data through updateBgmListView. Tapping a BGM
 * hands it to the advised-list adapter, which moves or inserts it at the top and selects it, and
 * then the dialog closes. setAdvisedListAdapter must be called before a BGM row can be tapped,
 * because the click handler uses that adapter without a null check.
 */
package com.netease.unisdk.ngvideo.view.bgm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.view.BaseDialog;
import com.netease.unisdk.ngvideo.view.Mediator;

import java.util.List;

public class AllBgmDialog extends BaseDialog {
    private ListView mCategoryList;
    private ListView mBgmList;
    private BgmListAdapter mBgmListAdapter;
    /**
     * Supplied by the caller, not built here; it receives the BGM picked in this dialog.
     */
    private BgmAdvisedView.AdvisedListAdapter mAdvisedListAdapter;

    public AllBgmDialog(Activity context, Mediator mediator) {
        super(context, mediator);
    }

    public void setAdvisedListAdapter(BgmAdvisedView.AdvisedListAdapter advisedListAdapter) {
        this.mAdvisedListAdapter = advisedListAdapter;
    }

    @Override
    protected View initContentView() {
        int layoutId = ResIdReader.getLayoutId(mActivity, "uni_video_all_bgm_dialog");
        View view = LayoutInflater.from(mActivity).inflate(layoutId, null);
        View closeBtn = view.findViewById(ResIdReader.getId(mActivity, "close_btn"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });

        mCategoryList = (ListView) view.findViewById(ResIdReader.getId(mActivity, "category_list"));
        mBgmList = (ListView) view.findViewById(ResIdReader.getId(mActivity, "bgm_list"));

        // setOverScrollMode exists only from API level 9, hence the version check.
        if (Build.VERSION.SDK_INT > 8) {
            mCategoryList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mBgmList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // ListView初始化
        CategoryListAdapter adapter = new CategoryListAdapter(mActivity, this);
        // The category adapter holds this dialog so its row clicks can call updateBgmListView.
        mCategoryList.setAdapter(adapter);
        mBgmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the BGM list of whichever category is currently loaded.
                BgmInfo bgmInfo = (BgmInfo) mBgmListAdapter.getItem(position);
                // The advised adapter puts the item first and triggers its selection; the dialog
                // then closes.
                mAdvisedListAdapter.addItemToFirstPosition(bgmInfo);
                destroy();
            }
        });

        // The BGM list starts filled with the category at index 0, although no category row is
        // highlighted yet. setData runs before setAdapter, so getCount never sees a null list.
        mBgmListAdapter = new BgmListAdapter(mActivity);
        mBgmListAdapter.setData(BgmDataManager.getBgmDataBytCategory(BgmDataManager.getCategory(0)));
        mBgmList.setAdapter(mBgmListAdapter);
        return view;
    }

    @Override
    protected int getDialogWidth() {
        // The dialog is sized from the screen: 70% of a 1920 px width gives 1344 px.
        return (int) (mScreenWidth * 0.7);
    }

    @Override
    protected int getDialogHeight() {
        // 85% of a 1080 px screen height gives 918 px.
        return (int) (mScreenHeight * 0.85);
    }

    /**
     * Replaces the adapter's data with the named category's BGMs and redraws the list.
     */
    public void updateBgmListView(String category) {
        mBgmListAdapter.setData(BgmDataManager.getBgmDataBytCategory(category));
        mBgmListAdapter.notifyDataSetChanged();
    }

    public class BgmListAdapter extends BaseAdapter {
        private int mItemViewLayoutId;
        private LayoutInflater mInflater;
        private List<BgmInfo> mData;
        private Context mContext;

        public BgmListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mItemViewLayoutId = ResIdReader.getLayoutId(context, "uni_video_all_bgm_list_view_item");
        }

        public void setData(List<BgmInfo> data) {
            this.mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            TextView nameView;
            TextView subtitleView;
            // Recycled row views are reused, and only a missing view is inflated. Both text fields
            // are refilled on every call, so reused rows never show stale names.
            if (itemView == null) {
                itemView = mInflater.inflate(mItemViewLayoutId, null);
            }
            nameView = (TextView) itemView.findViewById(ResIdReader.getId(mContext, "bgm_item_name_tv"));
            subtitleView = (TextView) itemView.findViewById(ResIdReader.getId(mContext, "bgm_item_subtitle_tv"));

            BgmInfo data = mData.get(position);
            nameView.setText(data.name);
            subtitleView.setText(data.subtitle);
            return itemView;
        }
    }

    public class CategoryListAdapter extends BaseAdapter {
        private List<String> mData;
        private Context mContext;
        private TextView mSelectedItem;
        private AllBgmDialog mDialog;

        public CategoryListAdapter(Context context, AllBgmDialog dialog) {
            mContext = context;
            mDialog = dialog;
            mData = BgmDataManager.getCategoryList();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh TextView is created on every call, ignoring convertView. The highlight
            // therefore lives only on the instance held in mSelectedItem, and a row that is
            // rebuilt starts in the unselected colours.
            final TextView view = new TextView(mContext);
            view.setText(mData.get(position));
            view.setTextColor(Color.parseColor("#f0ddc3"));
            view.setTextSize(16f);
            view.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_a_n"));
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already highlighted row is ignored, so the BGM list is not
                    // reloaded for it.
                    if (mSelectedItem == view) {
                        return;
                    }

                    // The previous row gets back the unselected text colour and background before
                    // the new row is highlighted.
                    if (mSelectedItem != null) {
                        mSelectedItem.setTextColor(Color.parseColor("#f0ddc3"));
                        mSelectedItem.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_a_n"));
                    }

                    view.setTextColor(Color.parseColor("#895832"));
                    view.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_a_f"));

                    // Only the selected row is remembered, so at most one row is highlighted at a
                    // time.
                    mSelectedItem = view;

                    // 更新BGM列表
                    mDialog.updateBgmListView((String) view.getText());
                }
            });
            return view;
        }
    }

}
