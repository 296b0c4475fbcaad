/*
 * Robolectric tests drive UnisdkDownloader's JSON entry points and DownloadCore against a local
 * DownloadServer that serves a.bin from a temporary folder and also answers HTTP-DNS queries,
 * because serve points the httpdns.nt system property at it. The engine reports back through
 * NativeInterface as recorded call strings. awaitFinish idles the main looper and drains those
 * strings until the finish call, whose JSON argument carries resultCode, realSize and realMD5.
 * setUp grants storage permission, puts Wi-Fi up and serves 300000 seeded random bytes. tearDown
 * stops whichever server is current and puts the saved httpdns.nt value back.
 */
package com.netease.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.netease.neox.DownloadServer;
import com.netease.neox.NativeInterface;
import com.netease.utils.downloader.DownloadCore;
import com.netease.utils.downloader.DownloadListener;
import com.netease.utils.downloader.DownloadParams;
import com.netease.utils.handler.CommonHandlerThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnisdkDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The running server; tests that need other content stop it and assign a new one, which
     * tearDown then stops.
     */
    private DownloadServer server;
    /**
     * The bytes currently served, compared byte for byte with what lands in target.
     */
    private byte[] data;
    /**
     * Download destination, a.bin in the temporary root; json reads it on each call, so
     * reassigning it gives a later request a fresh path.
     */
    private File target;
    /**
     * httpdns.nt as it was before setUp, because serve and some tests overwrite the property.
     */
    private String dns;

    /** Serves a.bin (data) from a local server, which is also the HTTP-DNS server. */
    public static DownloadServer serve(TemporaryFolder tmp, byte[] data) throws Exception {
        // newFolder gives a subfolder, so the served a.bin never coincides with target, which is
        // a.bin in the root.
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.bin").toPath(), data);
        DownloadServer server = new DownloadServer(dir.getPath(), 0);
        // Requests that ask HTTP-DNS for an address therefore reach this same server, and those
        // queries show up in its requests list.
        System.setProperty("httpdns.nt", server.url());
        return server;
    }

    /** Makes the active network one of the given type, or none for -1. */
    public static void setNetwork(int type) {
        ConnectivityManager cm =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network means no connection at all; otherwise a connected, available
        // network of the given type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until poll gives a value. */
    public static <T> T await(Callable<T> poll) throws Exception {
        // Polls for up to 60 s; each round idles the main looper so that posted callbacks run
        // before poll looks, and null from poll means not ready yet.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = poll.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with zeros, so a digest whose first
        // byte is 0x0a still prints as 32 lowercase hex digits instead of 31.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Before
    public void setUp() throws Exception {
        // Read before serve overwrites the property.
        dns = System.getProperty("httpdns.nt");
        ClientTest.launch();
        // Drains whatever the launch reported, so awaitFinish sees only this test's calls.
        NativeInterface.takeCalls();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        data = new byte[300000];
        // Seed 4 makes the content the same on every run; 300000 bytes is far below the 32 MiB
        // that the four-range test has to exceed.
        new Random(4).nextBytes(data);
        server = serve(tmp, data);
        target = new File(tmp.getRoot(), "a.bin");
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("httpdns.nt", dns);
    }

    private String json(String url, String more) {
        // more is pasted raw inside the object, so it must begin with a comma, e.g. ,"md5":"…".
        return "{\"srcUrls\":[\"" + url + "\"],\"urlSuffix\":\"a.bin\",\"srcFilePath\":\""
                + target + "\"" + more + "}";
    }

    private String json() {
        return json(server.url(), "");
    }

    /** The engine's calls until a finish, the finish's JSON last. */
    private JSONObject awaitFinish(StringBuilder calls) throws Exception {
        // Every drained call is appended to calls; calls drained in the same batch after the
        // finish are dropped. The argument is cut from after the first '(' to before the final
        // character, which assumes the finish call ends with ')'.
        return await(() -> {
            for (String call : NativeInterface.takeCalls()) {
                calls.append(call).append('\n');
                if (call.startsWith("UnisdkDownloaderNativeOnDowloadFinish(")) {
                    return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
                }
            }
            return null;
        });
    }

    private int awaitFinishCode() throws Exception {
        return awaitFinish(new StringBuilder()).getInt("resultCode");
    }

    @Test
    public void downloadsTheFileAndReportsItsSizeAndMd5() throws Exception {
        // true only means the request was accepted; the outcome arrives later as the finish call.
        assertTrue(UnisdkDownloader.startDownload(json()));
        StringBuilder calls = new StringBuilder();
        JSONObject done = awaitFinish(calls);
        assertEquals(0, done.getInt("resultCode"));
        assertEquals(data.length, done.getLong("realSize"));
        assertEquals(md5(data), done.getString("realMD5"));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // (?s) lets .* cross newlines; because matches() must cover the whole log, the start call
        // reporting size 300000 has to come first and a progress call reporting 300000 has to
        // follow it.
        assertTrue(calls.toString(), calls.toString().matches(
                "(?s)UnisdkDownloaderNativeOnDowloadStart\\(\\{.*\"size\":300000.*"
                + "\nUnisdkDownloaderNativeOnDowloadProgress\\(.*\"progress\":300000.*"));
    }

    @Test
    public void fileOver32MiBComesInFourRangesAndIsMerged() throws Exception {
        // The default server is stopped before a new one is served, so that only one runs.
        server.stop();
        // 33554435 bytes split into four: 33554435 / 4 is 8388608 with remainder 3, giving
        // 0-8388610 for the first part, then 8388608 bytes per part up to 33554434.
        data = new byte[32 * 1024 * 1024 + 3];
        new Random(4).nextBytes(data);
        server = serve(tmp, data);
        assertTrue(UnisdkDownloader.startDownload(json()));
        assertEquals(0, awaitFinishCode());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // the first part takes the remainder; part files are gone after the merge
        assertTrue(server.requests.toString(), server.requests.containsAll(Arrays.asList(
                "/a.bin bytes=0-8388610", "/a.bin bytes=8388611-16777218",
                "/a.bin bytes=16777219-25165826", "/a.bin bytes=25165827-33554434")));
        // Part files are named after the destination plus _partN, so this prefix filter would
        // catch any left over; the served copy lives in a subfolder and is not listed.
        assertEquals(Arrays.asList("a.bin"), Arrays.stream(tmp.getRoot().list())
                .filter(n -> n.startsWith("a.bin")).toList());
    }

    @Test
    public void brokenDownloadResumesFromItsTempFileOnTheAlarm() throws Exception {
        // The body stops after 100000 bytes, so the first attempt finishes with -3.
        server.cutAfter(100000);
        assertTrue(UnisdkDownloader.startDownload(json()));
        assertEquals(-3, awaitFinishCode());

        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The failed download leaves an alarm; firing its PendingIntent starts the retry, which
        // keeps the 100000 bytes already in the temp file and asks only for 100000 to 299999.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        assertEquals(0, awaitFinishCode());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertEquals("/a.bin bytes=100000-299999",
                server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void oneCoreDownloadsASmallFileThenAFourPartOne() throws Exception {
        DownloadListener listener = new DownloadListener() {
            public void onStart(long pTotalSize) {
            }

            public void onProgress(long pDownloadedSize) {
            }

            public void onFinish(int pErrorCode, long pTotalSize, String pMd5) {
            }
        };
        DownloadCore core = DownloadCore.newInstance(RuntimeEnvironment.getApplication());
        // core.download blocks and returns the result code itself, so the empty listener is enough
        // here.
        assertEquals(0, core.download(new DownloadParams(new String[] {server.url()}, "a.bin",
                target.getPath(), 0, null, listener, false, false, false)));

        server.stop();
        data = new byte[32 * 1024 * 1024 + 3];
        server = serve(tmp, data);
        // A separate destination, so the earlier a.bin does not affect the four-part download.
        File big = new File(tmp.getRoot(), "b.bin");
        DownloadParams params = new DownloadParams(new String[] {server.url()}, "a.bin",
                big.getPath(), 0, null, listener, false, false, false);
        // the callback thread waits until all four parts are down, so their finishes reach the
        // waiting download one right after another
        CountDownLatch parts = new CountDownLatch(1);
        // This task occupies CommonHandlerThread's looper until the latch opens, so every callback
        // posted there queues up behind it.
        new Handler(CommonHandlerThread.getInstance().getLooper()).post(() -> {
            try {
                parts.await();
            } catch (InterruptedException e) {
            }
        });
        // download blocks, so it runs on its own thread while this thread watches the part files.
        Future<Integer> result = Executors.newSingleThreadExecutor().submit(() -> core.download(params));
        // The condition is mapped to null while it is false, because await waits for a non-null
        // value.
        await(() -> new File(big + "_part0").exists() && new File(big + "_part1").exists()
                && new File(big + "_part2").exists() && new File(big + "_part3").exists() ? true : null);
        // A part file existing only shows that its part has begun, so the pause gives the
        // transfers time to run before the held callbacks are released.
        Thread.sleep(500);
        parts.countDown();
        // Fails after 20 s instead of hanging if the queued finishes never reach the waiting
        // download.
        assertEquals(0, (int) result.get(20, TimeUnit.SECONDS));
        assertArrayEquals(data, Files.readAllBytes(big.toPath()));
    }

    @Test
    public void failedMergeIsAWriteErrorAndAnMd5MatchesInEitherCase() throws Exception {
        // a folder stands where the file goes: the part comes down but cannot be merged into it
        assertTrue(target.mkdir());
        assertTrue(UnisdkDownloader.startDownload(json()));
        // The directory at the destination turns the merge into result 4.
        assertEquals(4, awaitFinishCode());

        // A new destination, away from the directory left behind.
        target = new File(tmp.getRoot(), "b.bin");
        // The expected md5 is given in upper case and the result is still 0, so the check ignores
        // case.
        assertTrue(UnisdkDownloader.startDownload(
                json(server.url(), ",\"md5\":\"" + md5(data).toUpperCase() + "\"")));
        assertEquals(0, awaitFinishCode());
    }

    @Test
    public void stopEndsTheRunningDownloadAndItCanStartAgain() throws Exception {
        // The returned latch opens once 65536 bytes have gone out, with the response held there
        // until release.
        CountDownLatch held = server.holdAfter(65536);
        assertTrue(UnisdkDownloader.startDownload(json()));
        assertTrue(held.await(20, TimeUnit.SECONDS));
        // Stopped with the same request JSON that started the download.
        assertTrue(UnisdkDownloader.stopDownload(json()));
        // Lets the held response continue so the download thread can act on the stop, which ends
        // it with -2.
        server.release();
        assertEquals(-2, awaitFinishCode());

        // The same request right after a stop is accepted and downloads the whole file.
        assertTrue(UnisdkDownloader.startDownload(json()));
        assertEquals(0, awaitFinishCode());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unreachableHostIsRetriedOnItsHttpDnsAddress() throws Exception {
        // Only the host changes, so a direct request fails and the downloader asks HTTP-DNS, which
        // is this server, for localhost's address; that query is its first request.
        String url = server.url().replace(DownloadServer.ADDRESS, "localhost");
        assertTrue(UnisdkDownloader.startDownload(json(url, "")));
        assertEquals(0, awaitFinishCode());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("?domain=localhost"));

        // with no HTTP-DNS answer the download ends with a link error
        System.setProperty("httpdns.nt", "http://127.0.0.2:1/");
        // A fresh destination, since the first download already wrote b.bin's sibling a.bin and
        // this one must start from nothing.
        target = new File(tmp.getRoot(), "b.bin");
        // Neither the host nor the HTTP-DNS endpoint answers, giving result 1.
        assertTrue(UnisdkDownloader.startDownload(json(url.replace("localhost", "127.0.0.3"), "")));
        assertEquals(1, awaitFinishCode());
    }

    @Test
    public void badRequestsAreRefusedAndWrongFilesReported() throws Exception {
        // Malformed JSON is refused before anything starts.
        assertFalse(UnisdkDownloader.startDownload("{"));
        // The same request without its srcUrls entry is refused.
        assertFalse(UnisdkDownloader.startDownload(json().replaceFirst("\"srcUrls\":\\[.*?\\],", "")));
        assertFalse(UnisdkDownloader.stopDownload("{"));
        // An empty stop request is accepted even though no download is running.
        assertTrue(UnisdkDownloader.stopDownload("{}"));

        // An md5 that does not match the content finishes with 3.
        assertTrue(UnisdkDownloader.startDownload(json(server.url(), ",\"md5\":\"0\"")));
        assertEquals(3, awaitFinishCode());
        // A size that does not match the 300000 bytes finishes with 2.
        assertTrue(UnisdkDownloader.startDownload(json(server.url(), ",\"size\":5")));
        assertEquals(2, awaitFinishCode());

        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the request is refused outright, so no finish arrives.
        assertFalse(UnisdkDownloader.startDownload(json()));
    }
}
