package com.netease.unisdk.ngvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.unisdk.ngvideo.helper.BgmPlayer;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.MuxHelper;
import com.netease.unisdk.ngvideo.helper.ZipUtils;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the video jobs rest on: the task pool, the log, files, zips, music folders, segments. */
@RunWith(RobolectricTestRunner.class)
public class NgVideoRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tasksWaitingOnLaterTasksDoNotStarveBeforeInitOrAfterShutdown() throws Exception {
        TaskExecutor.shutdown();
        for (int round = 0; round < 2; round++) {
            final CountDownLatch release = new CountDownLatch(1);
            final CountDownLatch done = new CountDownLatch(6);
            for (int i = 0; i < 6; i++) {
                TaskExecutor.executeTask(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                    done.countDown();
                });
            }
            TaskExecutor.executeTask(release::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            TaskExecutor.init(2, 5, 0);
        }
        TaskExecutor.shutdown();
    }

    @Test
    public void logTakesPathsWithPercentAndNullMessages() {
        NgLog.setDebug(true);
        NgLog.i("t", "path /a/100%d/b.mp4");
        NgLog.e("t", null);
        NgLog.w("t", "<%s> has %d", "dir", 3);
        NgLog.setDebug(false);
    }

    @Test
    public void fileHelpersTakeNullAndEmptyFiles() throws Exception {
        File empty = tmp.newFile("empty.mp4");
        assertTrue(FileUtils.isEmptyFile(null));
        assertTrue(FileUtils.isEmptyFile(""));
        assertTrue(FileUtils.isEmptyFile(empty.getPath()));
        assertTrue(FileUtils.isEmptyFile(empty.getPath() + ".missing"));
        assertFalse(FileUtils.exists(null));
        assertFalse(FileUtils.deleteFile(null));
        assertEquals("", FileUtils.readFile(new File(empty.getPath() + ".missing")));
        File dir = tmp.newFolder("bgm", "17");
        new File(dir, "sub").mkdir();
        new File(dir, "sub/x").createNewFile();
        FileUtils.deleteDir(dir);
        assertFalse(dir.exists());
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolder() throws Exception {
        File zip = tmp.newFile("17.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] {"song.mp3", "song.subtitle", "../evil.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes());
            out.closeEntry();
        }
        out.close();
        File dir = tmp.newFolder("17");
        assertTrue(ZipUtils.unzip(zip.getPath(), dir.getPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        new File(dir, "song.subtitle.srt").createNewFile();

        assertEquals(new File(dir, "song.mp3").getPath(), BgmPlayer.getMusicFilePath(dir.getPath()));
        new File(dir, "song.mp3").delete();
        assertNull(BgmPlayer.getMusicFilePath(dir.getPath()));
        assertFalse(ZipUtils.unzip(zip.getPath() + ".missing", dir.getPath()));
    }

    @Test
    public void deletingTheSegmentsEmptiesTheQueue() throws Exception {
        File segment = tmp.newFile("video_17_1_zone_ad.mp4");
        MuxHelper.addToMuxList(segment.getPath());
        assertTrue(MuxHelper.needMux());
        MuxHelper.deleteFiles();
        assertFalse(MuxHelper.needMux());
        assertFalse(segment.exists());
    }
}
