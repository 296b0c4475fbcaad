/*
 * Shows the locally saved videos in a grid inside a dialog sized from the screen, lets the user
 * switch into a selection mode, and then delete the selected files or hand one of them to the
 * mediator for upload. initContentView binds the views and starts an asynchronous load.
 * VideoAdapter owns the video list and the selection list, and it updates the delete button,
 * upload button and counter text it is given directly as items are toggled. mDeleteState decides
 * whether selection mode is on when the view is built, and the click handler and adapter keep it,
 * the check boxes and the bottom buttons in step. Closing goes through the Mediator, and
 * onDialogDismiss releases the adapter's data.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.VideoDataManager;
import com.netease.unisdk.ngvideo.data.info.VideoInfo;
import com.netease.unisdk.ngvideo.helper.BitmapHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoDialog extends BaseDialog implements View.OnClickListener {

    private ImageView mCloseBtn;
    private GridView mGridView;
    private TextView mActionBtn;
    private TextView mDelBtn;
    private TextView mUploadBtn;
    private TextView mTipView;
    private TextView mVideoCountsTv;

    /**
     * True while selection mode is on, meaning check boxes plus the delete and upload buttons are
     * shown. It is read when the content view is built and when the adapter is created, and the
     * action button toggles it.
     */
    private boolean mDeleteState;
    /**
     * Passed back to closeLocalVideoDialog so the mediator can restart the play dialog's playback
     * when this list closes.
     */
    private boolean mFromPlayDialogFlag; // 是否由动作触发窗口（play_dialog）

    /**
     * Created on a worker thread by loadVideoData and set back to null in onDialogDismiss.
     */
    private VideoAdapter mAdapter;


    public LocalVideoDialog(Activity context, Mediator mediator) {
        super(context, mediator);
    }

    /**
     * Takes effect on the next build of the content view and the next adapter creation, which both
     * read the flag; Mediator sets it before show().
     */
    public void setDeleteState(boolean status) {
        mDeleteState = status;
    }

    public void setFromPlayDialogFlag(boolean flag) {
        mFromPlayDialogFlag = flag;
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(ResIdReader.getLayoutId(mActivity, "uni_video_local_dialog"), null);

        mGridView = (GridView) view.findViewById(ResIdReader.getId(mActivity, "video_grid"));
        mTipView = (TextView) view.findViewById(ResIdReader.getId(mActivity, "tip_tv"));
        mCloseBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "close_btn"));
        mCloseBtn.setOnClickListener(this);
        mActionBtn = (TextView) view.findViewById(ResIdReader.getId(mActivity, "action_btn"));
        mActionBtn.setOnClickListener(this);
        mUploadBtn = (TextView) view.findViewById(ResIdReader.getId(mActivity, "upload_btn"));
        mUploadBtn.setOnClickListener(this);
        mDelBtn = (TextView) view.findViewById(ResIdReader.getId(mActivity, "del_btn"));
        mDelBtn.setOnClickListener(this);

        mVideoCountsTv = (TextView) view.findViewById(ResIdReader.getId(mActivity, "video_counts_tv"));

        // Opening straight into selection mode makes the delete and upload buttons visible and
        // sets the action button to cancel. The counter is shown only once the load finishes.
        if (mDeleteState) {
            mDelBtn.setVisibility(View.VISIBLE);
            mUploadBtn.setVisibility(View.VISIBLE);
            mActionBtn.setText(ResIdReader.getStringId(mActivity, "uni_video_cancel"));
        }

        // Started last so that every view the worker and its UI callback touch is already
        // assigned.
        loadVideoData();

        return view;
    }

    @Override
    protected int getDialogWidth() {
        // Width is 70% of the screen, and the adapter's cell size is a fifth of it: a 1920 px wide
        // screen gives 1344 px and 268 px cells.
        return (int) (mScreenWidth * 0.7);
    }

    @Override
    protected int getDialogHeight() {
        // 85% of the screen height, truncated to an int.
        return (int) (mScreenHeight * 0.85);
    }

    /**
     * Hides the grid and the bottom bar, where INVISIBLE keeps its space in the layout, and puts
     * the empty-list message in the tip view. Callers decide whether the tip view is visible.
     */
    private void showNoDataView() {
        mTipView.setText(ResIdReader.getStringId(mActivity, "uni_video_no_video"));
        mGridView.setVisibility(View.GONE);
        mContentView.findViewById(ResIdReader.getId(mActivity, "bottom_action_bar")).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the selected count over the total: 2 of 7 items selected gives "2/7". It reads
     * mAdapter, so it runs only after the load has created it.
     */
    private void showVideoCounts() {
        String countsTxt = mAdapter.getDeleteVideoCount() + "/" + mAdapter.getCount();
        mVideoCountsTv.setVisibility(View.VISIBLE);
        mVideoCountsTv.setText(countsTxt);
    }


    /**
     * VideoAdapter loads its data in the constructor, so it is built on a worker thread and only
     * the view changes are posted back to the UI thread. mAdapter stays null until that worker
     * runs, and is null again once the dialog is dismissed.
     */
    private void loadVideoData() {
        // 读取任务比较耗时，放在异步线程中执行
        mTipView.setText(ResIdReader.getStringId(mActivity, "uni_video_load_local"));

        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                // Cells are a fifth of the dialog width; the same size goes to the data loader and
                // sizes the logo overlay in each cell.
                mAdapter = new VideoAdapter(mActivity, mMediator, mDelBtn, mUploadBtn, mVideoCountsTv, getDialogWidth() / 5);
                // mDeleteState may already be true before the view was built, so the adapter
                // starts with its check boxes matching.
                mAdapter.setShowCheckBox(mDeleteState);

                TaskExecutor.runTaskOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismissed meanwhile: onDialogDismiss has dropped the adapter.
                        if (mAdapter == null) {
                            return;
                        }
                        // An empty list leaves the tip view visible with the no-video text and
                        // hides the grid and the bottom bar.
                        if (mAdapter.getCount() == 0) {
                            showNoDataView();
                        } else {
                            mTipView.setVisibility(View.GONE);
                            mGridView.setVisibility(View.VISIBLE);
                            mGridView.setAdapter(mAdapter);

                            // The counter only appears in selection mode, matching the buttons
                            // made visible in initContentView.
                            if (mDeleteState) {
                                showVideoCounts();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {// 关闭对话框
            mMediator.closeLocalVideoDialog(mFromPlayDialogFlag);
        } else if (v == mActionBtn) {// 编辑操作：选择、取消
            // The grid is hidden when there is nothing to show, so selection mode cannot be
            // toggled on an empty list.
            if (mGridView.getVisibility() == View.GONE) {
                return;
            }

            // Leaving selection mode: setShowCheckBox(false) also unselects and forgets every
            // chosen item, so redrawing the grid hides all check marks.
            if (mAdapter.isShowCheckBox()) {
                mDeleteState = false;
                mAdapter.setShowCheckBox(false);
                mAdapter.notifyDataSetChanged();
                mActionBtn.setText(ResIdReader.getStringId(mActivity, "uni_video_choose"));
                mDelBtn.setVisibility(View.GONE);
                mUploadBtn.setVisibility(View.GONE);
                mVideoCountsTv.setVisibility(View.GONE);
            } else {
                // Entering selection mode: nothing is selected yet, so both action buttons start
                // with the disabled drawable and unclickable until the adapter enables them on a
                // check-box tap.
                mDeleteState = true;
                mAdapter.setShowCheckBox(true);
                mAdapter.notifyDataSetChanged();

                mActionBtn.setText(ResIdReader.getStringId(mActivity, "uni_video_cancel"));
                mDelBtn.setBackgroundResource(ResIdReader.getDrawableId(mActivity, "uni_video_m_b_d"));
                mDelBtn.setClickable(false);
                mUploadBtn.setBackgroundResource(ResIdReader.getDrawableId(mActivity, "uni_video_m_b_d"));
                mUploadBtn.setClickable(false);
                mDelBtn.setVisibility(View.VISIBLE);
                mUploadBtn.setVisibility(View.VISIBLE);

                // The counter starts at "0/n".
                showVideoCounts();
            }
        } else if (v == mDelBtn) {// 删除选中视频
            // With nothing selected, or the list not loaded yet, no confirmation is shown.
            int size = mAdapter == null ? 0 : mAdapter.getDeleteVideoCount();
            if (size == 0) {
                return;
            }

            // The localized template takes the selected count as its single format argument.
            String format = mActivity.getResources().getString(ResIdReader.getStringId(mActivity, "uni_video_delete_tips_1"));
            format = String.format(format, size);

            ConfirmDialog.show(mActivity, format,
                    new ConfirmDialog.OnClickListener() {

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            // The selection is read when the user confirms, so it reflects the
                            // list at that moment.
                            List<VideoInfo> deleteVideos = mAdapter.getDeleteVideoInfos();
                            if (deleteVideos != null && deleteVideos.size() > 0) {
                                for (VideoInfo info : deleteVideos) {
                                    // Each video is removed together with its thumbnail, which is
                                    // named by appending .jpg to the video path, so "a.mp4" pairs
                                    // with "a.mp4.jpg".
                                    FileUtils.deleteFile(info.path);
                                    String thumbnailPath = info.path + ".jpg";
                                    FileUtils.deleteFile(thumbnailPath);
                                }

                                Toast.makeText(mActivity, ResIdReader.getStringId(mActivity, "uni_video_delete_success"), Toast.LENGTH_LONG).show();

                                // deleteItems drops the removed entries from the adapter, clears
                                // the selection and disables both buttons. It returns true when no
                                // videos remain.
                                if (mAdapter.deleteItems()) {//已经删除光
                                    // The load may have hidden the tip view, so it is made visible
                                    // again before the empty message is set.
                                    mTipView.setVisibility(View.VISIBLE);
                                    showNoDataView();
                                } else {
                                    // After deleting 2 of 5 videos the counter reads "0/3".
                                    showVideoCounts();
                                }
                            }
                        }
                    });
        } else if (v == mUploadBtn) {// 上传视频
            // The first selected item is the upload target. The upload button is only clickable
            // when exactly one item is selected. Before the list is loaded there is none.
            final VideoInfo info = mAdapter == null ? null : mAdapter.getUploadVideoInfo();
            if (info == null || TextUtils.isEmpty(info.path)) {
                return;
            }

            // A zone video is recognized by the configured suffix appearing in its path, and it
            // goes through startUploadZone instead of startUpload.
            final boolean zoneFlag = info.path.contains(NgVideoSettings.zoneVideoFileNameSuffix);
            final String thumbnailPath = info.path + ".jpg";
            // Upload expects the .jpg thumbnail next to the video; when it is already there, the
            // upload starts at once on the UI thread.
            if (FileUtils.exists(thumbnailPath)) {
                if (zoneFlag) {
                    mMediator.startUploadZone(info.path);
                } else {
                    mMediator.startUpload(info.path);
                }
            } else { // 生成缩略图再上传
                // Otherwise the thumbnail is created on a worker thread, and the upload call is
                // posted back to the UI thread because the mediator finishes the activity and
                // destroys dialogs.
                TaskExecutor.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        String thumbnailPath = info.path + ".jpg";
                        BitmapHelper.createVideoThumbnail(info.path, thumbnailPath);

                        TaskExecutor.runTaskOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (zoneFlag) {
                                    mMediator.startUploadZone(info.path);
                                } else {
                                    mMediator.startUpload(info.path);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onDialogDismiss() {
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
    }

    /**
     * Adapter over the loaded VideoInfo list that also tracks the selection in mDeleteList, which
     * serves as the upload pick as well. It drives the delete button, upload button and counter
     * views passed to it, so the grid cell listeners update those views themselves.
     */
    public static class VideoAdapter extends BaseAdapter {
        private Activity mContext;
        /**
         * All videos shown; loaded in the constructor and null after clear().
         */
        private List<VideoInfo> mDatas;
        /**
         * Selected items in tap order, with the first entry as the upload target. An item's
         * selected flag is true exactly while it is in this list.
         */
        private List<VideoInfo> mDeleteList;
        private Mediator mMediator;

        private TextView mDelBtn;
        private TextView mUploadBtn;
        private TextView mVideoCountsTv;

        private boolean mShowCheckBox;

        /**
         * Cell edge in pixels, a fifth of the dialog width; it also sizes the logo overlay.
         */
        private int mGridSize;

        public VideoAdapter(Activity context, Mediator mediator, TextView delBtn, TextView uploadBtn, TextView videoCountsTv, int gridSize) {
            super();

            mContext = context;
            mGridSize = gridSize;
            // The loader receives the cell size along with the context.
            mDatas = VideoDataManager.loadData(context, gridSize);
            mMediator = mediator;
            mDelBtn = delBtn;
            mUploadBtn = uploadBtn;
            mVideoCountsTv = videoCountsTv;
            mDeleteList = new ArrayList<VideoInfo>();
        }

        public boolean deleteItems() {
            boolean deleteCompleted = false;
            // removeAll matches entries by equals, so every selected video leaves the list; the
            // selection is then emptied.
            mDatas.removeAll(mDeleteList);
            mDeleteList.clear();
            mDelBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_d"));
            mDelBtn.setClickable(false);
            mUploadBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_d"));
            mUploadBtn.setClickable(false);
            // When no videos remain the grid is not refreshed here, because the caller hides it
            // instead.
            if (mDatas.size() == 0) {
                deleteCompleted = true;
            } else {
                notifyDataSetChanged();
            }

            return deleteCompleted;
        }

        /**
         * Turning check boxes off also resets each selected item's flag and empties the selection,
         * so selection mode starts again with nothing chosen. Turning them on leaves the current
         * selection as it is.
         */
        public void setShowCheckBox(boolean status) {
            mShowCheckBox = status;

            if (!mShowCheckBox && mDeleteList != null && mDeleteList.size() > 0) {
                for (VideoInfo i : mDeleteList) {
                    i.selected = false;
                }
                mDeleteList.clear();
            }
        }

        public boolean isShowCheckBox() {
            return mShowCheckBox;
        }

        /**
         * First selected item in tap order, or null when nothing is selected.
         */
        public VideoInfo getUploadVideoInfo() {
            return mDeleteList.size() > 0 ? mDeleteList.get(0) : null;
        }

        public List<VideoInfo> getDeleteVideoInfos() {
            return mDeleteList;
        }

        /**
         * Returns 0 once clear() has set the list to null.
         */
        public int getDeleteVideoCount() {
            return mDeleteList == null ? 0 : mDeleteList.size();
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
            // Cells are recycled, so the image, check mark, logo and listeners below are all set
            // for this position to avoid leftovers from the item the cell showed before.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        ResIdReader.getLayoutId(mContext, "uni_video_local_item"), null);
            }

            ImageView image = (ImageView) convertView.findViewById(ResIdReader.getId(mContext, "img"));
            final VideoInfo videoInfo = mDatas.get(position);
            // Items without a loaded thumbnail show an empty image rather than a recycled one.
            if (videoInfo.bitmap != null) {
                image.setImageBitmap(videoInfo.bitmap);
            } else {
                image.setImageDrawable(null);
            }

            final ImageView checkBox = (ImageView) convertView.findViewById(ResIdReader.getId(mContext, "check_box"));
            if (mShowCheckBox) {
                checkBox.setVisibility(View.VISIBLE);

                if (videoInfo.selected) {
                    checkBox.setImageDrawable(mContext.getResources().getDrawable(
                            ResIdReader.getDrawableId(mContext, "uni_video_m_b_g")));
                } else {
                    checkBox.setImageDrawable(null);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // A new listener is attached each time the cell is bound, capturing this position's
            // VideoInfo.
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The flag and the list are changed together, so selected always matches
                    // membership in mDeleteList.
                    videoInfo.selected = !videoInfo.selected;
                    if (videoInfo.selected) {
                        checkBox.setImageDrawable(mContext.getResources().getDrawable(
                                ResIdReader.getDrawableId(mContext, "uni_video_m_b_g")));
                        mDeleteList.add(videoInfo);
                    } else {
                        checkBox.setImageDrawable(null);
                        mDeleteList.remove(videoInfo);
                    }

                    // Button states follow the selection size: none disables both; exactly one
                    // enables delete and upload; two or more enable only delete. Selecting a
                    // second video turns upload off, and deselecting it turns upload on again.
                    if (mDeleteList.size() == 0) {
                        mDelBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_d"));
                        mDelBtn.setClickable(false);
                        mUploadBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_d"));
                        mUploadBtn.setClickable(false);
                    } else if (mDeleteList.size() == 1) {
                        mDelBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_selector"));
                        mDelBtn.setClickable(true);
                        mUploadBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_selector"));
                        mUploadBtn.setClickable(true);
                    } else {
                        mDelBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_selector"));
                        mDelBtn.setClickable(true);
                        mUploadBtn.setBackgroundResource(ResIdReader.getDrawableId(mContext, "uni_video_m_b_d"));
                        mUploadBtn.setClickable(false);
                    }

                    // Same selected/total text as the dialog's showVideoCounts: one of four
                    // selected reads "1/4".
                    String countsTxt = getDeleteVideoCount() + "/" + getCount();
                    mVideoCountsTv.setText(countsTxt);
                }
            });

            ImageView kjxLogoView = (ImageView) convertView.findViewById(ResIdReader.getId(mContext, "kjx_logo"));
            // Zone videos and paths containing the mux suffix get a logo overlay half a cell wide
            // and high, which is 134 px for a 268 px cell.
            if(StorageHelper.isZoneVideoFile(videoInfo.path) || videoInfo.path.contains(NgVideoSettings.muxFileNameSuffix)){
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mGridSize / 2, mGridSize / 2);
                kjxLogoView.setLayoutParams(layoutParams);
                kjxLogoView.setVisibility(View.VISIBLE);
            }else{
                kjxLogoView.setVisibility(View.GONE);
            }

            convertView.findViewById(ResIdReader.getId(mContext, "play")).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Playback opens only outside selection mode.
                    if (!mShowCheckBox) {
                        mMediator.openPlayDialogFromLocalVideoDialog(videoInfo.path);
                    }
                }
            });

            return convertView;
        }

        /**
         * Called from onDialogDismiss. Afterwards both lists are null, and the dialog drops its
         * reference to this adapter.
         */
        private void clear() {
            if (mDeleteList != null) {
                mDeleteList.clear();
                mDeleteList = null;
            }

            if (mDatas != null) {
                for (VideoInfo videoInfo : mDatas) {
                    videoInfo.clear();
                }

                mDatas.clear();
                mDatas = null;
            }
        }
    }
}
