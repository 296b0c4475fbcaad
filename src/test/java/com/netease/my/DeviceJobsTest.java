/*
 * Robolectric tests that call the static entry points of CUtilsSupport, FilterChat and
 * XyqConnectivityReceiver while a Client activity runs. Each test checks one of three things:
 * return values, Android shadow state (window brightness, stream volume, started activities,
 * alarms, registered receivers), or the native engine calls recorded by NativeInterface. Calls are
 * drained in @Before and again after each launch, so an assertion sees only what the step under
 * test produced. Broadcasts and posted UI work run only once idle() drains the main looper.
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.netease.neox.NativeInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The engine's device, system and lifecycle jobs of CUtilsSupport, FilterChat and XyqConnectivityReceiver. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The application the launched Client runs in; shadowOf(app) is where the tests read started
     * activities and registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearNativeCalls() {
        // takeCalls returns the recorded native calls and empties the record, so each test starts
        // with none left from an earlier test.
        NativeInterface.takeCalls();
    }

    private static void idle() {
        // Work posted to the main thread, including broadcast delivery, waits until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active network as a device reports it. */
    static void setActiveNetwork(Context ctx, int type, String typeName, String subtypeName) {
        // Builds a connected, available NetworkInfo of the given type with subtype 0; the factory
        // takes no type or subtype names, so they are written into the private fields by
        // reflection.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        // This becomes what getActiveNetworkInfo returns for the context's ConnectivityManager,
        // which is how CUtilsSupport.getNetworkType sees it.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    @Test
    public void deviceAndSystemQueries() {
        // Build fields are set before the launch; getDeviceModel joins them as "Acme/X1" and
        // getDetailDeviceModel as "Acme#X1#...".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        Client client = ClientTest.launch().get();
        // Level 45 of scale 50 comes back at 88 as 90 (45 * 100 / 50), so the level is scaled to a
        // percentage rather than passed through; the broadcast is sticky so later readers of
        // ACTION_BATTERY_CHANGED still get it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45)
                .putExtra("scale", 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        // Granted before the subscriber id is set so that getISP can read it; getISP returns the
        // subscriber id unchanged at 100.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) client.getSystemService(Context.TELEPHONY_SERVICE))
                .setSubscriberId("460011234567890");
        setActiveNetwork(client, ConnectivityManager.TYPE_WIFI, "WIFI", "");
        Settings.System.putInt(client.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);

        assertEquals(90, CUtilsSupport.getBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, CUtilsSupport.getBatteryState());
        // Disk values depend on the host, so only their sign is checked, plus that free and
        // available space agree.
        assertTrue(CUtilsSupport.getFreeDiskSpace() >= 0);
        assertEquals(CUtilsSupport.getFreeDiskSpace(), CUtilsSupport.getAvailableDiskSpace());
        assertTrue(CUtilsSupport.getAndroidAvailableBytes() >= 0);
        assertTrue(CUtilsSupport.getAndroidThresholdBytes() >= 0);
        long total = CUtilsSupport.getAndroidAllMemoryBytes();
        assertTrue(total > 0); // the build machine's /proc/meminfo
        // The detail query runs between two reads of the total; the equality after it shows that
        // it does not change what getAndroidAllMemoryBytes reports.
        CUtilsSupport.getAndroidAvailableBytesDetail();
        assertEquals(total, CUtilsSupport.getAndroidAllMemoryBytes());
        assertEquals(100f, CUtilsSupport.getScreenBrightness(), 0f);
        assertEquals(Locale.getDefault().getCountry(), CUtilsSupport.getRegion());
        assertEquals("460011234567890", CUtilsSupport.getISP());
        assertEquals("WIFI", CUtilsSupport.getNetworkType());
        setActiveNetwork(client, ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE");
        // A mobile network is reported as "WWAN", not as its type name "MOBILE" or subtype "LTE".
        assertEquals("WWAN", CUtilsSupport.getNetworkType());
        // Six lowercase hex pairs joined by colons.
        assertTrue(CUtilsSupport.getMacAddress().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertEquals("Acme/X1", CUtilsSupport.getDeviceModel());
        // The CPU files of /sys and /proc are the device's; the GPU name comes from the engine.
        assertTrue(CUtilsSupport.getDetailDeviceModel().startsWith("Acme#X1#"));
        // No GPU name has reached CUtilsSupport in this test, so the last '#' field is "unknown".
        assertTrue(CUtilsSupport.getDetailDeviceModel().endsWith("#unknown"));
        assertEquals("android", CUtilsSupport.getOS());
        // The release string for API level 35, the level robolectric.properties sets (checked at
        // 119).
        assertEquals("15", CUtilsSupport.getOSVer());
        assertEquals(TimeZone.getDefault().getID(), CUtilsSupport.getTimeZone());
        assertTrue(CUtilsSupport.getExternalDirectory().length() > 0);
        assertFalse(CUtilsSupport.isPad());
        assertFalse(CUtilsSupport.isEmulator());
        // The app's own process name appears followed by ';' in the returned string.
        assertTrue(CUtilsSupport.getRunningAppProcessInfo().contains("com.netease.my;"));
        assertTrue(CUtilsSupport.hasInstallPackage("com.netease.my"));
        assertFalse(CUtilsSupport.hasInstallPackage("com.example.none"));
        assertFalse(CUtilsSupport.getCreateFromCrash());
        // Reads a classpath resource as text; a missing resource yields "" instead of an
        // exception.
        assertTrue(CUtilsSupport.getResourcesData("robolectric.properties").startsWith("sdk=35\n"));
        assertEquals("", CUtilsSupport.getResourcesData("no/such.txt"));
    }

    @Test
    public void deviceControl() {
        ActivityController<Client> controller = ClientTest.launch();
        Client client = controller.get();
        // Launch-time calls are dropped so that the last assertion sees only the restart error.
        NativeInterface.takeCalls();
        CUtilsSupport.setScreenBrightness(51f, false);
        idle();
        // 51 of a 0-255 range becomes the window value 51 / 255 = 0.2; the change is posted, hence
        // the idle.
        assertEquals(0.2f, client.getWindow().getAttributes().screenBrightness, 0.001f);
        CUtilsSupport.setScreenBrightness(51f, true);
        idle();
        // With the second argument true, the window override is reset to -1 so the system
        // brightness applies again.
        assertEquals(-1f, client.getWindow().getAttributes().screenBrightness, 0f);

        AudioManager audio = (AudioManager) client.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        CUtilsSupport.setSystemVolume(0.5f);
        // The fraction 0.5 becomes the integer index max / 2, and getSystemVolume reads back index
        // / max; with a maximum of 15 that is index 7 and about 0.467, not 0.5.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((float) (max / 2) / max, CUtilsSupport.getSystemVolume(), 0.001f);

        CUtilsSupport.switchOrientation(Configuration.ORIENTATION_PORTRAIT);
        // Portrait maps to the sensor-driven portrait request, so the device may still flip upside
        // down.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, client.getRequestedOrientation());

        // the engine is told of pause and resume by onPause/onResume rather than the window focus
        PrintStream out = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        // Stdout is swapped for a buffer because the engine reports pause and resume as printed
        // "[engine] ..." lines; the switch is turned off before stdout is restored so later tests
        // use the focus-driven path.
        System.setOut(new PrintStream(told, true));
        CUtilsSupport.switchUseOriginalPauseResume(true);
        controller.pause().resume();
        CUtilsSupport.switchUseOriginalPauseResume(false);
        System.setOut(out);
        assertTrue(told.toString(), told.toString().contains("[engine] pause\n")
                && told.toString().contains("[engine] resume\n"));

        CUtilsSupport.installApk("/sdcard/update.apk");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // installApk opens the path as a file URI with the package-archive MIME type through
        // ACTION_VIEW.
        assertEquals(Uri.parse("file:///sdcard/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // restartApp schedules the relaunch, then ends the process: the exit is stopped here.
        SecurityManager none = System.getSecurityManager();
        // The manager permits everything except exit; checkPermission is overridden so that
        // installing it and restoring the old one at 176 are not refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status travels in the message, which is how the native report at 181
                // shows restartApp exits with status 2.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            CUtilsSupport.restartApp(500);
        } finally {
            // Restored in finally so that no later test runs with exit blocked.
            System.setSecurityManager(none);
        }
        AlarmManager alarms = (AlarmManager) client.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm is scheduled before the exit attempt; its PendingIntent's saved intent names
        // Client, so the relaunch targets the activity.
        assertEquals(Client.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
        // restartApp catches the failed exit and reports it to native through
        // nativeCatchJavaException instead of throwing.
        assertEquals(Collections.singletonList(
                "CUtilsSupport.nativeCatchJavaException(CUtilsSupport restartApp error:"
                        + "java.lang.SecurityException: exit 2)"), NativeInterface.takeCalls());
    }

    @Test
    public void lifecycleHooksReachTheEngine() {
        ActivityController<Client> controller = ClientTest.launch();
        Client client = controller.get();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Client holds a battery receiver while running; 209 shows it is unregistered once the
        // activity is paused and stopped.
        assertTrue(shadowOf(app).hasReceiverForIntent(battery));
        NativeInterface.takeCalls();

        Configuration portrait = new Configuration(client.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // A portrait configuration change reaches the engine as SwitchOrientation(1), the value of
        // ORIENTATION_PORTRAIT.
        controller.configurationChange(portrait);
        client.onLowMemory();
        // While portrait is disabled, the landscape change at 201 is expected not to reach the
        // engine as SwitchOrientation(2); the flag is set back because CUtilsSupport state is
        // static and carries into later tests.
        CUtilsSupport.setAndroidEnablePortrait(false);
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        CUtilsSupport.setAndroidEnablePortrait(true);
        List<String> calls = NativeInterface.takeCalls();
        assertTrue(calls.toString(), calls.contains("CUtilsSupportNativeSwitchOrientation(1)"));
        assertTrue(calls.contains("CUtilsSupportNativeDidReceiveMemoryWarning()"));
        assertFalse(calls.contains("CUtilsSupportNativeSwitchOrientation(2)"));

        controller.pause().stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(battery));
    }

    @Test
    public void launchUriReachesTheEngineOnce() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is started with a data URI, as a deep link would start it.
        Robolectric.buildActivity(Client.class, launch.setData(Uri.parse("game://open?room=7"))).setup();
        NativeInterface.takeCalls();
        // The launch URI is not sent at launch: the first getOpenInfo hands it to native through
        // nativeSetOpenInfo and itself returns ""; the second call sends nothing, so the URI is
        // delivered once.
        assertEquals("", CUtilsSupport.getOpenInfo());
        CUtilsSupport.getOpenInfo();
        // setOpenInfo passes its value straight to native.
        CUtilsSupport.setOpenInfo("room=8");
        assertEquals(Arrays.asList("CUtilsSupport.nativeSetOpenInfo(game://open?room=7)",
                "CUtilsSupport.nativeSetOpenInfo(room=8)"), NativeInterface.takeCalls());
    }

    /** A new image in the device's MediaStore, as the gallery or the screenshot tool adds it. */
    private static Uri newImage(Context ctx, String folder, String name) {
        // The row sets only the relative folder, display name and MIME type; the folder decides
        // whether the observer treats it as a screenshot.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, folder);
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        row.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        Uri image = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // as the device's media provider tells of the new row (Robolectric's does not)
        ctx.getContentResolver().notifyChange(image, null);
        return image;
    }

    @Test
    public void screenCapturesReachTheEngine() {
        Client client = ClientTest.launch().get();
        NativeInterface.takeCalls();
        CUtilsSupport.startCheckUserTakeScreenShot();
        newImage(client, "DCIM/Camera/", "IMG_1.png");
        // An image in the camera folder produces no notification, so only screenshot folders
        // count.
        assertEquals(Collections.emptyList(), NativeInterface.takeCalls());
        Uri shot = newImage(client, "Pictures/Screenshots/", "Screenshot_1.png");
        // Two change notices for one screenshot still yield a single engine call, so repeats for
        // the same URI are collapsed.
        client.getContentResolver().notifyChange(shot, null); // the provider tells of it again
        assertEquals(Collections.singletonList("CUtilsSupportNativeGetTakeScreenshotNotification()"),
                NativeInterface.takeCalls());
        CUtilsSupport.endCheckUserTakeScreenShot();
        // After endCheckUserTakeScreenShot, new screenshots produce nothing.
        newImage(client, "Pictures/Screenshots/", "Screenshot_2.png");
        assertEquals(Collections.emptyList(), NativeInterface.takeCalls());
    }

    @Test
    public void chatBanWords() {
        // Rules are split on newlines; "ab" is refused with a length report (2 < 5) sent through
        // nativeCatchJavaException, while the empty line produces no report.
        FilterChat.initBanRules("chat", "bad+word\nab\n\n[0-9]{6,}");
        assertEquals(Collections.singletonList(
                "CUtilsSupport.nativeCatchJavaException(batchAddRE len < 5: len=2,str=ab)"),
                NativeInterface.takeCalls());
        // Each match is replaced whole by the mask: "baddword" matches bad+word and "1234567"
        // matches [0-9]{6,}; "ab" stays because its rule was refused.
        assertEquals("a * b * ab", FilterChat.filterBanWords("chat", "a baddword b 1234567 ab", "*"));
        // Seven digits meet the {6,} rule and make the text invalid; five digits do not.
        assertFalse(FilterChat.checkWordsValid("chat", "call 1234567"));
        assertTrue(FilterChat.checkWordsValid("chat", "call 12345"));

        // An invalid rule stops the loading: the rules before it stay, those after are lost.
        FilterChat.initBanRules("world", "goodword\n(unclosed\nlaterword");
        // The first report after this load is the error for the unclosed group.
        assertTrue(NativeInterface.takeCalls().get(0).contains("batchAddRE err 2:"));
        assertFalse(FilterChat.checkWordsValid("world", "a goodword"));
        assertTrue(FilterChat.checkWordsValid("world", "a laterword"));
    }

    @Test
    public void connectivityWatch() {
        Client client = ClientTest.launch().get();
        setActiveNetwork(client, ConnectivityManager.TYPE_WIFI, "WIFI", "");
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        NativeInterface.takeCalls();
        // start registers a CONNECTIVITY_ACTION receiver on the application; with the Wi-Fi
        // network connected, one broadcast yields exactly one Connected call.
        XyqConnectivityReceiver.start();
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        app.sendBroadcast(change);
        idle();
        assertEquals(Collections.singletonList("XyqConnectivityNativeConnectivityStateConnected()"),
                NativeInterface.takeCalls());
        XyqConnectivityReceiver.stop();
        // stop unregisters the receiver, so a later broadcast reaches no one and no calls follow.
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
        app.sendBroadcast(change);
        idle();
        assertEquals(Collections.emptyList(), NativeInterface.takeCalls());
    }
}
