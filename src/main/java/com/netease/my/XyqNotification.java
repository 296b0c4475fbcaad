/*
 * Bridges a push client to native game code. Push callbacks and activity intents pass device ids
 * and notification ext strings into NativeInterface, and local alarms are scheduled through
 * NativePushManager. A received push goes straight to native code when the Client activity exists
 * and is in the foreground. Otherwise it becomes a system notification whose tap relaunches the
 * app carrying the push's ext string, which onActivateAppFromNotification then forwards. Each
 * public entry catches Throwable, logs it and reports it through CUtilsSupport instead of throwing
 * to the caller.
 */
package com.netease.my;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.netease.neox.NativeInterface;
import com.netease.push.utils.AppInfo;
import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushConstants;
import com.netease.push.utils.PushSetting;
import com.netease.pushclient.NativePushManager;
import com.netease.pushclient.PushClientReceiver;
import com.netease.pushclient.PushManager;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.Calendar;
import java.util.Random;

/**
 * Instance methods override PushClientReceiver callbacks. The static methods share state only
 * through the two static fields, so they work without an instance.
 */
public class XyqNotification extends PushClientReceiver {
    /**
     * Seeded once per process from the clock. It supplies notification ids that can be any int,
     * negative ones included.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Null until the first device id is recorded. After that it holds the latest id from either
     * queryNotificationToken or onGetNewDevId.
     */
    private static String privateToken = null;

