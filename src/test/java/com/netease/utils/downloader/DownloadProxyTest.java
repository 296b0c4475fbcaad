package com.netease.utils.downloader;

import static com.netease.my.UnisdkDownloaderTest.await;
import static com.netease.my.UnisdkDownloaderTest.serve;
import static com.netease.my.UnisdkDownloaderTest.setNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.netease.neox.DownloadServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class DownloadProxyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<Integer> finishes = new LinkedBlockingQueue<>();
    private final String dns = System.getProperty("httpdns.nt");
    private DownloadServer server;
    private byte[] data;
    private File target;

    private DownloadParams params(int size, boolean onlyWifi) throws Exception {
        data = new byte[size];
        new Random(size).nextBytes(data);
        server = serve(tmp, data);
        target = new File(tmp.getRoot(), "a.bin");
        return new DownloadParams(new String[] {server.url()}, "a.bin", target.getPath(), 0, null,
                new DownloadListener() {
                    @Override
                    public void onStart(long pTotalSize) {
                    }

                    @Override
                    public void onProgress(long pDelta) {
                    }

                    @Override
                    public void onFinish(int pErrorCode, long pTotalSize, String pMd5) {
                        finishes.add(pErrorCode);
                    }
                }, true, false, onlyWifi);
    }

    private void broadcastConnectivity(int type) {
        setNetwork(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("httpdns.nt", dns);
    }

    @Test
    public void pausedWifiOnlyTaskWaitsOnMobileAndRestartsOnWifi() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        DownloadParams params = params(200000, true);
        server.cutAfter(50000);
        DownloadProxy.asyncDownload(app, params);
        assertEquals(-3, (int) await(finishes::poll));
        assertTrue(DownloadProxy.hasPausedTasks());

        broadcastConnectivity(ConnectivityManager.TYPE_MOBILE);
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadProxy.hasPausedTasks());

        broadcastConnectivity(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, (int) await(finishes::poll));
        assertFalse(DownloadProxy.hasPausedTasks());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void fileOver32MiBComesInFourRangesAndIsMerged() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        DownloadProxy.asyncDownload(app, params(32 * 1024 * 1024 + 3, false));
        assertEquals(0, (int) await(finishes::poll));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // the first part takes the remainder; part files are gone after the merge
        assertTrue(server.requests.toString(), server.requests.containsAll(Arrays.asList(
                "/a.bin bytes=0-8388610", "/a.bin bytes=8388611-16777218",
                "/a.bin bytes=16777219-25165826", "/a.bin bytes=25165827-33554434")));
        assertEquals(Arrays.asList("a.bin"), Arrays.asList(target.getParentFile().list()).stream()
                .filter(n -> n.startsWith("a.bin")).toList());
    }
}
