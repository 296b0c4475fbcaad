package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the push SDK's local alarms. Each named alarm keeps its title, message, ext, time
 * of day and repeat here; startAlarm sets it with Android's AlarmManager for its next time (local
 * time), and when it goes off it is broadcast to the app's PushClientReceivers, which hand it on as
 * a NotifyMessage and set a repeating alarm for its next time. setOnce takes a zero-based month as
 * Calendar gives it; a week mask has Monday at bit 0 and Sunday at bit 6; a month mask has day 1
 * at bit 0 (PushConstants.MONTH_DAY). Needs PushManager.start first, for its context.
 */
public class NativePushManager {
    private static class Alarm {
        String title, msg, ext;
        int hour, minute;
        int year = -1, month, day;
        int weekMask, monthMask;

        /** The first time after now that the alarm goes off, or -1 when it has no day. */
        long nextTime(long now) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (weekMask == 0 && monthMask == 0) {
                if (year < 0) {
                    return -1;
                }
                c.set(year, month, day);
                return c.getTimeInMillis();
            }
            for (int i = 0; i < 400; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
                int weekBit = 1 << (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                int monthBit = 1 << (c.get(Calendar.DAY_OF_MONTH) - 1);
                if (c.getTimeInMillis() > now && ((weekMask & weekBit) != 0 || (monthMask & monthBit) != 0)) {
                    return c.getTimeInMillis();
                }
            }
            return -1;
        }
    }

    private static final Map<String, Alarm> alarms = new HashMap<String, Alarm>();

    public static boolean newAlarm(String key, String title, String msg, String ext) {
        Alarm alarm = new Alarm();
        alarm.title = title;
        alarm.msg = msg;
        alarm.ext = ext;
        alarms.put(key, alarm);
        return true;
    }

    public static boolean setAlarmTime(String key, int hour, int minute) {
        Alarm alarm = alarms.get(key);
        if (alarm == null) {
            return false;
        }
        alarm.hour = hour;
        alarm.minute = minute;
        return true;
    }

    public static boolean setOnce(String key, int year, int month, int day) {
        Alarm alarm = alarms.get(key);
        if (alarm == null) {
            return false;
        }
        alarm.year = year;
        alarm.month = month;
        alarm.day = day;
        return true;
    }

    public static boolean setWeekRepeat(String key, int weekMask) {
        Alarm alarm = alarms.get(key);
        if (alarm == null) {
            return false;
        }
        alarm.weekMask = weekMask;
        return true;
    }

    public static boolean setMonthRepeat(String key, int monthMask) {
        Alarm alarm = alarms.get(key);
        if (alarm == null) {
            return false;
        }
        alarm.monthMask = monthMask;
        return true;
    }

    public static boolean startAlarm(String key) {
        Alarm alarm = alarms.get(key);
        Context context = PushManager.getContext();
        if (alarm == null || context == null) {
            return false;
        }
        long next = alarm.nextTime(System.currentTimeMillis());
        if (next < 0) {
            return false;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, next, operation(context, key, alarm));
        System.out.println("[push] alarm " + key + " at "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm EEE", Locale.US).format(next)
                + ", week mask " + alarm.weekMask + ", month mask " + alarm.monthMask);
        return true;
    }

    public static boolean stopPush(String key) {
        Alarm alarm = alarms.remove(key);
        Context context = PushManager.getContext();
        if (alarm == null || context == null) {
            return false;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(operation(context, key, alarm));
        System.out.println("[push] alarm " + key + " stopped");
        return true;
    }

    /** After an alarm went off: a repeating one is set for its next time, a one-time one is done. */
    static void fired(String key) {
        Alarm alarm = alarms.get(key);
        if (alarm != null && alarm.weekMask == 0 && alarm.monthMask == 0) {
            alarms.remove(key);
        } else if (alarm != null) {
            startAlarm(key);
        }
    }

    private static PendingIntent operation(Context context, String key, Alarm alarm) {
        Intent intent = new Intent(PushClientReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra(PushClientReceiver.EXTRA_ALARM, key)
                .putExtra(PushClientReceiver.EXTRA_TITLE, alarm.title)
                .putExtra(PushClientReceiver.EXTRA_MSG, alarm.msg)
                .putExtra(PushClientReceiver.EXTRA_EXT, alarm.ext);
        return PendingIntent.getBroadcast(context, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
