package com.netease.unisdk.ngvideo;

import static com.netease.unisdk.ngvideo.NgVideoTest.click;
import static com.netease.unisdk.ngvideo.NgVideoTest.copyClip;
import static com.netease.unisdk.ngvideo.NgVideoTest.find;
import static com.netease.unisdk.ngvideo.NgVideoTest.isPreviewing;
import static com.netease.unisdk.ngvideo.NgVideoTest.recorder;
import static com.netease.unisdk.ngvideo.NgVideoTest.startLandscapeHost;
import static com.netease.unisdk.ngvideo.NgVideoTest.surfaceCreated;
import static com.netease.unisdk.ngvideo.NgVideoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.netease.my.Client;
import com.netease.neox.BgmServer;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.view.bgm.BgmAdvisedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Zone recording with music and lyrics from the BGM server stand-in, and FFmpeg's steps. */
@RunWith(RobolectricTestRunner.class)
public class NgVideoZoneTest {
    private final List<String> calls = new ArrayList<String>();
    private final List<Object> settings = new ArrayList<Object>();
    private Client client;
    private BgmServer server;

    @Before
    public void setUp() throws Exception {
        for (Field field : NgVideoSettings.class.getFields()) {
            settings.add(field.get(null));
        }
        server = new BgmServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        client = Robolectric.buildActivity(Client.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        NgVideoManager.ntInit(client, new NgVideoCallback() {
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
        NgVideoManager.ntSetPropStr("UID", "u1");
        NgVideoManager.ntSetPropStr("VIDEO_FRAME_SIZE", "640x360");
        NgVideoManager.ntSetPropStr("BGM_REQUEST_URL", server.url());
        NgVideoManager.ntSetPropStr("TFF_FILE_PATH", "ffmpeg/font/DFGB_Y7.ttf");
    }

    @After
    public void tearDown() throws Exception {
        NgVideoManager.ntDestroy();
        server.stop();
        for (Field field : NgVideoSettings.class.getFields()) {
            field.set(null, settings.remove(0));
        }
    }

    @Test
    public void zoneDialogListsTheCatalogueAndDownloadsATrack() throws Exception {
        Dialog record = openZoneRecord();
        ListView advised = advisedList(record);
        assertEquals(2, advised.getAdapter().getCount());

        click(((BgmAdvisedView) find(record, "bgm_advised_view")).getChildAt(0));
        Dialog all = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) find(all, "category_list")).getAdapter().getCount());
        ListView tracks = (ListView) find(all, "bgm_list");
        assertEquals("Sine A", ((BgmInfo) tracks.getAdapter().getItem(0)).name);
        click(find(all, "close_btn"));

        BgmInfo gone = pick(advised, 1);
        waitFor(() -> client.getString(string("uni_video_bgm_download_error")).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(StorageHelper.getBgmSaveDir(client), "3").exists());
        assertEquals(0, gone.state);

        BgmInfo sine = pick(advised, 0);
        waitFor(() -> find(record, "lrc_view").getVisibility() == View.VISIBLE);
        assertEquals(2, sine.state);
        assertTrue(new File(sine.localDir, "a.m4a").exists());
        assertTrue(new File(sine.localDir, "lyric.subtitle.srt").exists());
    }

    @Test
    public void zoneRecordingPausesThenJoinsTheTakesAtTheMusicsEnd() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Dialog record = openZoneRecord();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        click(find(record, "record_btn"));
        assertEquals(client.getString(string("uni_video_bgm_record_tips")), ShadowToast.getTextOfLatestToast());
        pick(advisedList(record), 0);
        waitFor(() -> find(record, "lrc_view").getVisibility() == View.VISIBLE);

        click(find(record, "record_btn")); // 3-2-1, then the music and the recorder start
        assertEquals(View.VISIBLE, find(record, "show_record_pre_view").getVisibility());
        String first = record();
        Thread.sleep(1000); // a pause within the first second is ignored
        click(find(record, "record_btn"));
        assertEquals(View.VISIBLE, find(record, "delete_btn").getVisibility());
        click(find(record, "record_btn"));
        String second = record();
        assertTrue(second, second.contains("_1_") && second.contains("zone"));
        waitFor(() -> ShadowDialog.getLatestDialog() != record, 600); // the music (3 s) ends
        Dialog preview = ShadowDialog.getLatestDialog();
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        surfaceCreated(preview);
        waitFor(() -> find(preview, "lrc_view").getVisibility() == View.VISIBLE); // with the music
        assertEquals(View.VISIBLE, find(preview, "save_btn").getVisibility());
    }

    // --- helpers ---

    private Dialog openZoneRecord() throws Exception {
        NgVideoManager.ntCaptureForZone();
        startLandscapeHost();
        Dialog record = ShadowDialog.getLatestDialog();
        waitFor(() -> find(record, "bgm_advised_view").getVisibility() == View.VISIBLE);
        return record;
    }

    private static ListView advisedList(Dialog record) {
        return (ListView) ((BgmAdvisedView) find(record, "bgm_advised_view")).getChildAt(1);
    }

    /** Taps the advised list's row, as a user does. */
    private static BgmInfo pick(ListView list, int position) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }
        Thread.sleep(510);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return (BgmInfo) list.getAdapter().getItem(position);
    }

    /**
     * Waits for the recorder to start a take and writes it, as the device's recorder would; the
     * device's extractor reads its video track (Robolectric's reads what it is given).
     */
    private static String record() throws Exception {
        waitFor(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING, 600);
        String take = copyClip(recorder().getOutputPath());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(take), MediaFormat.createVideoFormat("video/avc", 64, 36),
                Files.readAllBytes(new File(take).toPath()));
        return take;
    }

    private int string(String name) {
        return client.getResources().getIdentifier(name, "string", client.getPackageName());
    }
}
