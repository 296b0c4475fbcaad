/*
 * Robolectric tests drive the engine's video entry points on NgVideoManager: initialization and
 * properties, recording through the capture dialog, playback, previews of a take, the list of
 * local videos, and cache clearing. startVideo sets up the device and launches Client, then inits
 * the SDK with a callback that records closed, upload and uploadZone into calls. Dialogs open on a
 * LandscapeEpmtyActivity that startLandscapeHost builds from the intent Client started, and their
 * surfaces are raised by hand through the shadow holder. setUp snapshots every public static
 * NgVideoSettings field and tearDown restores them after destroying the SDK and releasing the
 * camera, so settings changed by one test do not reach the next.
 */
package com.netease.unisdk.ngvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.netease.my.Client;
import com.netease.unisdk.ngvideo.activity.LandscapeEpmtyActivity;
import com.netease.unisdk.ngvideo.data.info.VideoInfo;
import com.netease.unisdk.ngvideo.helper.CameraHelper;
import com.netease.unisdk.ngvideo.helper.RecorderHelper;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.view.widget.IndicatorProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The engine's video calls through NgVideoManager, on Robolectric's camera, recorder and player. */
@RunWith(RobolectricTestRunner.class)
public class NgVideoTest {
    /**
     * Callback strings in arrival order; several tests compare the whole list as a string.
     */
    private final List<String> calls = new ArrayList<String>();
    private Client client;
    private ActivityController<Client> controller;
    /**
     * Values of NgVideoSettings' public static fields, in getFields order, taken before this test
     * changes any.
     */
    private final List<Object> settings = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // Read before startVideo, since its property calls already change settings.
        for (Field field : NgVideoSettings.class.getFields()) {
            settings.add(field.get(null));
        }
        controller = startVideo(calls);
        client = controller.get();
        NgVideoManager.ntSetPropStr("MAX_LOCAL_VIDEOS", "30");
        NgVideoManager.ntSetPropStr("CLOSE_FFMPEG", "1");
    }

    /**
     * The device (one back camera, a player that knows the clip's length: 1 s, mounted storage),
     * then Client launched and the video SDK started on it, its callbacks kept in calls.
     */
    static ActivityController<Client> startVideo(final List<String> calls) {
        // One back camera as id 0, which is the only camera the recorder can open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Every clip the player opens reports 1000 ms and is ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Client is launched from the package's launcher intent, as a user would open it.
        ActivityController<Client> controller = Robolectric.buildActivity(Client.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        NgVideoManager.ntInit(controller.get(), new NgVideoCallback() {
            public void onSdkViewClosed(String code) {
                calls.add("closed(" + code + ")");
            }

            public void startUpload(String path) {
                calls.add("upload(" + path + ")");
            }

            public void startUploadZone(String path) {
                calls.add("uploadZone(" + path + ")");
            }
        }, null);
        // Properties are set after ntInit, in the same order the engine uses.
        NgVideoManager.ntSetPropStr("UID", "u1");
        NgVideoManager.ntSetPropStr("VIDEO_FRAME_SIZE", "640x360");
        return controller;
    }

    @After
    public void tearDown() throws Exception {
        NgVideoManager.ntDestroy();
        CameraHelper.release(null); // as the dialogs' surfaces going away would
        // remove(0) hands back the values in the order they were read, matching the same loop over
        // getFields.
        for (Field field : NgVideoSettings.class.getFields()) {
            field.set(null, settings.remove(0));
        }
    }

    @Test
    public void initConfigureAndDestroy() {
        NgVideoManager.ntSetPropStr("VIDEO_PREVIEW_SIZE", "1280x720");
        NgVideoManager.ntSetPropStr("VIDEO_SAVED_PATH", "NgVideo/Kept");
        NgVideoManager.ntSetPropStr("MAX_CAPTURE_DURATION", "15");
        // The three decimal channels become hex digits in reverse order after &H00: 0 gives 00,
        // 128 gives 80, 255 gives ff, so the result is &H000080ff.
        NgVideoManager.ntSetPropStr("SUBTITLE_COLOR", "255*128*0");
        NgVideoManager.ntSetPropStr("FILTER_OFF", "1");
        // A null value leaves the earlier 15 in place.
        NgVideoManager.ntSetPropStr("MAX_CAPTURE_DURATION", null);
        assertEquals(1280, NgVideoSettings.previewWidth);
        assertEquals(720, NgVideoSettings.previewHeight);
        assertEquals("NgVideo/Kept", NgVideoSettings.videoSavedPath);
        assertEquals(15, NgVideoSettings.maxRecordTime);
        assertEquals("&H000080ff", NgVideoSettings.subtitleColor);
        assertTrue(NgVideoSettings.filterOff);
        assertNotNull(NgVideoManager.getMediator());

        NgVideoManager.ntDestroy();
        // A second destroy does nothing more.
        NgVideoManager.ntDestroy();
        assertNull(NgVideoManager.getMediator());
        // After destroy there is no mediator, so a capture request opens no dialog.
        NgVideoManager.ntCapture();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void captureRecordsIntoThePreviewAndCloses() throws Exception {
        NgVideoManager.ntCapture();
        Activity host = startLandscapeHost();
        Dialog record = ShadowDialog.getLatestDialog();
        // The recorder starts the camera preview only once its surface exists.
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);

        click(find(record, "record_btn"));
        waitFor(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING);
        String take = recorder().getOutputPath();
        // The take is written under the external NgVideo directory.
        assertTrue(take, take.startsWith(StorageHelper.getExternalDir(host, "NgVideo").getPath()));
        copyClip(take); // the device's recorder writes the take; Robolectric's writes nothing
        Thread.sleep(1100); // a stop within the first second is ignored
        click(find(record, "record_btn"));
        // Stopping replaces the record dialog with a preview of the take.
        waitFor(() -> ShadowDialog.getLatestDialog() != record);
        Dialog preview = ShadowDialog.getLatestDialog();
        // A preview that follows a recording shows save and hides the bottom bar.
        assertEquals(View.VISIBLE, find(preview, "save_btn").getVisibility());
        assertEquals(View.GONE, find(preview, "bottom_action_bar").getVisibility());

        click(find(preview, "close_btn"));
        // Closing the preview discards the take after confirmation and goes back to the still
        // showing record dialog, whose preview restarts.
        confirm();
        assertFalse(new File(take).exists());
        assertTrue(record.isShowing());
        waitFor(NgVideoTest::isPreviewing);
        click(find(record, "close_btn"));
        // closed() carries an empty code, and closing the record dialog also finishes the host
        // activity.
        assertEquals("[closed()]", calls.toString());
        assertTrue(host.isFinishing());
    }

    @Test
    public void playVideoPlaysPausesAndCloses() throws Exception {
        // Neither an empty path nor a missing file starts the host activity.
        NgVideoManager.ntPlayVideo("");
        NgVideoManager.ntPlayVideo(new File(client.getFilesDir(), "missing.mp4").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String clip = copyClip(new File(client.getFilesDir(), "clip.mp4").getPath());
        NgVideoManager.ntPlayVideo(clip);
        startLandscapeHost();
        Dialog play = ShadowDialog.getLatestDialog();
        // Plain playback hides the right action bar that a take's preview uses.
        assertEquals(View.GONE, find(play, "right_action_bar").getVisibility());
        surfaceCreated(play);
        View playBtn = find(play, "bottom_play_btn");
        // Progress above zero shows that playback has begun on its own.
        waitFor(() -> progress(play, "bottom_progress_bar") > 0);
        // The first click pauses and shows the play icon; the second resumes and shows the pause
        // icon.
        click(playBtn);
        assertEquals(drawable("uni_video_play_btn"), imageOf(playBtn));
        click(playBtn);
        assertEquals(drawable("uni_video_pause_btn"), imageOf(playBtn));
        click(find(play, "play_close_btn"));
        assertFalse(play.isShowing());
        assertEquals("[closed()]", calls.toString());
    }

    @Test
    public void previewSavesUploadsAndDiscardsTheTake() throws Exception {
        File cache = StorageHelper.getExternalDir(client, NgVideoSettings.videoCachePath);
        File saved = StorageHelper.getExternalDir(client, NgVideoSettings.videoSavedPath);
        String take = copyClip(new File(cache, "video1.mp4").getPath());
        String kept = new File(saved, "video1.mp4").getPath();
        // The thumbnail is read from the saved path after the move, so that path needs a frame
        // too.
        hasFrame(kept);
        Dialog preview = openPreview(take);
        // Saving moves the take from the cache to the saved directory, writes a .jpg thumbnail
        // beside it, shows a toast and closes the SDK view.
        click(find(preview, "save_btn"));
        assertFalse(new File(take).exists());
        assertTrue(new File(kept).exists());
        assertTrue(new File(kept + ".jpg").exists());
        assertEquals(client.getString(string("uni_video_save_success")), ShadowToast.getTextOfLatestToast());
        assertEquals("[closed()]", calls.toString());

        // With one video already saved, a limit of 1 makes the next save ask first and then open
        // the local list in delete mode.
        NgVideoManager.ntSetPropStr("MAX_LOCAL_VIDEOS", "1");
        take = copyClip(new File(cache, "video2.mp4").getPath());
        preview = openPreview(take);
        click(find(preview, "save_btn"));
        confirm();
        Dialog local = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, find(local, "del_btn").getVisibility());
        click(find(local, "close_btn"));
        // Closing that list returns to the preview, which stays open.
        assertTrue(preview.isShowing());

        click(find(preview, "upload_btn"));
        // Upload reports the cache path and writes a thumbnail next to the take.
        waitFor(() -> calls.size() == 2);
        assertEquals("upload(" + take + ")", calls.get(1));
        assertTrue(new File(take + ".jpg").exists());

        take = copyClip(new File(cache, "video3.mp4").getPath());
        preview = openPreview(take);
        click(find(preview, "close_btn"));
        // Closing an unsaved preview deletes the take after confirmation and reports closed().
        confirm();
        assertFalse(new File(take).exists());
        assertEquals("closed()", calls.get(2));
    }

    @Test
    public void aTakeGoneBeforeItsSaveIsReportedOnlyAsNotSaved() throws Exception {
        String take = copyClip(new File(StorageHelper.getExternalDir(client, NgVideoSettings.videoCachePath), "video1.mp4").getPath());
        Dialog preview = openPreview(take);
        new File(take).delete(); // e.g. the cache cleared meanwhile
        click(find(preview, "save_btn"));
        assertEquals(client.getString(string("uni_video_save_failed")), ShadowToast.getTextOfLatestToast());
        // Only the failure toast appears, and the view still closes.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("[closed()]", calls.toString());
    }

    @Test
    public void localVideosListPlayDeleteAndUploadOne() throws Exception {
        File saved = StorageHelper.getExternalDir(client, NgVideoSettings.videoSavedPath);
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) {
            copyClip(new File(saved, name).getPath());
        }
        NgVideoManager.getMediator().openLocalVideoDialog(false);
        Dialog local = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) find(local, "video_grid");
        // The grid shows once loading has finished.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            VideoInfo info = (VideoInfo) adapter.getItem(i);
            assertNotNull(info.bitmap);
            // Loading reads a frame for each clip and writes its .jpg thumbnail beside it.
            assertTrue(new File(info.path + ".jpg").exists());
        }

        String first = ((VideoInfo) adapter.getItem(0)).path;
        // Views are fetched from the adapter and clicked directly, without a layout pass.
        click(adapter.getView(0, null, grid).findViewById(id("play")));
        Dialog play = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, find(play, "save_btn").getVisibility());
        click(find(play, "close_btn"));
        // Playing from the list hides save, and closing playback goes back to the list.
        assertTrue(local.isShowing());

        // action_btn switches the list into selection mode, so the check boxes select.
        click(find(local, "action_btn"));
        click(adapter.getView(0, null, grid).findViewById(id("check_box")));
        click(adapter.getView(1, null, grid).findViewById(id("check_box")));
        // Read before the delete, which leaves only this clip in the adapter.
        String last = ((VideoInfo) adapter.getItem(2)).path;
        click(find(local, "del_btn"));
        confirm();
        assertFalse(new File(first).exists());
        assertEquals(1, adapter.getCount());
        // After deleting the two checked clips the counter reads 0/1.
        assertEquals("0/1", ((TextView) find(local, "video_counts_tv")).getText().toString());

        click(adapter.getView(0, null, grid).findViewById(id("check_box")));
        click(find(local, "upload_btn"));
        // Uploading from the list reports the saved path and closes the list.
        assertEquals("[upload(" + last + ")]", calls.toString());
        assertFalse(local.isShowing());
    }

    @Test
    public void localListOpenedToDeleteIgnoresItsButtonsUntilLoaded() throws Exception {
        copyClip(new File(StorageHelper.getExternalDir(client, NgVideoSettings.videoSavedPath), "a.mp4").getPath());
        // true opens the list in delete mode.
        NgVideoManager.getMediator().openLocalVideoDialog(true);
        Dialog local = ShadowDialog.getLatestDialog();
        // Clicks while the list is still loading are accepted and do nothing; the test passes if
        // the list then loads without failing.
        assertTrue(find(local, "del_btn").performClick()); // at once, while the list loads
        assertTrue(find(local, "upload_btn").performClick());
        waitFor(() -> find(local, "video_grid").getVisibility() == View.VISIBLE);
    }

    @Test
    public void clearCacheDeletesOldTakesAndRootPathEndsInSlash() throws Exception {
        // A one-day limit in seconds, so files modified two days ago are old.
        NgVideoManager.ntSetPropStr("VIDEO_CACHE_FILE_DURITION", "86400");
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400 * 1000L;
        File extOld = copyFile(StorageHelper.getExternalDir(client, NgVideoSettings.videoCachePath), "old.mp4", twoDaysAgo);
        File extNew = copyFile(StorageHelper.getExternalDir(client, NgVideoSettings.videoCachePath), "new.mp4", 0);
        File intOld = copyFile(StorageHelper.getInternalDir(client, NgVideoSettings.videoCachePath), "old.mp4", twoDaysAgo);
        File kept = copyFile(StorageHelper.getExternalDir(client, NgVideoSettings.videoSavedPath), "kept.mp4", twoDaysAgo);
        // Old takes go from both the external and the internal cache; new takes and saved videos
        // stay, however old they are.
        NgVideoManager.ntClearVideoCache(client);
        assertFalse(extOld.exists());
        assertFalse(intOld.exists());
        assertTrue(extNew.exists());
        assertTrue(kept.exists());

        // The root path is the external files directory with a slash appended.
        assertEquals(client.getExternalFilesDir("").getPath() + "/", NgVideoManager.ntGetVideoRootPath(client));
    }

    @Test
    public void recorderRestartsItsPreviewWhenItsSurfaceComesBackAfterAPause() throws Exception {
        NgVideoManager.ntCapture();
        startLandscapeHost();
        Dialog record = ShadowDialog.getLatestDialog();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        controller.pause();
        // Losing the surface releases the camera.
        surfaceDestroyed(record);
        assertNull(CameraHelper.getCamera());
        controller.resume();
        // A new surface after resume restarts the preview.
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
    }

    @Test
    public void playButtonBeforeThePlayerIsReadyLeavesItToStartItself() throws Exception {
        NgVideoManager.ntPlayVideo(copyClip(new File(client.getFilesDir(), "clip.mp4").getPath()));
        startLandscapeHost();
        Dialog play = ShadowDialog.getLatestDialog();
        // With no surface there is no player yet, so the click must not stop playback from
        // starting once the surface arrives.
        click(find(play, "bottom_play_btn")); // no surface yet, so no player
        surfaceCreated(play);
        waitFor(() -> progress(play, "bottom_progress_bar") > 0);
    }

    @Test
    public void recorderBackFromAClosedPreviewRestartsItsPreviewAfterAPause() throws Exception {
        NgVideoManager.ntCapture();
        startLandscapeHost();
        Dialog record = ShadowDialog.getLatestDialog();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        click(find(record, "record_btn"));
        waitFor(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING);
        copyClip(recorder().getOutputPath());
        Thread.sleep(1100);
        click(find(record, "record_btn"));
        waitFor(() -> ShadowDialog.getLatestDialog() != record);
        Dialog preview = ShadowDialog.getLatestDialog();
        click(find(preview, "close_btn"));
        confirm();
        // Closing the preview brings the record dialog back with its preview running, before the
        // pause and resume.
        waitFor(NgVideoTest::isPreviewing);
        controller.pause();
        surfaceDestroyed(record);
        controller.resume();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        assertTrue(record.isShowing());
        // No callback fires, because nothing closed the SDK view.
        assertEquals("[]", calls.toString());
    }

    // --- helpers ---

    static Activity startLandscapeHost() {
        // Idling runs the posted start, so the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LandscapeEpmtyActivity.class.getName(), intent.getComponent().getClassName());
        // The host is built from that same intent, so the dialog shows on it.
        return Robolectric.buildActivity(LandscapeEpmtyActivity.class, intent).setup().get();
    }

    /** The preview that a stopped recording opens, its surface up. */
    private Dialog openPreview(String take) throws Exception {
        // The preview plays the take on its own; top_progress_bar above zero shows that it
        // started.
        NgVideoManager.getMediator().openPlayDialogFromRecordDialog(take, null);
        Dialog preview = ShadowDialog.getLatestDialog();
        surfaceCreated(preview);
        waitFor(() -> progress(preview, "top_progress_bar") > 0);
        return preview;
    }

    static void hasFrame(String path) {
        // Robolectric's retriever returns frames only for registered paths; this registers a 64x36
        // blank bitmap at time 0.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
    }

    private static File copyFile(File dir, String name, long modified) throws Exception {
        File file = new File(copyClip(new File(dir, name).getPath()));
        // A modified time of 0 keeps the copy's current time.
        if (modified > 0) {
            file.setLastModified(modified);
        }
        return file;
    }

    private int id(String name) {
        return client.getResources().getIdentifier(name, "id", client.getPackageName());
    }

    private int string(String name) {
        return client.getResources().getIdentifier(name, "string", client.getPackageName());
    }

    static ShadowMediaRecorder recorder() throws Exception {
        // The recorder sits in a private static field, read by reflection; null means no recording
        // was set up.
        Field field = RecorderHelper.class.getDeclaredField("sRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(null);
        return recorder == null ? null : shadowOf(recorder);
    }

    /** Writes the test clip (a real 1 s, 64x36 H.264 mp4) to path, whose first frame the device reads. */
    static String copyClip(String path) throws Exception {
        // The frame is registered before copying, so a thumbnail can be read as soon as the file
        // exists.
        hasFrame(path);
        new File(path).getParentFile().mkdirs();
        InputStream in = NgVideoTest.class.getResourceAsStream("clip.mp4");
        FileOutputStream out = new FileOutputStream(path);
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return path;
    }

    /** A click as a user gives it: the dialogs drop a second click within 500 ms. */
    static void click(View view) throws Exception {
        // 510 ms puts the click past the 500 ms window.
        Thread.sleep(510);
        // performClick is true only when the view has a click listener.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the positive button of the most recent alert dialog, then idles so its action
        // runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int drawable(String name) {
        return client.getResources().getIdentifier(name, "drawable", client.getPackageName());
    }

    private static int progress(Dialog dialog, String id) {
        // The bar's progress tells whether playback has advanced.
        return ((IndicatorProgressBar) find(dialog, id)).getProgress();
    }

    private static int imageOf(View view) {
        // The resource id the button's current drawable was created from, compared against the
        // play and pause icons.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static boolean isPreviewing() {
        // Both a camera and a running preview, as opposed to a camera that is merely open.
        return CameraHelper.getCamera() != null && shadowOf(CameraHelper.getCamera()).isPreviewing();
    }

    static View find(Dialog dialog, String id) {
        // Ids are looked up by name in the dialog's own package resources.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                dialog.getContext().getPackageName()));
    }

    /** What the window does once the dialog is on screen; Robolectric's surfaces don't. */
    static void surfaceCreated(Dialog dialog) {
        // Iterates over a copy, so a callback that changes the holder's list during surfaceCreated
        // does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder(dialog).getCallbacks())) {
            callback.surfaceCreated(holder(dialog));
        }
    }

    /** What the window does when the activity goes to the background. */
    static void surfaceDestroyed(Dialog dialog) {
        for (SurfaceHolder.Callback callback : holder(dialog).getCallbacks()) {
            callback.surfaceDestroyed(holder(dialog));
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 300 tries at 10 ms each is at least 3 s before the AssertionError.
        waitFor(condition, 300);
    }

    static void waitFor(Callable<Boolean> condition, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            // Each try idles the main looper first, so posted work can meet the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(Dialog dialog) {
        // The dialog's SurfaceView must have the id surface.
        return shadowOf((SurfaceView) find(dialog, "surface")).getFakeSurfaceHolder();
    }
}