    public static void onActCreate(Intent _intent) {
        try {
            final Activity curAct = Client.getInstance();
            // Without the Client instance there is nothing to request push service on, so the
            // launch intent is also left unprocessed.
            if (curAct==null) {
                Log.e("XyqNotification", "onActCreate terminated cuz context is null");
                return;
            }
            Client.getInstance().requestPushService();
            // Runs after the push service request, so a launch from a notification tap still
            // forwards its ext string.
            onActivateAppFromNotification(_intent);
        } catch (final Throwable ex) {
            Log.d("XyqNotification", "XyqNotification onActCreate error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("XyqNotification onActCreate error:" + ex.toString());
        }
    }

    public static void onActivateAppFromNotification(Intent _intent) {
        try{
            // getStringExtra returns null when the activity was not started from a notification
            // built here, and that null is passed on to native code as is.
            String ext = _intent.getStringExtra("NOTIFICATION_EXT");
            Log.d("NATIVECALL","XyqNotificationNativeOnActivateAppFromNotification 70 in");
            NativeInterface.XyqNotificationNativeOnActivateAppFromNotification(ext);
            Log.d("NATIVECALL","XyqNotificationNativeOnActivateAppFromNotification 70 out");
        } catch (final Throwable ex) {
            Log.d("XyqNotification", "XyqNotification onActivateAppFromNotification error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("XyqNotification onActivateAppFromNotification error:" + ex.toString());
        }
    }

    public static void queryNotificationToken() {
        try {
            Log.d("Notification", "queryNotificationToken===========");
            // Reads the device id on demand instead of waiting for the onGetNewDevId callback;
            // both routes end in recordNotificationToken.
            recordNotificationToken(PushManager.getDevId());
        } catch (Throwable ex) {
            Log.d("XyqNotification", "XyqNotification queryNotificationToken error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("XyqNotification queryNotificationToken error:" + ex.toString());
        }
    }

    private static void recordNotificationToken(final String token) {
        // Cached before the native call, so getPrivateToken returns the id even if the native call
        // throws.
        privateToken = token;
        Log.d("Notification", "onGetToken:" + token);
        try {
            Log.d("NATIVECALL","XyqNotificationNativeReceiveNotificationToken 101 in");
            NativeInterface.XyqNotificationNativeReceiveNotificationToken(token);
            Log.d("NATIVECALL","XyqNotificationNativeReceiveNotificationToken 102 in");
        } catch (Throwable t) {
            Log.d("Notification", "invoke XyqNotificationNativeReceiveNotificationToken failed");
            t.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("recordNotificationToken err 1:" + t.toString());
        }
    }

    public static void onActNewIntent(Intent _intent) {
        // Same as the tail of onActCreate, but without requesting push service again.
        onActivateAppFromNotification(_intent);
    }

    @Override
    public void onGetNewDevId(Context _context, String _devid) {
        try {
            Log.d("Notification", "onGetNewDevId===========");
            recordNotificationToken(_devid);            
        } catch (Throwable t) {
            Log.d("Notification", "invoke onGetNewDevId failed");
            t.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("onGetNewDevId err:" + t.toString());
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // app在前台的情况：抛给c++
    // app被杀的情况：拉起app后抛给c++
    // app在后台的情况：普通通知
    // ----------------------------------------------------------------------------------------------------

    private void showMsgOnReceiveNotifyMessage(Context _context, NotifyMessage _msg) {
        Log.d("XyqNotification", "showMsgOnReceiveNotifyMessage");

        final NotificationManager notificationManager = (NotificationManager)
                _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Falls back to an AppInfo built from the package name when push settings have none. Its
        // mbEnableVibrate later decides vibration.
        AppInfo pks = PushSetting.getAppInfo(_context);
        if (pks==null) {
            pks = new AppInfo(_context.getPackageName());
        }
        // Used as the notify id, so each message posts as a separate notification instead of
        // replacing the previous one.
        final int msgId = random.nextInt();

        final Intent targetIntent = _context.getPackageManager().getLaunchIntentForPackage(pks.mPackageName);
        // If the launch activity is already on top, it receives this intent through onNewIntent
        // instead of a new instance being created; activities above it are cleared.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.putExtra("NOTIFICATION_TITLE", _msg.mTitle);
        targetIntent.putExtra("NOTIFICATION_MESSAGE", _msg.mMsg);
        // This extra is the one onActivateAppFromNotification reads back after the tap.
        targetIntent.putExtra("NOTIFICATION_EXT", _msg.mExt);
        // The message id as request code gives each notification its own PendingIntent, so a tap
        // hands on that message's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(_context, msgId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        // A positive icon id in the message wins; zero or negative falls back to the app's own
        // icon.
        if (_msg.mIcon>0)
            mBuilder.setSmallIcon(_msg.mIcon);
        else
            mBuilder.setSmallIcon(_context.getApplicationInfo().icon);
        mBuilder.setContentTitle(_msg.mTitle);
        mBuilder.setContentText(_msg.mMsg);

        int defaultsBits = 0;
        try {
            String myext = _msg.mExt;
            // The ext is a comma-separated list of key=value entries. For example,
            // "alarmid=k1,sound=bell.wav" yields the entries "alarmid=k1" and "sound=bell.wav",
            // and stripping the key and extension leaves "bell".
            String[] entries = myext.split(",");
            String sound = "";
            for (String entry : entries) {
                if (entry.contains("sound=")) {
                    sound = entry.replace("sound=", "");
                    sound = sound.replace(".wav", "");
                    sound = sound.replace(".mp3", "");
                    break;
                }
            }
            Log.d("XyqNotification","find sound file name:"+sound);
            boolean setSound = false;
            // The name is empty when no entry contains sound= or its value is blank, as happens
            // for alarms scheduled through scheduleLocalNotification.
            if (!sound.isEmpty()) {
                // look up the sound resource in R.raw by name
                Class<R.raw> cres = R.raw.class;
                // getField throws NoSuchFieldException when R.raw has no field of that name. That
                // lands in the catch below, which falls back to the default sound.
                Field soundIns = cres.getField(sound);
                if (soundIns != null) {
                    int resId = soundIns.getInt(cres);
                    String mypackagename = _context.getPackageName();
                    String soundName = "android.resource://" + mypackagename + "/" + resId;
                    Uri myuri = Uri.parse(soundName);
                    if (myuri != null) {
                        mBuilder.setSound(myuri);
                        setSound = true;
                        Log.d("XyqNotification", "notification set sound:" + soundName);
                    }
                }
            }
            // Any path that did not attach a custom sound uses the system default sound instead.
            if (!setSound) {
                defaultsBits = defaultsBits | Notification.DEFAULT_SOUND;
            }
        } catch (final Throwable ex) {
            Log.d("XyqNotification", "XyqNotification showMsgOnReceiveNotifyMessage error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("XyqNotification showMsgOnReceiveNotifyMessage error:" + ex.toString());
            defaultsBits = defaultsBits | Notification.DEFAULT_SOUND;
        }
        
        if (pks.mbEnableVibrate) {
            defaultsBits = defaultsBits | Notification.DEFAULT_VIBRATE;
        }
        // Only the bits collected above are applied, so a custom sound is never combined with
        // DEFAULT_SOUND.
        mBuilder.setDefaults(defaultsBits);

        // Tapping removes the notification. The big-text style below shows the whole message when
        // the notification is expanded.
        mBuilder.setAutoCancel(true);
        mBuilder.setTicker(_msg.mMsg);
        final NotificationCompat.BigTextStyle longtextstyle = new NotificationCompat.BigTextStyle();
        longtextstyle.bigText(_msg.mMsg);
        mBuilder.setStyle(longtextstyle);
        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify( msgId, mBuilder.build() );
    }

    @Override
    public void onReceiveNotifyMessage(Context _context, NotifyMessage _msg) {
        try{
            Client curAct = Client.getInstance();
            if (curAct==null) {
                Log.d("Notification", "game killed on receivenotifymessage " + _msg.mExt+","+_msg.mMsg+","+_msg.mTitle);
                showMsgOnReceiveNotifyMessage(_context, _msg);
            } else {
                // getIsBackground decides between posting a system notification and handing the
                // ext straight to native code.
                if (curAct.getIsBackground()) {
                    Log.d("Notification", "background on receivenotifymessage " + _msg.mExt+","+_msg.mMsg+","+_msg.mTitle);
                    showMsgOnReceiveNotifyMessage(_context, _msg);
                } else {
                    Log.d("Notification", "foreground on receivenotifymessage " + _msg.mExt+","+_msg.mMsg+","+_msg.mTitle);
                    String strExt = _msg.mExt;
                    Log.d("NATIVECALL","XyqNotificationNativeDidReceiveLocalNotification 242 in");
                    // Only the ext string reaches native code here; title and message are not
                    // forwarded and no notification is shown.
                    NativeInterface.XyqNotificationNativeDidReceiveLocalNotification(strExt);
                    Log.d("NATIVECALL","XyqNotificationNativeDidReceiveLocalNotification 242 out");
                }
            }
        } catch (final Throwable ex) {
            Log.d("XyqNotification", "XyqNotification onReceiveNotifyMessage error!");
            ex.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("XyqNotification onReceiveNotifyMessage error:" + ex.toString());
        }
    }

    public static String getPrivateToken() {
        return privateToken;
    }

    public static boolean scheduleLocalNotificationV2(final int timestampSeconds, final int repeatInterval, final String key, final String strMsg, final String strSound) {
        try {
            // The cast to long comes before multiplying, because for example 2000000000 * 1000
            // would overflow int's maximum of 2147483647.
            final Date date = new Date(((long)timestampSeconds)*1000L);
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Each step is ORed in, so the method returns true when any single step reports true.
            boolean succ = false;
            // The title is a fixed string. The ext uses the same comma-separated key=value form
            // that showMsgOnReceiveNotifyMessage scans for sound=.
            succ |= NativePushManager.newAlarm(key, "\u68a6\u5e7b\u897f\u6e38", strMsg, "alarmid="+key+",sound="+strSound);
            // Only hour and minute, in the device's default time zone, set the firing time. The
            // date parts matter only for the repeat setup below.
            succ |= NativePushManager.setAlarmTime(key, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            // week repeat mask: Monday is bit 0 ... Sunday is bit 6
            switch (repeatInterval) {
                case 0: { //once
                    // Calendar.MONTH is zero-based, so January is passed as 0.
                    succ |= NativePushManager.setOnce(key, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                }break;
                case 3: { //month is 3
                    // Repeats on the same day of the month as the timestamp, wrapped by
                    // PushConstants.MONTH_DAY.
                    succ |= NativePushManager.setMonthRepeat(key, PushConstants.MONTH_DAY(cal.get(Calendar.DAY_OF_MONTH)));
                } break;
                case 4: { //day is 4 ,week is 8
                    // 127 is binary 1111111, all seven weekday bits, so the alarm fires every day.
                    succ |= NativePushManager.setWeekRepeat(key, 127);
                } break;
                case 8: { //weekday
                    int wday = cal.get(Calendar.DAY_OF_WEEK);
                    // Maps the timestamp's weekday to one mask bit; for example, Wednesday gives
                    // 4, which is bit 2.
                    switch (wday) {
                        case Calendar.SUNDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 64);
                            break;
                        case Calendar.MONDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 1);
                            break;
                        case Calendar.TUESDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 2);
                            break;
                        case Calendar.WEDNESDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 4);
                            break;
                        case Calendar.THURSDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 8);
                            break;
                        case Calendar.FRIDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 16);
                            break;
                        case Calendar.SATURDAY:
                            succ |= NativePushManager.setWeekRepeat(key, 32);
                            break;
                        // Reports the error to native code and returns false without reaching
                        // startAlarm.
                        default:
                            Log.d("NATIVECALL","XyqNotificationNativeNotificationError 325 in");
                            NativeInterface.XyqNotificationNativeNotificationError("get weekday error in scheduleLocalNotification! wday:"+wday);
                            Log.d("NATIVECALL","XyqNotificationNativeNotificationError 325 out");
                            return false;
                    }
                } break;
                // Any interval other than 0, 3, 4 or 8 is rejected the same way, after newAlarm
                // and setAlarmTime have already run for the key.
                default:
                    Log.d("NATIVECALL","XyqNotificationNativeNotificationError 335 in");
                    NativeInterface.XyqNotificationNativeNotificationError("repeat interval error in scheduleLocalNotification! intervalMod:"+repeatInterval);
                    Log.d("NATIVECALL","XyqNotificationNativeNotificationError 335 out");
                    return false;
            }
            // Started only after time and repeat are configured, so the alarm begins with its
            // final schedule.
            succ |= NativePushManager.startAlarm(key);
            return succ;
        } catch (final Throwable ex) {
            Log.d("XyqNotification", "XyqNotification scheduleLocalNotification error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("XyqNotification scheduleLocalNotification error:" + ex.toString());
        }
        return false;
    }

    public static boolean scheduleLocalNotification(final int timestampSeconds, final int repeatInterval, final String key, final String strMsg) {
        // An empty sound gives an ext ending in "sound=", which leaves a notification built from
        // that ext on the default sound.
        return scheduleLocalNotificationV2(timestampSeconds, repeatInterval, key, strMsg, "");
    }



    public static void unscheduleLocalNotification(final String key) {
        try {
            // The key must be the same one passed to newAlarm when the alarm was scheduled.
            NativePushManager.stopPush(key);
        } catch (final Throwable ex) {
            Log.d("XyqNotification", "XyqNotification unscheduleLocalNotification error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("XyqNotification unscheduleLocalNotification error:" + ex.toString());
        }
    }

}
