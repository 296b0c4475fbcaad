/*
 * Robolectric tests that drive the zone-recording flow from start to finish: opening the record
 * dialog, picking and downloading background music from a local BGM server, recording takes,
 * playing them back, and checking the files FFmpeg writes with the machine's ffprobe. setUp saves
 * the value of every public field that NgVideoSettings.getFields returns, and tearDown writes them
 * back in the same order, so a test that changes a setting does not affect the next one. Callbacks
 * from the started client are logged as text in calls, and tests compare that log. The helpers
 * shared with NgVideoTest find views, click them, copy clips and poll with waitFor while
 * background work runs.
 */
package com.netease.unisdk.ngvideo;

import static com.netease.unisdk.ngvideo.NgVideoTest.click;
import static com.netease.unisdk.ngvideo.NgVideoTest.copyClip;
import static com.netease.unisdk.ngvideo.NgVideoTest.find;
import static com.netease.unisdk.ngvideo.NgVideoTest.hasFrame;
import static com.netease.unisdk.ngvideo.NgVideoTest.isPreviewing;
import static com.netease.unisdk.ngvideo.NgVideoTest.recorder;
import static com.netease.unisdk.ngvideo.NgVideoTest.startLandscapeHost;
import static com.netease.unisdk.ngvideo.NgVideoTest.surfaceCreated;
import static com.netease.unisdk.ngvideo.NgVideoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.my.Client;
import com.netease.neox.BgmServer;
import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.data.info.FilterInfo;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;
import com.netease.unisdk.ngvideo.helper.CameraHelper;
import com.netease.unisdk.ngvideo.helper.FFmpegNativeHelper;
import com.netease.unisdk.ngvideo.helper.LrcParser;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.view.bgm.BgmAdvisedView;
import com.netease.unisdk.ngvideo.view.bgm.BgmItemDownloadProgressView;
import com.netease.unisdk.ngvideo.view.bgm.BgmItemImgView;
import com.netease.unisdk.ngvideo.view.lrc.LrcListView;
import com.netease.unisdk.ngvideo.view.widget.CircleProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Zone recording with music and lyrics from the BGM server stand-in, and FFmpeg's steps. */
@RunWith(RobolectricTestRunner.class)
public class NgVideoZoneTest {
    /**
     * Passed to NgVideoTest.startVideo, which adds each client callback as text, for example
     * "closed()" or "uploadZone(path)". Tests assert on its toString and wait on its size.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Holds one value per public NgVideoSettings field, in getFields order. tearDown removes them
     * from the front, so restoring depends on getFields returning the same order both times.
     */
    private final List<Object> settings = new ArrayList<Object>();
    private Client client;
    private BgmServer server;

    @Before
    public void setUp() throws Exception {
        for (Field field : NgVideoSettings.class.getFields()) {
            settings.add(field.get(null));
        }
        Field bgmDir = BgmDataManager.class.getDeclaredField("sBgmDir"); // each test's app has its own files
        bgmDir.setAccessible(true);
        // The static field keeps its value between tests, and each test's app has its own files.
        // Setting it to null here stops a directory from an earlier test from being reused.
        bgmDir.set(null, null);
        // The server is started before the client so that its URL can be set as BGM_REQUEST_URL.
        // Catalogue requests and zip downloads then go to this server.
        server = new BgmServer();
        // get() blocks until the client from startVideo is ready, so the properties below are set
        // on a running manager.
        client = NgVideoTest.startVideo(calls).get();
        NgVideoManager.ntSetPropStr("BGM_REQUEST_URL", server.url());
        NgVideoManager.ntSetPropStr("TFF_FILE_PATH", "ffmpeg/font/DFGB_Y7.ttf");
    }

    @After
    public void tearDown() throws Exception {
        // The manager is destroyed before the server stops, so no download is still pointed at a
        // closed port when the test ends.
        NgVideoManager.ntDestroy();
        server.stop();
        for (Field field : NgVideoSettings.class.getFields()) {
            // Restores fields in the order they were saved. remove(0) leaves the list empty again
            // for the next test.
            field.set(null, settings.remove(0));
        }
    }

