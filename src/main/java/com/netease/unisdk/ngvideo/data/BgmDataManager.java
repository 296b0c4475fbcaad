/*
 * Loads the background-music catalogue from a server, keeps a copy in SharedPreferences, and
 * downloads single tracks as zip archives into a local directory. loadBgmData runs on
 * TaskExecutor's worker: it asks for the version after the stored one; a usable reply is parsed
 * and saved, otherwise the saved templates are parsed, and the listener gets the outcome on the UI
 * thread. Parsing rebuilds three static collections that the getters read, so these return null
 * until a parse has started and again after destroy. download fetches and unzips one track into a
 * directory named by its id, posting progress and completion to the UI thread, then prunes the
 * oldest track directory when too many are kept.
 */
package com.netease.unisdk.ngvideo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.helper.ZipUtils;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BgmDataManager {

    private static final String TAG = "BgmDataManager";

    /**
     * One preferences file holds the last accepted catalogue version and the raw templates JSON
     * array of that reply, written together so the offline fallback matches the stored version.
     */
    private static final String PREFERENCES_NAME = "uni_video_bgm";
    private static final String PREFERENCES_KEY_BGM_VERSION = "bgm_version";
    private static final String PREFERENCES_KEY_BGM_TEMPLATES = "bgm_templates";

    /**
     * Set by the load task or by findBgmById; checkHasDownloaded returns without effect while it
     * is empty.
     */
    private static String sBgmDir;
    /**
     * These three are written on the worker thread during parsing and read through the static
     * getters.
     */
    private static List<BgmInfo> sAdvisedData;//推荐bgm
    private static List<String> sCategory;//bgm类别
    private static HashMap<String, List<BgmInfo>> sAllData;//bgm

    public static List<BgmInfo> getAdvisedData() {
        return sAdvisedData;
    }

    public static boolean hasAdvisedData() {
        return sAdvisedData != null && sAdvisedData.size() > 0;
    }

    public static List<String> getCategoryList() {
        return sCategory;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the last parsed category list.
     */
    public static String getCategory(int index) {
        return sCategory.get(index);
    }

    /**
     * Returns null for a label that did not appear in the last parsed templates.
     */
    public static List<BgmInfo> getBgmDataBytCategory(String category) {
        return sAllData.get(category);
    }

    public static void loadBgmData(Context context, BgmLoadListener listener){
        BgmDataAsyncTask bgmDataAsyncTask = new BgmDataAsyncTask(context, listener);
        TaskExecutor.executeTask(bgmDataAsyncTask);
    }

    private static class BgmDataAsyncTask implements Runnable{
        Context mContext;
        BgmLoadListener mListener;

        public BgmDataAsyncTask(Context context, BgmLoadListener listener) {
            this.mContext = context;
            this.mListener = listener;
        }

        @Override
        public void run() {
            // Must be set before parsing, because parseTemplates calls checkHasDownloaded, which
            // reads this directory.
            sBgmDir = StorageHelper.getBgmSaveDir(mContext);
            SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            int localVersion = sp.getInt(PREFERENCES_KEY_BGM_VERSION, 0);
            // Asks for the version after the stored one: stored 3 requests version=4, and a first
            // run (nothing stored, default 0) requests version=1.
            JSONObject response = requestData(mContext, localVersion + 1);
            // The version and templates are saved only when the reply parsed successfully, so a
            // failed reply never overwrites the cached catalogue.
            if (parseResponse(response)) {
                NgLog.i(TAG, "parseResponse success");
                int version = response.optInt("version");
                // parseResponse already rejected a missing or empty templates array, so this array
                // is non-null here.
                String templatesContent = response.optJSONArray("templates").toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PREFERENCES_KEY_BGM_VERSION, version);
                editor.putString(PREFERENCES_KEY_BGM_TEMPLATES, templatesContent);
                editor.commit();

                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.loadResponse(true);
                    }
                });

            } else {
                NgLog.i(TAG, "parse local data");
                // The fallback re-parses the cached JSON, and parseTemplates(String) turns any
                // exception into false, which the listener receives.
                String localStr = sp.getString(PREFERENCES_KEY_BGM_TEMPLATES, null);
                if (parseTemplates(localStr)) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.loadResponse(true);
                        }
                    });
                } else {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.loadResponse(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * future.get() blocks this worker thread with no timeout. Any network, HTTP or JSON error is
     * logged and yields null. Each call creates a new request queue and stops it once answered.
     */
    private static JSONObject requestData(Context context, int version) {
        String url = NgVideoSettings.bgmRequestUrl + "?version=" + version;
        NgLog.i(TAG, "url = " + url);
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.add(request);
        JSONObject response = null;
        try {
            response = new JSONObject(future.get());
        } catch (Exception e) {
            NgLog.e(TAG, e != null ? e.getMessage() : "requestData error");
        }
        queue.stop();
        return response;
    }

    private static boolean parseResponse(JSONObject jo) {
        // Rejects a null reply or status 1; any other status, including an absent one read as 0,
        // is accepted.
        if (jo == null ||  jo.optInt("status") == 1) {
            return false;
        }
        JSONArray ja = jo.optJSONArray("templates");
        if (ja == null || ja.length() == 0) {
            return false;
        }
        return parseTemplates(ja);
    }

    private static boolean parseTemplates(String json) {
        try {
            JSONArray ja = new JSONArray(json);
            if (ja == null || ja.length() == 0) {
                return false;
            }
            return parseTemplates(ja);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces all three collections at the start, so a parse that throws midway leaves the
     * entries added before the failure. Each template's labels string is used whole as its
     * category, and categories keep first-appearance order: labels A, B, A give categories [A, B],
     * with two entries under A. Only advised entries are checked against disk here. An advised
     * BgmInfo is the same object in both the advised list and its category list, so state changes
     * show in both.
     */
    private static boolean parseTemplates(JSONArray ja) {
        try {
            sCategory = new ArrayList<>();
            sAdvisedData = new ArrayList<>();
            sAllData = new HashMap<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject = ja.getJSONObject(i);
                int id = jsonObject.optInt("id");
                String subTitle = jsonObject.optString("abstract");
                String title = jsonObject.optString("name");
                String icon = jsonObject.optString("icon_url");
                String labels = jsonObject.optString("labels");
                String downloadUri = jsonObject.optString("resource_url");
                boolean isAdvised = jsonObject.optInt("is_advised") == 1;

                if (!sCategory.contains(labels)) {
                    sCategory.add(labels);
                    sAllData.put(labels, new ArrayList<BgmInfo>());
                }

                BgmInfo bgm = new BgmInfo(id, title, subTitle, icon, downloadUri);

                if (isAdvised) {
                    checkHasDownloaded(bgm);
                    sAdvisedData.add(bgm);
                }
                List<BgmInfo> bgmInfos = sAllData.get(labels);
                bgmInfos.add(bgm);
            }
            return true;
        } catch (Exception e) {
            NgLog.e(TAG, e != null ? e.getMessage() : "parseTemplates error");
            return false;
        }
    }

    /**
     * A track counts as downloaded only if a directory, not a zip, named exactly by its id exists
     * in the bgm root: id 12 matches a folder "12". The first match sets the state and local path.
     */
    public static void checkHasDownloaded(BgmInfo bgm) {
        if (TextUtils.isEmpty(sBgmDir)) {
            return;
        }
        File root = new File(sBgmDir);
        File[] bgms = root.listFiles();
        if (bgms == null || bgms.length == 0){
            return;
        }
        for (File f : bgms) {
            if (f.isDirectory() && f.getName().equals(String.valueOf(bgm.id))) {
                bgm.state = BgmInfo.STATE_DOWNLOADED;
                bgm.localDir = f.getAbsolutePath();
                return;
            }
        }
    }

    public static void download(Context context, BgmInfo bgm, BgmDownloadListener listener) {
        BgmDownloadAsyncTask downloadAsyncTask = new BgmDownloadAsyncTask(context, listener, bgm);
        TaskExecutor.executeTask(downloadAsyncTask);
    }

    private static class BgmDownloadAsyncTask implements Runnable {
        BgmDownloadListener listener;
        BgmInfo bgm;
        Context context;

        private BgmDownloadAsyncTask(Context context, BgmDownloadListener listener, BgmInfo bgm) {
            this.listener = listener;
            this.bgm = bgm;
            this.context = context;
        }

        @Override
        public void run() {
            NgLog.i(TAG, "start download : " + bgm.downloadUri);
            String rootDir = StorageHelper.getBgmSaveDir(context);
            if (TextUtils.isEmpty(rootDir)) {
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return;
            }
            NgLog.i(TAG, "rootDir = " + rootDir);
            // Each track gets its own folder under the root named by its id, and the zip is saved
            // inside it as "<id>.zip" until unzipped.
            String bgmDirPath = rootDir + File.separator + bgm.id;
            NgLog.i(TAG, "bgmDir = " + bgmDirPath);
            File bgmDir = new File(bgmDirPath);
            bgmDir.mkdirs();
            File zipFile = new File(bgmDir, bgm.id + ".zip");

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(bgm.downloadUri);
                connection = (HttpURLConnection) url.openConnection();
                // A read that stalls 15 s fails the download.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(15000);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error
                // report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    NgLog.e(TAG, connection.getResponseCode() + " "
                            + connection.getResponseMessage());
                    FileUtils.deleteDir(bgmDir);
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                    return;
                }

                // onStart is posted only after an HTTP 200, so listeners never see onStart
                // followed by the non-200 onError.
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });

                // this will be useful to display download percentage
                int fileLength = connection.getContentLength();
                NgLog.i(TAG, "fileLength = " + fileLength);
                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(zipFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)// only if total length is known
                    {
                        // total is a long, so total * 100 cannot overflow int: 2048 of 8192 bytes
                        // gives 25. One progress post is made per chunk of up to 4096 bytes.
                        final int progress = (int) (total * 100 / fileLength);
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                }

                // Extracts into the track folder itself, then removes the archive so only the
                // unpacked files remain.
                ZipUtils.unzip(zipFile.getAbsolutePath(), bgmDirPath);
                zipFile.delete();

                // Pruning happens before this track is marked downloaded; onDeleteEarliestBgm is
                // posted before onComplete.
                deletEexceedBgmIfNeed(rootDir, listener);
                // The BgmInfo is updated on the worker thread, and only after a full read and
                // unzip.
                bgm.localDir = bgmDir.getAbsolutePath();
                bgm.state = BgmInfo.STATE_DOWNLOADED;
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            } catch (Exception e) {
                NgLog.e(TAG, e != null ? e.getMessage() : "download error");
                if (bgmDir.exists()) {
                    // the directory may still hold a partial zip, so remove it with its content
                    FileUtils.deleteDir(bgmDir);
                }
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            } finally {
                try {
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                try {
                    if (output != null)
                        output.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * BgmDataManager posts every callback to the UI thread. onDeleteEarliestBgm receives the
     * absolute path of the directory it removed.
     */
    public interface BgmDownloadListener{
        void onStart();
        void onProgress(int progress);
        void onComplete();
        void onError();
        void onDeleteEarliestBgm(String bgmDirPath);
    }

    public interface BgmLoadListener{
        void loadResponse(boolean ok);
    }

    /**
     * Removes at most one directory per call, the one with the smallest lastModified; on ties the
     * first listed wins. The early exit counts all entries, but the deletion test counts only
     * directories: with a limit of 5, six entries of which one is a plain file give five
     * directories and nothing is deleted.
     */
    private static void deletEexceedBgmIfNeed(String bgmDirPath, final BgmDownloadListener bgmDownloadListener) {
        File root = new File(bgmDirPath);
        File[] bgms = root.listFiles();
        if (bgms == null || bgms.length <= NgVideoSettings.maxLocalSavedBgmCount) {
            return;
        }

        NgLog.i(TAG, "deletEexceedBgmIfNeed files.length = " + bgms.length);
        File earliest = null;
        int bgmCount = 0;
        for (File f : bgms) {
            if (f.isDirectory()) {
                bgmCount++;
                if (earliest == null) {
                    earliest = f;
                } else if (f.lastModified() < earliest.lastModified()) {
                    earliest = f;
                }
            }
        }
        NgLog.i(TAG, "directoryCount = " + bgmCount);
        if (bgmCount > NgVideoSettings.maxLocalSavedBgmCount) {
            FileUtils.deleteDir(earliest);
            final String earliestDirPath = earliest.getAbsolutePath();
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bgmDownloadListener.onDeleteEarliestBgm(earliestDirPath);
                }
            });
        }
    }

    /**
     * Returns the text between the first and second underscore of the file name:
     * ".../bgm_12_rain.zip" gives "12". A name with fewer than two underscores makes substring
     * throw, as does a null path, and either case returns null.
     */
    public static String getBgmIdByPath(String resPath) {
        try {
            String zipName = resPath.substring(resPath.lastIndexOf(File.separator) + 1);
            int idStartIndex = zipName.indexOf("_") + 1;
            int idEndIndex = zipName.indexOf("_", idStartIndex);
            return zipName.substring(idStartIndex, idEndIndex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first root entry, in listing order, named either id or id + ".zip". A zip is
     * unpacked into a sibling folder named without ".zip" ("12.zip" becomes ".../12"), the archive
     * is deleted, and that folder is returned; a plain entry is returned as is.
     */
    public static String findBgmById(Context context, String id) {
        if (TextUtils.isEmpty(sBgmDir)) {
            sBgmDir = StorageHelper.getBgmSaveDir(context);
        }
        File file = searchFromDir(new File(sBgmDir), id);
        if (file != null) {
            String path = file.getAbsolutePath();
			if (path.endsWith(".zip")) {
				String resDir = path.substring(0, path.length() - 4);
				new File(resDir).mkdirs();
				ZipUtils.unzip(path, resDir);
				FileUtils.deleteFile(path);
				return resDir;
			} else {
				return path;
			}
        }
        return null;
    }

    /**
     * Looks only at the direct children of dir, not subfolders; an unreadable or empty directory
     * gives null.
     */
    private static File searchFromDir(File dir, String id) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        for (File f : files) {
            if (f.getName().equals(id) || f.getName().equals(id + ".zip")) {
                return f;
            }
        }
        return null;
    }

    /**
     * Each list is cleared before its reference is dropped, so a list a caller got from a getter
     * is emptied too. Afterwards the getters return null until the next load.
     */
    public static void destroy() {
        if (sAdvisedData != null) {
            sAdvisedData.clear();
            sAdvisedData = null;
        }
        if (sCategory != null) {
            sCategory.clear();
            sCategory = null;
        }
        if (sAllData != null) {
            Set<Map.Entry<String, List<BgmInfo>>> set = sAllData.entrySet();
            for (Map.Entry<String, List<BgmInfo>> o : set) {
                List<BgmInfo> bgms = o.getValue();
                bgms.clear();
            }
            sAllData.clear();
            sAllData = null;
        }
    }
}
