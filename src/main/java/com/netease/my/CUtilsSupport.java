/*
 * Gathers device and system facts for native code and carries out a few platform actions on its
 * behalf. Every member is static and reaches Android through Cocos2dxActivity.getContext(). Most
 * methods catch failures, log them, pass the message to native code through one of two reporting
 * methods, and return a sentinel such as -1, "" or "NO_NETWORK". Static fields cache values that
 * are costly or one-shot: total memory, CPU details, the external storage path, the open-info flag
 * and the latest battery percentage. onActStart registers the battery receiver that feeds
 * getBatteryLevel and onActStop removes it, while setAndroidEnablePortrait controls whether
 * handleOnConfigurationChanged forwards orientation changes.
 */
package com.netease.my;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.netease.neox.NativeInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class CUtilsSupport {
    /**
     * Cached total memory in bytes, where -1 means not read yet. A read error stores 0, which then
     * also counts as cached, so later calls return 0.
     */
    private static long totalBytes = -1;
    /**
     * Receiver registered by monitorBatteryState, kept so it can be unregistered before a
     * replacement is registered or when the activity stops.
     */
    static private BroadcastReceiver batteryLevelRcvr = null;
    /**
     * Last battery percentage written by the receiver. It is -1 until the first broadcast arrives,
     * and also when a broadcast lacks a usable level or scale.
     */
    static private int batteryLevel = -1;
    static private boolean isCreateFromCrash = false;
    static private boolean isSetOpenInfo = false;
    static private String sExternalStorageDirectory;
    /**
     * Last orientation accepted by handleOnConfigurationChanged; it starts as landscape and only
     * changes while portrait is enabled.
     */
    static private int curOri = Configuration.ORIENTATION_LANDSCAPE;
    static private boolean isEnablePortrait = true;

    /**
     * handleOnConfigurationChanged reads this on every configuration change, so toggling it takes
     * effect at the next change without any re-registration.
     */
    static public void setAndroidEnablePortrait(boolean isEnable) {
        isEnablePortrait = isEnable;
    }

    /**
     * This method and onActCreateFromCrash each overwrite the same flag, and getCreateFromCrash
     * reports whichever ran last; it defaults to false.
     */
    static public void onCreateActNormal() {
        isCreateFromCrash = false;
    }
    static public void onCreateActFromCrash() {
        isCreateFromCrash = true;
    }
    static public boolean getCreateFromCrash() {
        return isCreateFromCrash;
    }
    /**
     * Pairs with onActStop. Each start re-registers the battery receiver, and monitorBatteryState
     * drops any previous receiver first, so repeated starts leave one receiver.
     */
    static public void onActStart() {
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "onActStart terminated cuz context is null");
                return;
            }

            monitorBatteryState(ctx);
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport onActCreate error!");
            ex.printStackTrace();
            informLuaCatchJavaException("CUtilsSupport onCreate error:" + ex.toString());
        }
    }

    /**
     * Does nothing when no receiver is held. The field is cleared after unregistering, so a second
     * call cannot unregister the same receiver twice.
     */
    static private void tryUnregBatteryReceiver(Context ctx) {
        try {
            if (batteryLevelRcvr != null) {
                ctx.unregisterReceiver(batteryLevelRcvr);
                batteryLevelRcvr = null;
            }
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport onActDestroy error!");
            ex.printStackTrace();
            informLuaCatchJavaException("CUtilsSupport onActDestroy error:" + ex.toString());
        }
    }
    /**
     * After this call getBatteryLevel keeps returning the last value received, because the stored
     * level is not reset.
     */
    static public void onActStop() {
        Context ctx = Cocos2dxActivity.getContext();
        if (ctx == null) {
            Log.e("CUtilsSupport", "onActStop terminated cuz context is null");
            return;
        }

        tryUnregBatteryReceiver(ctx);
    }

    /**
     * Reports through NativeInterface with no catch, so a failure inside the native call
     * propagates to whoever called this.
     */
    static public void informLuaCatchJavaException(final String err) {
        Log.d("NATIVECALL","CUtilsSupportNativeCatchJavaException 123 in");
        NativeInterface.CUtilsSupportNativeCatchJavaException(err);
        Log.d("NATIVECALL","CUtilsSupportNativeCatchJavaException 123 out");
    }

    /**
     * Same kind of report, but routed through this class's own private native method; most
     * getters' error handlers use this path.
     */
    static public void informCatchJavaExceptionUnsafely(final String err) {
        Log.d("NATIVECALL","nativeCatchJavaException 125 in:"+err);
        nativeCatchJavaException(err);
        Log.d("NATIVECALL","nativeCatchJavaException 125 out:"+err);
    }

    /**
     * Guards getCPUInfo so the three shell reads run at most once per process; each string stays
     * empty if its read fails.
     */
    static private boolean hasGetCPUInfo = false;
    static private String mCpuName = "";
    static private String mCoreCount = "";
    static private String mCpuMHZ = "";
    /**
     * Three independent reads, each in its own try, so one failure still leaves the other fields
     * filled. The flag is set before reading, so a failed read is never retried.
     */
    private static void getCPUInfo() {
        if (hasGetCPUInfo) {
            return;
        }
        hasGetCPUInfo = true;

        try {
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            line = reader.readLine();
            if (line != null) {
                // The file gives a frequency in kHz, and dividing by 1000 turns "1800000" into
                // "1800" MHz.
                int n = Integer.parseInt(line) / 1000;
                mCpuMHZ = "" + n;
            }
            reader.close();
            process.destroy();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("getCPUInfo err 1:" + ex.toString());
        }

        try {
            String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/kernel_max" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            line = reader.readLine();
            if (line != null) {
                // The number is treated as a zero-based CPU index and 1 is added, so "7" becomes
                // "8".
                int n = Integer.parseInt(line) + 1;
                mCoreCount = "" + n;
            }
            reader.close();
            process.destroy();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("getCPUInfo err 2:" + ex.toString());
        }

        try {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            do {
                line = reader.readLine();
                if (line != null) {
                    // The limit of 2 keeps any later colons inside the value: "Hardware\t: ABC
                    // 1:2" splits into "Hardware\t" and "ABC 1:2", and the loop stops at the first
                    // such line.
                    String[] array = line.split(":\\s+", 2);
                    if (array[0] != null && array[0].startsWith("Hardware")) {
                        mCpuName = array[1];
                        break;
                    }
                }
            } while(line != null);
            reader.close();
            process.destroy();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("getCPUInfo err 3:" + ex.toString());
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive runs right after registration
     * with the current state and batteryLevel is filled without waiting for a change.
     */
    static private void monitorBatteryState(Context ctx) {
        tryUnregBatteryReceiver(ctx);

        batteryLevelRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                // Requiring scale > 0 prevents a division by zero. For example, level 45 on scale
                // 50 gives 45 * 100 / 50 = 90.
                if (rawlevel >= 0 && scale > 0) {
                    level = rawlevel * 100 / scale;
                }
                batteryLevel = level;
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Log.d("test", "battery: registerReceiver ===============");
        ctx.registerReceiver(batteryLevelRcvr, batteryLevelFilter);
    }
    static public int getBatteryLevel() {
        return batteryLevel;
    }
    /**
     * Passing a null receiver returns the current sticky intent without registering anything. The
     * result is a BatteryManager.BATTERY_STATUS_* code, or -1 when the extra is absent.
     */
    static public int getBatteryState() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Cocos2dxActivity.getContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status;
    }

    /**
     * Returns free bytes on external storage, or -1 when storage is not mounted or a call throws.
     */
    static public long getFreeSDCardSpace() {
        long space = -1;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long blockSize = sf.getBlockSize();
                long availCount = sf.getAvailableBlocks();
                // Both factors are long, so for example 1000 blocks * 4096 bytes gives 4,096,000
                // bytes without int overflow.
                space = availCount * blockSize;
            }
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getFreeSDCardSpace error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getFreeSDCardSpace error:" + ex.toString());
        }

        return space;
    }

    /**
     * Same block arithmetic as getFreeDiskSpace, applied to the data partition; returns -1 on any
     * failure.
     */
    static public long getFreeDiskSpace() {
        long space = -1;
        try {
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            space = availCount*blockSize;
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getFreeDiskSpace error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getFreeDiskSpace error:" + ex.toString());
        }
        return space;
    }

    static public long getAvailableDiskSpace() {
        return getFreeDiskSpace();
    }

    /**
     * Available system RAM from ActivityManager.MemoryInfo.availMem, or -1 when the context is
     * missing or a call throws.
     */
    static public long getAndroidAvailableBytes() {
        long bytes = -1;
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "getAndroidAvailableBytes terminated cuz context is null");
                return bytes;
            }

            ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            bytes = info.availMem;
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getAndroidAvailableBytes error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getAndroidAvailableBytes error:" + ex.toString());
        }

        return bytes;
    }

    /**
     * Total PSS of this process from getProcessMemoryInfo. This figure is in kilobytes, not bytes
     * like the neighbouring getters, and any failure silently leaves -1.
     */
    static public long getAndroidUsedBytes() {
        long bytes = -1;
        try {

            int curPid = android.os.Process.myPid();
            int[] pids = new int[]{ curPid };
            ActivityManager mActivityManager = (ActivityManager) Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            bytes = mActivityManager.getProcessMemoryInfo(pids)[0].getTotalPss();
        }
        catch(Throwable ex) {
        }

        return bytes;
    }

    /**
     * MemoryInfo.threshold is the available-memory level at which the system treats memory as low;
     * returns -1 when the context is missing or a call throws.
     */
    static public long getAndroidThresholdBytes() {
        long bytes = -1;
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "getAndroidThresholdBytes terminated cuz context is null");
                return bytes;
            }

            ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            bytes = info.threshold;
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getAndroidThresholdBytes error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getAndroidThresholdBytes error:" + ex.toString());
        }

        return bytes;
    }

    /**
     * Builds "sum, free, buffers, cached, available" as byte counts. The sum covers the first
     * three figures, and "available" comes from getAndroidAvailableBytes.
     */
    static public String getAndroidAvailableBytesDetail() {
        long free_memory = 0;
        long buffers_memory = 0;
        long cached_memory = 0;
        try {
            String path = "/proc/meminfo";
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String line = reader.readLine();
            do {
                // A line such as "MemFree:   2048 kB" splits into "MemFree:", "2048" and "kB", so
                // fields[1] * 1024L gives 2,097,152. The long literal keeps the product from
                // overflowing int.
                String[] fields = line.split("\\s+");
                if (fields[0].startsWith("MemFree")) {
                    free_memory = Integer.valueOf(fields[1]).intValue() * 1024L;
                }
                else if (fields[0].startsWith("Buffers")) {
                    buffers_memory = Integer.valueOf(fields[1]).intValue() * 1024L;
                }
                else if (fields[0].startsWith("Cached")) {
                    cached_memory = Integer.valueOf(fields[1]).intValue() * 1024L;
                }
                line = reader.readLine();
            }
            while (line != null);
            reader.close();
        }
        catch (IOException e) {
            // Writing 0 here marks the shared total-memory cache as filled, so
            // getAndroidAllMemoryBytes returns 0 from then on without rereading.
            totalBytes = 0;
            informCatchJavaExceptionUnsafely("getAndroidAllMemoryBytesDetail err 1:" + e.toString());
            return "";
        }

        long sum_memory = free_memory+buffers_memory+cached_memory;
        long avlBytes = getAndroidAvailableBytes();
        return ""+sum_memory+", "+free_memory+", "+buffers_memory+", "+cached_memory+", "+avlBytes;
    }

    /**
     * Reads the first line of /proc/meminfo once, converts it to bytes and caches the result in
     * totalBytes for every later call.
     */
    static public long getAndroidAllMemoryBytes() {
        long initial_memory = 0;
        if (totalBytes >= 0) {
            initial_memory = totalBytes;
        }
        else {
            try {
                String path = "/proc/meminfo";
                FileReader fileReader = new FileReader(path);
                BufferedReader reader = new BufferedReader(fileReader, 8192);
                // Takes the second whitespace field of the first line, for example "MemTotal:
                // 3900000 kB" gives 3,900,000 * 1024 = 3,993,600,000 bytes.
                initial_memory = Integer.valueOf(reader.readLine().split("\\s+")[1]).intValue() * 1024L;
                reader.close();
            }
            catch (IOException e) {
                totalBytes = 0;
                informCatchJavaExceptionUnsafely("getAndroidAllMemoryBytes err 1:" + e.toString());
                return 0;
            }

            totalBytes = initial_memory;
        }
        return initial_memory;
    }

    /**
     * Country part of the default locale, such as "US"; it can be empty when the locale has no
     * country.
     */
    static public String getRegion() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns the subscriber id, or "" when there is no context or telephony service or the id is
     * null. Any exception, such as a permission refusal, is reported and also yields "".
     */
    static public String getISP() {
        String ISP = "";
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "getISP terminated cuz context is null");
                return ISP;
            }

            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return ISP;
            }
            String localISP = tm.getSubscriberId();
            if (localISP != null) {
                ISP = localISP;
            }
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getISP error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getISP error:" + ex.toString());
        }

        return  ISP;
    }


    /**
     * Returns "" only when the context is missing or a call throws; otherwise it passes on
     * whatever WifiInfo.getMacAddress returns.
     */
    static public String getMacAddress() {
        String macAddress = "";
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "getMacAddress terminated cuz context is null");
                return macAddress;
            }

            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();

            //  WiFi Mac Address
            macAddress = info.getMacAddress();
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getMacAddress error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getMacAddress error:" + ex.toString());
        }

        return macAddress;
    }

    /**
     * Collapses the active network into "NO_NETWORK", "WIFI" or "WWAN"; "" comes back only when
     * the context is missing.
     */
    static public String getNetworkType() {
        String networkType = "";
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "getNetworkType terminated cuz context is null");
                return networkType;
            }

            ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn == null) {
                return "NO_NETWORK";
            }
            if (conn.getActiveNetworkInfo() == null){
                return "NO_NETWORK";
            }

            networkType = conn.getActiveNetworkInfo().getTypeName();
            // For a "mobile" type the subtype name, such as "LTE", replaces it, but the next check
            // still turns it into "WWAN".
            if (networkType.equalsIgnoreCase("mobile")) {
                networkType = conn.getActiveNetworkInfo().getSubtypeName();
            }
            // The comparison is case-sensitive, so only exactly "WIFI" survives; "mobile", "LTE"
            // and any other type all become "WWAN".
            if (!networkType.equals("WIFI")) {
                networkType = "WWAN";
            }
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getNetworkType error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getNetworkType error:" + ex.toString());
            networkType = "NO_NETWORK";
        }
        return networkType;

    }
    /**
     * Returns, for example, "Maker/Phone1" from the build manufacturer and model.
     */
    static public String getDeviceModel() {
        return Build.MANUFACTURER + "/" + Build.MODEL;
    };

    static public String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Joins manufacturer, model, CPU name, core count, max MHz and GPU info with '#'. CPU fields
     * are empty if their reads failed, and any exception gives "detail_model_err".
     */
    static public String getDetailDeviceModel() {
        String model = "";
        try {
            getCPUInfo();
            String deviceModel = Build.MANUFACTURER + "#" + Build.MODEL;
            model = deviceModel + "#" + mCpuName + "#" + mCoreCount + "#" + mCpuMHZ + "#" + Cocos2dxHelper.getGPUInfo();
        }
        catch(Throwable ex) {
            Log.d("CUtilsSupport", "CUtilsSupport getDetailDeviceModel error!");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getDetailDeviceModel error:" + ex.toString());
            model = "detail_model_err";
        }
        return model;
    };

    static public String getOS() {
        return "android";
    };

    static public String getOSVer() {
        return Build.VERSION.RELEASE;
    };

    /**
     * Resolves the external storage path on first use and keeps it, so later calls return the same
     * string even if storage changes.
     */
    static public String getExternalDirectory() {
        if (sExternalStorageDirectory == null)
        {
            sExternalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sExternalStorageDirectory;
    }

    /**
     * Returns the system brightness setting, 0 to 255, as a float. It falls back to 255 when the
     * context is missing or the setting is absent.
     */
    static public float getScreenBrightness() {
        int screenBrightness = 0xFF;
        Activity act = (Activity)Cocos2dxActivity.getContext();
        if (act == null) {
            Log.e("CUtilsSupport", "getScreenBrightness terminated cuz context is null");
            return screenBrightness;
        }

        ContentResolver contentResolver = act.getContentResolver();
        try {
            screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            informCatchJavaExceptionUnsafely("getScreenBrightness err 1:" + e.toString());
            Log.e("CUtilsSupport", "getScreenBrightness err:" + e.toString());
        }
        return screenBrightness;
    }
    /**
     * Window attributes are changed on the UI thread, so the work is posted there. The context is
     * fetched again inside because it may have changed before the runnable runs.
     */
    static public void setScreenBrightness(final float screenBrightness, final boolean isAuto) {
        Activity act = (Activity)Cocos2dxActivity.getContext();
        if (act == null) {
            Log.e("CUtilsSupport", "setScreenBrightness 1 terminated cuz context is null");
            return;
        }

        act.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    Activity act = (Activity)Cocos2dxActivity.getContext();
                    if (act == null) {
                        Log.e("CUtilsSupport", "setScreenBrightness 2 terminated cuz context is null");
                        return;
                    }

                    final Window mWindow = act.getWindow();
                    WindowManager.LayoutParams params = mWindow.getAttributes();

                    // The brightness mode is read only for the debug log and does not affect what
                    // is applied.
                    int screenMode = 0;
                    try{
                        screenMode = Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.e("CUtilsSupport", "get screen brightness mode error:" + e.toString());
                    }

                    Log.d("debugbright","screenMode:"+screenMode+",brightness:"+screenBrightness);
                    // a negative value hands the brightness back to the system setting
                    if(isAuto){
                        params.screenBrightness = -1.0f;
                    }else{
                        // Maps the 0..255 input to the 0..1 window scale, so 128 becomes about
                        // 0.502.
                        params.screenBrightness = screenBrightness / 255.0f;
                    }
                    mWindow.setAttributes(params);
                }catch(Throwable ex) {
                    Log.d("CUtilsSupport", "CUtilsSupport setScreenBrightness error!");
                    ex.printStackTrace();
                    informLuaCatchJavaException("CUtilsSupport setScreenBrightness error:" + ex.toString());
                }

            }
        });
    }
    /**
     * Masks the screen-size bits of screenLayout, so large and xlarge screens count as a pad while
     * small and normal ones do not.
     */
    static public boolean isPad() {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            Log.e("CUtilsSupport", "isPad terminated cuz context is null");
            return false;
        }

        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static public boolean isEmulator() {
        return false;
    }

    /**
     * Forwards a low-memory warning to native code. Failures are reported through
     * informLuaCatchJavaException instead of the unsafe path.
     */
    static public void onLowMemory() {
        try {
            Log.d("NATIVECALL","CUtilsSupportNativeDidReceiveMemoryWarning 586 in");
            NativeInterface.CUtilsSupportNativeDidReceiveMemoryWarning();
            Log.d("NATIVECALL","CUtilsSupportNativeDidReceiveMemoryWarning 586 out");
        }
        catch (Throwable ex) {
            Log.e("CUtilsSupport", "invoke CUtilsSupportNativeDidReceiveMemoryWarning failed");
            ex.printStackTrace();
            informLuaCatchJavaException("CUtilsSupport CUtilsSupportNativeDidReceiveMemoryWarning error:" + ex.toString());
        }
    }

    /**
     * Lists every running process name, each ending in ';', for example "a;b;". Returns "" on
     * error or without a context.
     */
    static public String getRunningAppProcessInfo() {
        String ret = "";
        try {
            Context ctx = Cocos2dxActivity.getContext();
            if (ctx == null) {
                Log.e("CUtilsSupport", "getRunningAppProcessInfo terminated cuz context is null");
                return ret;
            }

            ActivityManager mActivityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList) {

                String processName = appProcessInfo.processName; //進程名

                ret = ret.concat(processName + ";");
            }
        }
        catch (Throwable ex) {
            Log.e("CUtilsSupport", "invoke getRunningAppProcessInfo failed");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport getRunningAppProcessInfo error:" + ex.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * Lists the distinct shared-library paths mapped into this process, read from /proc/<pid>/maps
     * and joined with ';'.
     */
    static public String getAppMapsInfo() {
        String ret = "";
        int myProcessID = android.os.Process.myPid();
        String path = "/proc/" + myProcessID +"/maps";
        try {
            String[] args = {"/system/bin/cat", path };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The set removes duplicates, since one library usually appears in several mapped
            // regions; its iteration order is unspecified.
            HashSet<String> s = new HashSet<String>();
            String line = null;
            do{
                line = reader.readLine();
                if (line != null) {
                    String[] array = line.split("\\s+");

                    // A file-backed line such as "7f00-7f10 r-xp 00000000 fd:01 1234 /lib/x.so"
                    // has six fields, whereas anonymous regions have five and are skipped.
                    if (array.length == 6) {
                        if (array[5] != null) {
                            if (array[5].endsWith(".so")) {
                                s.add(array[5]);
                            }
                        }
                    }
                }
            }
            while(line != null);
            reader.close();
            process.destroy();

            // join the .so paths collected in the set
            for (String modItem : s) {
                ret = ret.concat(modItem + ";");
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("getAppMapsInfo err 1:" + ex.toString());
        }
        return ret;
    }

    /**
     * Reads a class-loader resource line by line and adds '\n' after each line, so the text ends
     * with a newline. Returns "" if the resource is missing, and only the lines read so far if a
     * read fails.
     */
    static public String getResourcesData(final String _resName) {
        Context act = Cocos2dxActivity.getContext();

        InputStream	is = act.getClass().getClassLoader().getResourceAsStream(_resName);
        if (is == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } 
            catch (IOException _e) {
                _e.printStackTrace();
            }
        }
        String txt = sb.toString();
        return txt;
    }

    /**
     * Passes the choice straight to Cocos2dxActivity.
     */
    static public void switchUseOriginalPauseResume(boolean _use) {
        Cocos2dxActivity.switchUseOriginalPauseResume(_use);
    }

    static public void setFixYixinBug(int timeoutSec, int randomTimeoutSec){
    }
    static public void cancelFixYixinBug(){
    }


    /**
     * Sets an RTC alarm for the launch intent _delta ms from now, for example 500 gives about half
     * a second, then ends the process with status 2 so the alarm relaunches it. If any step throws
     * first, the process keeps running.
     */
    static public void restartApp(int _delta) {
        try {
            Context context = ((Activity)Cocos2dxActivity.getContext()).getBaseContext();
            Intent restartIntent = context.getPackageManager()
                    .getLaunchIntentForPackage( context.getPackageName() );
            PendingIntent intent = PendingIntent.getActivity( context, 0,
                    restartIntent, PendingIntent.FLAG_IMMUTABLE );
            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + _delta,intent);
            System.exit(2);
        }
        catch (Throwable ex) {
            Log.e("CUtilsSupport", "invoke restartApp failed");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport restartApp error:" + ex.toString());
        }
    }

    static public void setSystemVolume(final float _percent) {
        try {
            AudioManager mAudioManager = (AudioManager)((Activity)Cocos2dxActivity.getContext()).getBaseContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // The result is truncated: with a maximum of 15 and _percent 0.5, the volume becomes
            // 7. Flag 0 shows no volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*_percent), 0);

        }
        catch (Throwable ex) {
            Log.e("CUtilsSupport", "invoke setSystemVolume failed");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport setSystemVolume error:" + ex.toString());
        }
    }

    static public float getSystemVolume() {
        float volume = 0;
        try {
            AudioManager mAudioManager = (AudioManager) ((Activity) Cocos2dxActivity.getContext()).getBaseContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Casting before the division avoids integer division, so 7 of 15 gives about 0.467
            // rather than 0. It returns 0 on failure.
            volume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        catch (Throwable ex) {
            Log.e("CUtilsSupport", "invoke setSystemVolume failed");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport setSystemVolume error:" + ex.toString());
        }
        return volume;
    }

    /**
     * Builds a VIEW intent for the APK MIME type from the given file path. If the activity's
     * launch intent carries a data URI, that URI replaces the file one.
     */
    static public void installApk(String _path) {
        try {
            final Context context = (Activity) Cocos2dxActivity.getContext();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://"+_path),
                    "application/vnd.android.package-archive");
            // This inner try keeps a failure to read the launch intent from stopping the install
            // attempt.
            try {
                Intent pullupIntent = ((Activity)context).getIntent();
                if (pullupIntent != null) {
                    Uri pullupUri = pullupIntent.getData();
                    if (pullupUri != null) {
                        i.setData(pullupUri);
                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            context.startActivity(i);
        }
        catch (Throwable ex) {
            Log.e("CUtilsSupport", "invoke installApk failed");
            ex.printStackTrace();
            informCatchJavaExceptionUnsafely("CUtilsSupport installApk error:" + ex.toString());
        }
    }

    /**
     * Registers a listener with MyScreenshotDetector; each detection notifies native code without
     * passing the path. Exceptions in the callback are only logged. Pair it with
     * endCheckUserTakeScreenShot.
     */
    static public void startCheckUserTakeScreenShot() {
        Log.i("CUtilsSupport", "startCheckUserTakeScreenShot");

        MyScreenshotDetector.start((Activity) Cocos2dxActivity.getContext(),
                new MyScreenshotDetector.SSListner() {
                    public void onAddScreenShot(String _path) {
                        try {
                            Client act = (Client) Cocos2dxActivity.getContext();
                            if (act == null) {
                                Log.e("CUtilsSupport", "onAddScreenShot terminated cuz act is null");
                                return;
                            }

                            Log.i("CUtilsSupport", "start onAddScreenShot");
                            Log.d("NATIVECALL","CUtilsSupportNativeGetTakeScreenshotNotification 818 in");
                            NativeInterface.CUtilsSupportNativeGetTakeScreenshotNotification();
                            Log.d("NATIVECALL","CUtilsSupportNativeGetTakeScreenshotNotification 818 out");
                            Log.i("CUtilsSupport", "end onAddScreenShot");
                        }
                        catch (Throwable ex) {
                            Log.e("CUtilsSupport", "onAddScreenShot failed");
                            ex.printStackTrace();
                        }
                    }
                });
    }

    static public void endCheckUserTakeScreenShot() {
        Log.i("CUtilsSupport", "endCheckUserTakeScreenShot");
        MyScreenshotDetector.end();
    }

    /**
     * Passes the string to native code on every call, unlike getOpenInfo, which forwards at most
     * once.
     */
    static public void setOpenInfo(String info){
        Log.i("CUtilsSupport", "OpenInfo00: "+info);
        nativeSetOpenInfo(info);
    }

    /**
     * Forwards the launch intent's data URI to native code at most once per process, guarded by
     * isSetOpenInfo. The return value is "" in every case.
     */
    static public String getOpenInfo(){
        Activity act = (Activity)Cocos2dxActivity.getContext();
        if (act != null) {
            act.getIntent().getScheme();
            Uri dataUri = act.getIntent().getData();
            Log.i("OpenInfo","OpenInfo" + isSetOpenInfo);

            if (dataUri != null && !isSetOpenInfo) {
                nativeSetOpenInfo(dataUri.toString());
                isSetOpenInfo = true;
            }
        }

        return "";
    }

    /**
     * Asks PackageManager for the package; NameNotFoundException means it is not installed, and a
     * missing context also gives false.
     */
    static public boolean hasInstallPackage(String _pkg) {
        boolean isInstall = false;
        Context ctx = Cocos2dxActivity.getContext();
        if (ctx == null) {
            Log.e("ShareSupport", "hasInstallPackage terminated cuz context is null");
            return isInstall;
        }

        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(_pkg, PackageManager.GET_ACTIVITIES);
            isInstall = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isInstall;
    }

    // --- ANDROID_CHANGE_PORTRAIT start ---
    static private final int LANDSCAPE_ORI = Configuration.ORIENTATION_LANDSCAPE;
    static private final int PORTRAIT_ORI = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Hands the request to the current activity cast to Client; it does nothing when there is no
     * context.
     */
    static public void switchOrientation(final int _orientation) {
        Client act = (Client)Cocos2dxActivity.getContext();
        if (act == null) {
            return;
        }

        act.switchOrientation(_orientation);
    }

    /**
     * When portrait is disabled the change is ignored and curOri keeps its old value. Otherwise
     * curOri records the new orientation and native code is told of landscape or portrait.
     */
    static public void handleOnConfigurationChanged(final Configuration config) {
        int newOri = config.orientation;
        Log.d("CUtilsSupport", "handleOnConfigurationChanged newOri = "+newOri+"curOri = "+curOri);
        if (!isEnablePortrait) {
            return;
        }
        curOri = newOri;
        // Other values, such as ORIENTATION_UNDEFINED, still update curOri but send nothing to
        // native code.
        if (newOri == LANDSCAPE_ORI) {
            Log.d("CUtilsSupport", "handleOnConfigurationChanged LANDSCAPE_ORI");
            NativeInterface.CUtilsSupportNativeSwitchOrientation(LANDSCAPE_ORI);
        }
        else if (newOri == PORTRAIT_ORI) {
            Log.d("CUtilsSupport", "handleOnConfigurationChanged PORTRAIT_ORI");
            NativeInterface.CUtilsSupportNativeSwitchOrientation(PORTRAIT_ORI);
        }
    }
    // --- ANDROID_CHANGE_PORTRAIT end ---


    public static String getAndroidProp(String propName) {
        // Runs "getprop <name>" and returns the first output line, or null on IOException. The
        // finally block closes again, which has no effect on an already-closed BufferedReader.
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            String line = input.readLine();
            input.close();
            return line;
        } catch (IOException ex) {
            Log.d("CUtilsSupport", "Failed to read prop " + propName);
            ex.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the build display id as reported by Build.DISPLAY.
     */
    public static String getAndroidBuildDisplay() {
        return Build.DISPLAY;
    }

    /**
     * Backs informCatchJavaExceptionUnsafely.
     */
    private static native void nativeCatchJavaException(String s);
    /**
     * Backs both setOpenInfo and the one-time forward in getOpenInfo.
     */
    private static native void nativeSetOpenInfo(String s);
    private static native void nativeSwitchOrientation(int orientation);
}