    @Test
    public void recordDialogListsTheCatalogueAndDownloadsATrack() throws Exception {
        Dialog record = openZoneRecord();
        ListView advised = advisedList(record);
        assertEquals(2, advised.getAdapter().getCount());

        click(((BgmAdvisedView) find(record, "bgm_advised_view")).getChildAt(0));
        Dialog all = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) find(all, "category_list")).getAdapter().getCount());
        ListView tracks = (ListView) find(all, "bgm_list");
        assertEquals("Sine A", ((BgmInfo) tracks.getAdapter().getItem(0)).name);
        click(find(all, "close_btn"));

        // Row 1 is the track whose download fails. An error toast appears, no folder named "3" is
        // left in the BGM save directory, and its state stays 0.
        BgmInfo gone = pick(advised, 1);
        waitFor(() -> client.getString(string("uni_video_bgm_download_error")).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(StorageHelper.getBgmSaveDir(client), "3").exists());
        assertEquals(0, gone.state);

        // Row 0 downloads successfully. State 2 goes with the music file and the converted SRT
        // being on disk, and with the lyric view becoming visible.
        BgmInfo sine = pick(advised, 0);
        waitFor(() -> find(record, "lrc_view").getVisibility() == View.VISIBLE);
        assertEquals(2, sine.state);
        assertTrue(new File(sine.localDir, "a.m4a").exists());
        assertTrue(new File(sine.localDir, "lyric.subtitle.srt").exists());
    }

    @Test
    public void musicRecordingPausesThenJoinsTheTakesAtTheMusicsEnd() throws Exception {
        // Every player reports a 3000 ms duration, so the chosen music ends about three seconds
        // after recording starts, and that ending closes the record dialog.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Dialog record = openZoneRecord();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        click(find(record, "record_btn"));
        // A tap before any music is chosen only shows the tip toast and does not record.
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
        // The second take's file name carries index 1 and the zone marker, so takes are numbered
        // in the order they were recorded.
        assertTrue(second, second.contains("_1_") && second.contains("zone"));
        waitFor(() -> ShadowDialog.getLatestDialog() != record, 600); // the music (3 s) ends
        Dialog preview = ShadowDialog.getLatestDialog();
        // Once the takes are joined, neither source file remains.
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        surfaceCreated(preview);
        waitFor(() -> find(preview, "lrc_view").getVisibility() == View.VISIBLE); // with the music
        assertEquals(View.VISIBLE, find(preview, "save_btn").getVisibility());
    }

    @Test
    public void takesWithMusicAreMergedWithItAndLyricsThenUploadedOrSaved() throws Exception {
        String music = BgmPlayer.getMusicFilePath(bgm("1"));
        String take = zoneTake("video_1_5_zone_ad.mp4");
        // The output of the merge is named after the take, with "wqb" in place of "zone".
        String merged = take.replace("zone", "wqb");
        hasFrame(merged);
        Dialog preview = openPreview(take, music);
        click(find(preview, "upload_btn"));
        CircleProgressBar progress = (CircleProgressBar) find(ShadowDialog.getLatestDialog(), "progress_bar");
        waitFor(() -> calls.size() == 1, 1000);
        assertEquals("[uploadZone(" + merged + ")]", calls.toString());
        // The progress bar is read through reflection and has reached 100 when the upload callback
        // fires.
        assertEquals(100, progressOf(progress));
        assertEquals("video,audio", streams(merged));

        take = zoneTake("video_1_6_zone_ad.mp4");
        // Saving writes to videoSavedPath under the merged name, not to the cache folder the take
        // came from.
        String saved = new File(StorageHelper.getExternalDir(client, NgVideoSettings.videoSavedPath),
                "video_1_6_wqb_ad.mp4").getPath();
        hasFrame(saved);
        preview = openPreview(take, music);
        click(find(preview, "save_btn"));
        // The .jpg written next to the saved video is the signal that the save has finished.
        waitFor(() -> new File(saved + ".jpg").exists(), 1000);
        assertEquals("video,audio", streams(saved));
    }

    @Test
    public void gameVideoPlaysWithItsMusicAndLyricsOrClosesWithoutIt() throws Exception {
        bgm("1");
        // The name refers to BGM 1, which was fetched just before, so the play dialog finds its
        // music and lyrics.
        NgVideoManager.ntPlayZoneVideo(zoneTake("video_1_7_zone_ad.mp4"));
        startLandscapeHost();
        Dialog play = ShadowDialog.getLatestDialog();
        surfaceCreated(play);
        waitFor(() -> find(play, "lrc_view").getVisibility() == View.VISIBLE);
        click(find(play, "play_close_btn"));

        // This take names BGM 9, which was never fetched. The dialog closes by itself, and the
        // second logged callback carries "not find bgm".
        NgVideoManager.ntPlayZoneVideo(zoneTake("video_9_8_zone_ad.mp4"));
        startLandscapeHost();
        surfaceCreated(ShadowDialog.getLatestDialog());
        waitFor(() -> calls.size() == 2);
        assertEquals("[closed(), closed(not find bgm)]", calls.toString());
    }

    @Test
    public void aTakeRecordedTurnedIsRotatedBeforeThePreview() throws Exception {
        NgVideoManager.ntCapture();
        startLandscapeHost();
        Dialog record = ShadowDialog.getLatestDialog();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        // The camera helper's orientation listener is private and static. Reflection lets the test
        // report a 90-degree turn without a sensor.
        Field listener = CameraHelper.class.getDeclaredField("sOrientationListener");
        listener.setAccessible(true);
        ((OrientationEventListener) listener.get(null)).onOrientationChanged(90); // the device turns
        click(find(record, "record_btn"));
        String take = record();
        Thread.sleep(1000);
        // The rotated take gets a "_90" suffix before ".mp4". The original take is then deleted,
        // and ffprobe reads a rotation of 90 in its stream side data.
        hasFrame(take.replace(".mp4", "_90.mp4"));
        click(find(record, "record_btn"));
        waitFor(() -> ShadowDialog.getLatestDialog() != record, 600);
        assertFalse(new File(take).exists());
        assertEquals("90", probe(take.replace(".mp4", "_90.mp4"), "stream_side_data=rotation"));
    }

    @Test
    public void lyricsEndPastAMinuteAndMusicWithoutLyricsStillMerges() throws Exception {
        File lrc = new File(client.getFilesDir(), "song.subtitle");
        Files.write(lrc.toPath(), "[ti:t]\n[00:59.00]a\n[01:58.00]b\n".getBytes());
        LrcParser.parseLrcFile(lrc);
        // Each lyric line ends where the next one starts. The last line gets five seconds: b
        // starts at 01:58.00 and ends at 00:02:03,000. The [ti:] tag produces no cue.
        assertEquals("1\n00:00:59,000 --> 00:01:58,000\na\n\n2\n00:01:58,000 --> 00:02:03,000\nb\n\n",
                new String(Files.readAllBytes(new File(lrc + ".srt").toPath())));

        bgm("1");
        String music = BgmPlayer.getMusicFilePath(bgm("2")); // no lyrics, picked after a track with them
        NgVideoManager.ntSetPropStr("DEBUG_MODE", "0"); // FFmpegHelper logs its command
        String take = zoneTake("video_2_9_zone_ad.mp4");
        hasFrame(take.replace("zone", "wqb"));
        Dialog preview = openPreview(take, music);
        assertNotEquals(View.VISIBLE, find(preview, "lrc_view").getVisibility());
        click(find(preview, "upload_btn"));
        waitFor(() -> calls.size() == 1, 1000);
        assertEquals("[uploadZone(" + take.replace("zone", "wqb") + ")]", calls.toString());
        String log = ShadowLog.getLogsForTag("FFmpegHelper").toString();
        // The logged ffmpeg command has no subtitles filter, because the second track has no
        // lyrics, even though the first track's lyrics were parsed before it.
        assertTrue(log, log.contains("command : ffmpeg") && !log.contains("subtitles"));
    }

    @Test
    public void lyricsWithoutTimedLinesGiveNoSubtitlesAndLeaveTheNextParseAlone() throws Exception {
        File lrc = new File(client.getFilesDir(), "song.subtitle");
        Files.write(lrc.toPath(), "[00:01.00]a\n".getBytes());
        LrcParser.parseLrcFile(lrc);
        File untimed = new File(client.getFilesDir(), "untimed.subtitle");
        Files.write(untimed.toPath(), "[ti:t]\n".getBytes());
        // A file with only tags has no timed lines. It gets no SRT path and no .srt file.
        assertNull(LrcParser.parseLrcFile(untimed).srtFilePath); // the merge leaves subtitles out
        // The earlier file still parses to its one line after the untimed parse.
        assertEquals(1, LrcParser.parseLrcFile(lrc).mTextList.size()); // its SRT is there already
        assertFalse(new File(untimed + ".srt").exists());
    }

    @Test
    public void aTakeFfmpegCannotRotateIsKept() throws Exception {
        File take = new File(client.getFilesDir(), "video_1_1_zone_ad.mp4");
        Files.write(take.toPath(), new byte[0]); // the recorder stopped before any frame
        // setRotate returns the path it was given when the file cannot be rotated, and it leaves
        // that file in place.
        assertEquals(take.getPath(), FFmpegNativeHelper.setRotate(take.getPath(), 90));
        assertTrue(take.exists());
    }

    @Test
    public void aTrackWhoseDownloadFailsCanBeTappedAgain() throws Exception {
        Dialog record = openZoneRecord();
        // mkdirs creates a directory named 1.zip where the downloaded zip would be written, so the
        // first download fails.
        new File(StorageHelper.getBgmSaveDir(client), "1/1.zip").mkdirs(); // its zip can't be written
        BgmInfo sine = pick(advisedList(record), 0);
        waitFor(() -> client.getString(string("uni_video_bgm_download_error")).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, sine.state);
        pick(advisedList(record), 0);
        // A second tap on the same row downloads again, and the shared BgmInfo reaches state 2.
        waitFor(() -> sine.state == 2);
    }

    @Test
    public void downloadOverlayRedrawsItsShareOfTheBitmap() throws Exception {
        openZoneRecord(); // the catalogue sets the overlay's size and bitmap
        BgmItemDownloadProgressView.init(client.getResources(), BgmItemImgView.sDownloadBgDrawbleId);
        BgmItemDownloadProgressView overlay = new BgmItemDownloadProgressView(client);
        // Half of sImgBgSize as progress means half the overlay is drawn. If the bitmap were 101
        // px wide, the source rectangle would be 50 px, because integer division discards the
        // remainder.
        overlay.updateProgress(BgmItemImgView.sImgBgSize / 2);
        assertTrue(shadowOf(overlay).wasInvalidated());
        Bitmap bitmap = (Bitmap) field(BgmItemDownloadProgressView.class, null, "sBitmap");
        assertEquals(bitmap.getWidth() / 2, ((Rect) field(BgmItemDownloadProgressView.class, overlay, "mSrcRect")).width());
        assertEquals(BgmItemImgView.sImgBgSize / 2, ((Rect) field(BgmItemDownloadProgressView.class, overlay, "mDestRect")).width());
    }

    @Test
    public void closingDuringTheCountdownCancelsIt() throws Exception {
        Dialog record = openZoneRecord();
        surfaceCreated(record);
        waitFor(NgVideoTest::isPreviewing);
        pick(advisedList(record), 0);
        waitFor(() -> find(record, "lrc_view").getVisibility() == View.VISIBLE);
        // The countdown is running at this tap, and close is pressed before it ends.
        click(find(record, "record_btn")); // 3-2-1
        click(find(record, "close_btn"));
        Thread.sleep(3000);
        // For about two more seconds after the three-second sleep, the main looper is run every 20
        // ms. The recorder must never reach the recording state, and the only callback is the one
        // from closing.
        for (int i = 0; i < 100; i++) { // past the countdown's end
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(recorder() == null || recorder().getState() != ShadowMediaRecorder.STATE_RECORDING);
        }
        assertEquals("[closed()]", calls.toString());
    }

    @Test
    public void lyricsShowAfterAPauseBeforeTheFirstLineAndClearWhileShown() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // This lyric file has a single line at 1 s. It is written into BGM 2's folder, and the
        // play dialog below reads it.
        Files.write(new File(bgm("2"), "late.subtitle").toPath(), "[00:01.00]late\n".getBytes());
        NgVideoManager.ntPlayZoneVideo(zoneTake("video_2_7_zone_ad.mp4"));
        startLandscapeHost();
        Dialog play = ShadowDialog.getLatestDialog();
        surfaceCreated(play);
        TextView line = (TextView) find(play, "lrc_view");
        waitFor(() -> line.getVisibility() == View.VISIBLE);
        click(find(play, "bottom_play_btn")); // paused before the first line (at 1 s)
        // A pause before the first timed line leaves the lyric text empty.
        assertEquals("", line.getText().toString());
        click(find(play, "bottom_play_btn"));
        // Moves the main looper's clock 1.5 s forward after resuming, past the line at 1 s, so the
        // "late" line is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> "late".equals(line.getText().toString()));

        // Shows a list view, clears it, then measures it. Passing means that sequence ran without
        // throwing.
        LrcListView list = new LrcListView(client);
        list.showLrc();
        list.clear();
        list.measure(0, 0); // the next layout
    }

    /**
     * The filter recorder's list (GL doesn't run here: its preview, thumbnails and encoder are
     * followed through the code).
     */
    @Test
    public void filterListComesFromFiltersJsonLessThoseOffForTheModel() throws Exception {
        // Models are separated by "/". Including the current Build.MODEL turns BEAUTY off here, so
        // it is missing from the 13 filters that remain.
        NgVideoManager.ntSetPropStr("BEAUTY_FILTER_OFF", Build.MODEL + "/MI 6");
        List<Boolean> inited = new ArrayList<Boolean>();
        // The callback receives the init result. The list gets one entry, true, once loading
        // finishes.
        FilterManager.init(client, inited::add);
        waitFor(() -> !inited.isEmpty());
        assertEquals("[true]", inited.toString());
        assertEquals(13, FilterManager.getDatas().size());
        for (FilterInfo filter : FilterManager.getDatas()) {
            assertFalse("BEAUTY".equals(filter.id));
        }
    }

    // --- helpers ---

    /** The BGM's folder, its zip fetched from the server and unpacked by the program. */
    private String bgm(String id) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the zip already exists, so each id can be
        // fetched only once per test.
        try (InputStream in = new URL(server.url() + "files/" + id + ".zip").openStream()) {
            Files.copy(in, new File(StorageHelper.getBgmSaveDir(client), id + ".zip").toPath());
        }
        // findBgmById takes the copied zip and gives back the track's folder. parseLrc then loads
        // its lyrics, if it has any, into LrcManager.
        String dir = BgmDataManager.findBgmById(client, id);
        LrcManager.parseLrc(dir);
        return dir;
    }

    private String zoneTake(String name) throws Exception {
        // Copies a clip into the cache folder under the given name. Names follow video_<bgm
        // id>_<index>_zone_ad.mp4, and the tests rely on that BGM id to match the music.
        return copyClip(new File(StorageHelper.getExternalDir(client, NgVideoSettings.videoCachePath), name).getPath());
    }

    private static Dialog openPreview(String take, String music) throws Exception {
        // Opens the preview as the record dialog would after recording. The wait ends either when
        // the lyric view shows or at once if there are no lyrics.
        NgVideoManager.getMediator().openPlayDialogFromRecordDialog(take, music);
        Dialog preview = ShadowDialog.getLatestDialog();
        surfaceCreated(preview);
        waitFor(() -> find(preview, "lrc_view").getVisibility() == View.VISIBLE || !LrcManager.hasLrc());
        return preview;
    }

    /**
     * Reads any declared field through reflection. Pass null as owner for a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int progressOf(CircleProgressBar bar) throws Exception {
        Field field = CircleProgressBar.class.getDeclaredField("mProgress");
        field.setAccessible(true);
        return field.getInt(bar);
    }

    /** The file's stream types, as this machine's ffprobe reads them. */
    private static String streams(String path) throws Exception {
        // With csv=p=0, ffprobe prints one codec type per line, so a file with one video and one
        // audio stream becomes "video,audio".
        return probe(path, "stream=codec_type").replace("\n", ",");
    }

    private static String probe(String path, String entries) throws Exception {
        // Runs ffprobe from the PATH with -v error and reads its whole standard output. Standard
        // error is not read.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path)
                .start();
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    // --- helpers ---

    private Dialog openZoneRecord() throws Exception {
        // The wait ends when the advised view becomes visible, which is when the catalogue has
        // arrived from the server.
        NgVideoManager.ntCaptureForZone();
        startLandscapeHost();
        Dialog record = ShadowDialog.getLatestDialog();
        waitFor(() -> find(record, "bgm_advised_view").getVisibility() == View.VISIBLE);
        return record;
    }

    private static ListView advisedList(Dialog record) {
        // Child 1 of the advised view is the track list. Child 0 is the button that opens the full
        // catalogue dialog.
        return (ListView) ((BgmAdvisedView) find(record, "bgm_advised_view")).getChildAt(1);
    }

    /** Taps the advised list's row, as a user does. */
    private static BgmInfo pick(ListView list, int position) throws Exception {
        // Builds every row with getView first, so the rows are bound before the tap.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }
        // Lets just over half a second pass between building the rows and the tap.
        Thread.sleep(510);
        // The position is passed as both the row index and the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return (BgmInfo) list.getAdapter().getItem(position);
    }

    /**
     * Waits for the recorder to start a take and writes it, as the device's recorder would; the
     * device's extractor reads its video track (Robolectric's reads what it is given).
     */
    private static String record() throws Exception {
        // Waits until the app's recorder is recording. Then the clip is copied to the recorder's
        // output path, so that file exists as it would on a device.
        waitFor(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING, 600);
        String take = copyClip(recorder().getOutputPath());
        // Registers a 64x36 AVC video track for that file, so the app's extractor finds a video
        // track when it reads the take.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(take), MediaFormat.createVideoFormat("video/avc", 64, 36),
                Files.readAllBytes(new File(take).toPath()));
        return take;
    }

    private int string(String name) {
        // Looks up a string resource by name in the client's package. getIdentifier returns 0 if
        // there is no such name.
        return client.getResources().getIdentifier(name, "string", client.getPackageName());
    }
}
