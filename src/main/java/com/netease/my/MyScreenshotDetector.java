/*
 * Watches the external images table of MediaStore for screenshots. On each change notification it
 * queries the changed URI newest-first and takes the first row. It passes that row's path to the
 * listener if the path contains a screenshot keyword, was added within 10 seconds of now and
 * differs from the last path reported. The static start replaces any running detector,
 * unregistering its observer, and end unregisters and drops it.
 */
package com.netease.my;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public final class MyScreenshotDetector{
    private static final String TAG = "MyScreenshotDetector";

    /**
     * The single active detector. start and end replace and clear it.
     */
    private static MyScreenshotDetector _MyScreenshotDetector;

    // 外部存储Sdcard路径

    private static final String EXTERNAL_CONTENT_URI_MATCHER =

            MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

    // 读取媒体数据库时需要读取的列,其中包含文件名,数据文件,文件加入时间
    private static final String[] PROJECTION = { MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,

            MediaStore.Images.ImageColumns.DATE_ADDED,

    };

    // 检索SD卡图片的排序方式:按加入时间逆序排列,最新的排在最前面

    private static final String SORT_ORDER = "date_added DESC";

    // 截屏依据中的路径判断关键字

    private static final String[] KEYWORDS = {

            "screenshot"

    };

    // 如果获取到的截屏图片加入到媒体数据库中的时间距离当前时间超过这个值，我们就认为这个截屏并不可靠，
    // 有可能是上次程序启动之前的截屏
    private static final long DEFAULT_DETECT_WINDOW_SECONDS = 10;

    /**
     * Stays null when no ContentResolver was available, which is why end checks it before
     * unregistering.
     */
    private ContentObserver _contentObserver;

    private final Activity mActivity;
    SSListner _SSListner;
    /**
     * Suppresses repeats: notifications that reach the same newest image again do not call the
     * listener a second time.
     */
    private String _lastPath;

    public interface SSListner{
        public void onAddScreenShot(final String InPath);
    }
    private MyScreenshotDetector(Activity activity, SSListner InSSListner) {

        this.mActivity = activity;
        this._SSListner = InSSListner;
    }

    public static boolean start(Activity activity, SSListner InSSListner) {
        if(_MyScreenshotDetector != null){
            end();
        }
        _MyScreenshotDetector = new MyScreenshotDetector(activity, InSSListner);

        // The instance start returns true on every path, even when no resolver was found and
        // nothing was registered.
        return _MyScreenshotDetector.start();
    }

    public static void end(){
        if(_MyScreenshotDetector != null){
            if(_MyScreenshotDetector._contentObserver != null){
                ContentResolver resolver = _MyScreenshotDetector.mActivity.getContentResolver();
                resolver.unregisterContentObserver(_MyScreenshotDetector._contentObserver);
            }
            _MyScreenshotDetector = null;
        }
    }

    /**
     * The English keyword is checked against a lower-cased copy, so
     * "/sdcard/Pictures/Screenshots/a.png" matches "screenshot". The Chinese keywords are checked
     * against the path unchanged.
     */
    private static boolean matchPath(String InPath)
    {

        // 英文关键字按小写匹配
        boolean matchSuccess = false;

        String lowerCasePath = InPath.toLowerCase();

        for (String keyword : KEYWORDS) {

            if (lowerCasePath.contains(keyword)) {

                matchSuccess = true;

                break;

            }

        }

        // 未匹配到英文关键字时，再匹配中文路径
        if(!matchSuccess){

            String locationSs = "截屏";
            String locationJt = "截图";

            if(InPath.contains(locationSs)){
                matchSuccess = true;
            }else if(InPath.contains(locationJt)){
                matchSuccess = true;
            }
        }

        return matchSuccess;
    }

    /**
     * Uses the absolute difference, so an image stamped slightly ahead of the clock also passes.
     * Example: a current time of 1000 with 995 added gives 5 ≤ 10, which matches. With 985 added
     * it gives 15, which does not.
     */
    private static boolean matchTime(long currentTime, long dateAdded) {

        // dateadded的单位是秒
        if (Math.abs(currentTime - dateAdded) <= DEFAULT_DETECT_WINDOW_SECONDS) {

            return true;

        } else {

            return false;

        }

    }

    private boolean start() {

        boolean bRet = true;

        final Context context = mActivity;

        final ContentResolver contentResolver = context.getContentResolver();

        if (contentResolver != null) {

            // With a null Handler, onChange is not posted to any Handler's thread, so the listener
            // should not assume it runs on the main thread.
            _contentObserver = new ContentObserver(null) {

                @Override

                public void onChange(boolean selfChange, Uri uri) {
                    Log.i(TAG, "onChange: " + selfChange + ", " + uri.toString());

                    // 判断uri是否外存reader里的uri
                    if (uri.toString().startsWith(EXTERNAL_CONTENT_URI_MATCHER))
                    {

                        // 从数据库中获取当前媒体库的当前一条媒体数据
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver.query(uri, PROJECTION, null,

                                null, SORT_ORDER);
                            // moveToFirst picks the newest row because of the date_added DESC
                            // order.
                            if (cursor != null && cursor.moveToFirst()) {
                                // 获取当前Image对应的路径

                                String path = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                                // 判断生成路径是否符合要求，路径匹配和时间匹配
                                long dateAdded = cursor.getLong(cursor
                                    .getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));

                                // Converts milliseconds to seconds to match DATE_ADDED.
                                long currentTime = System.currentTimeMillis() / 1000;

                                Log.i(TAG, "path: " + path + ", dateAdded: " + dateAdded
                                    + ", currentTime: " + currentTime);

                                if(matchPath(path) && matchTime(currentTime, dateAdded) && !path.equals(_lastPath))
                                {
                                    _lastPath = path;
                                    if(_SSListner != null)
                                        _SSListner.onAddScreenShot(path);
                                }


                            }

                        } catch (Exception e) {
                            // Any query or column failure is logged and dropped. The finally block
                            // still closes the cursor.
                            Log.i(TAG, "open cursor fail");
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    Log.i(TAG, "onChange end");
                    super.onChange(selfChange, uri);
                }
            };
            // notifyForDescendants is true, so changes to individual image URIs under the table
            // are also delivered.
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, _contentObserver);
        }

        return bRet;
    }
}
