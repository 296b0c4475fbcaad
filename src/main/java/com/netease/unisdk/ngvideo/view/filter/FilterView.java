/*
 * Builds a vertical list of filter items from FilterManager's data and reports the chosen filter
 * to a listener. Tapping an item creates a new GPUFilter for that item's type and hands it to the
 * listener, then moves the selection frame to the tapped row. The adapter keeps one FilterItemView
 * per row and returns it instead of convertView, so frame state set on a view stays with its row.
 */
package com.netease.unisdk.ngvideo.view.filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.data.info.FilterInfo;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.util.ArrayList;
import java.util.List;

public class FilterView extends LinearLayout{
    
    private static final String TAG = "FilterView";

    private FilterListAdapter mFilterListAdapter;
    /**
     * Set at the end of init. Callers can check it through isInited, since each call to init adds
     * another ListView.
     */
    private boolean mInited;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterView(Context context) {
        super(context);
    }

    public boolean isInited() {
        return mInited;
    }

    public void init(final OnFilterSwitchListener filterSwitchListener) {
        setVisibility(VISIBLE);
        setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(getContext());
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView
                .setDividerHeight(getDimensionPixelOffset("uni_video_filter_view_divider_height"));
        // setOverScrollMode exists only from API level 9, so older platforms skip this call.
        if (Build.VERSION.SDK_INT > 8) {
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 15, 0, 15);
        addView(listView, params);

        // Building the adapter also sets the static frame drawable, which every FilterItemImgView
        // reads when it is created, so this comes before any row exists.
        mFilterListAdapter = new FilterListAdapter(getContext(), FilterManager.getDatas());
        listView.setAdapter(mFilterListAdapter);
        //传入的参数是当前选中的View
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterInfo filterInfo = (FilterInfo) mFilterListAdapter.getItem(position);
                NgLog.i(TAG, "onItemClick : " + filterInfo.id);
                filterSwitchListener.onFilterSwitch(FilterManager
                        .createFilterForType(getContext(), filterInfo.type));
                // The cast holds because getView returns a FilterItemView for every row.
                mFilterListAdapter.changeSelectedItemView((FilterItemView) view);
            }
        });

        mInited = true;
    }

    private int getDimensionPixelOffset(String name) {
        return getResources().getDimensionPixelOffset(ResIdReader.getDimenId(getContext(), name));
    }

    public interface OnFilterSwitchListener {
        void onFilterSwitch(GPUFilter filter);
    }

    public class FilterListAdapter extends BaseAdapter {
        private Context mContext;
        private List<FilterInfo> mDatas;
        private ArrayList<FilterItemView> mItemViews;

        public FilterListAdapter(Context context, List<FilterInfo> data) {
            super();
            this.mContext = context;
            this.mDatas = data;
            mItemViews = new ArrayList<FilterItemView>(data.size());
            FilterItemImgView.sSelectedBgDrawbleId = ResIdReader.getDrawableId(getContext(),
                    "uni_video_default_filter_bg");
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterItemView itemView = getItemView(position);
            if (null == itemView) {
                itemView = new FilterItemView(mContext);
                itemView.init(mDatas.get(position));
                // Row 0 starts out selected when its view is first made.
                if (position == 0) {
                    itemView.onSelected(true);
                }
                // Views are later looked up by index in this list, so a view's index here is taken
                // as its row position.
                mItemViews.add(itemView);
            }
            return itemView;
        }

        private FilterItemView getItemView(int position) {
            FilterItemView itemView = null;
            // An index past the end throws. The exception is swallowed and null is returned, which
            // tells getView that the row has no view yet.
            try {
                itemView = mItemViews.get(position);
            } catch (Exception e) {
            }
            return itemView;
        }

        /**
         * The tapped view is selected first, and then every other cached view is cleared, so only
         * the tapped row keeps its frame.
         */
        public void changeSelectedItemView(FilterItemView selectedItemView) {
            selectedItemView.onSelected(true);
            for (FilterItemView itemView : mItemViews) {
                if (itemView != selectedItemView) {
                    itemView.onSelected(false);
                }
            }
        }
    }
}
