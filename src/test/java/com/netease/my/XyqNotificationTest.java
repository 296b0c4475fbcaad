/*
 * Robolectric tests cover XyqNotification's push and local-alarm handling. They check the push
 * device id reaching native code, and messages broadcast to PushClientReceiver going to native
 * code while Client is in the foreground and to a notification while it is paused. They also cover
 * taps on those notifications reopening Client with the message's ext, and local alarms set
 * through AlarmManager with repeat codes. setUp forces the default time zone to UTC so the
 * calendar checks on alarm times hold on any host, and it drains NativeInterface so each test sees
 * only its own calls.
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.neox.NativeInterface;
import com.netease.pushclient.PushClientReceiver;
import com.netease.pushclient.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class XyqNotificationTest {
    /**
     * A comma-separated key=value ext; alarmid keys the message and sound names a raw resource,
     * given here with its file extension.
     */
    private static final String EXT = "alarmid=k1,sound=jingle.mp3";
    /**
     * Read when the instance is built, which happens before setUp replaces the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        NativeInterface.takeCalls();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A message as the push service broadcasts it to the app's receivers. */
    private void push(String ext) {
        // setPackage limits the broadcast to this app's receivers; idling the main looper delivers
        // it before push returns.
        app.sendBroadcast(new Intent(PushClientReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PushClientReceiver.EXTRA_TITLE, "T")
                .putExtra(PushClientReceiver.EXTRA_MSG, "M")
                .putExtra(PushClientReceiver.EXTRA_EXT, ext));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The calendar uses the default zone, which is UTC in these tests.
     */
    private static Calendar alarmTime(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.triggerAtTime);
        return c;
    }

    @Test
    public void pushDeviceIdReachesNative() {
        ClientTest.launch();
        // Idling lets the push registration's result reach native before the calls are taken.
        shadowOf(Looper.getMainLooper()).idle();
        String id = PushManager.getDevId();
        assertTrue(NativeInterface.takeCalls().containsAll(Arrays.asList(
                "XyqNotificationNativeReceiveNotificationToken(" + id + ")",
                "NativeOnRegisterPushService(" + id + ")")));

        // A query repeats only the token call, not the register call.
        XyqNotification.queryNotificationToken();
        assertEquals(Collections.singletonList("XyqNotificationNativeReceiveNotificationToken(" + id + ")"),
                NativeInterface.takeCalls());
        assertEquals(id, XyqNotification.getPrivateToken());
    }

    @Test
    public void messageGoesToNativeInForegroundAndToNotificationInBackground() {
        ActivityController<Client> controller = ClientTest.launch();
        // Drops the launch's calls, so only the message's call remains.
        NativeInterface.takeCalls();
        push(EXT);
        assertEquals(Collections.singletonList("XyqNotificationNativeDidReceiveLocalNotification(" + EXT + ")"),
                NativeInterface.takeCalls());
        assertTrue(notifications().isEmpty());

        // Once paused, Client counts as background, so the next message becomes a notification.
        controller.pause();
        push(EXT);
        Notification n = notifications().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT));
        // The sound URI is built from the package and the raw resource id; the .mp3 extension is
        // dropped to match the resource named jingle.
        assertEquals("android.resource://com.netease.my/" + R.raw.jingle, n.sound.toString());
        assertEquals("jingle", app.getResources().getResourceEntryName(R.raw.jingle));
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("T", tap.getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("M", tap.getStringExtra("NOTIFICATION_MESSAGE"));
        assertEquals(EXT, tap.getStringExtra("NOTIFICATION_EXT"));

        // a second message: each notification's tap keeps its own message
        push("alarmid=k2");
        Set<String> exts = new HashSet<>();
        for (Notification each : notifications()) {
            exts.add(shadowOf(each.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_EXT"));
        }
        assertEquals(new HashSet<>(Arrays.asList(EXT, "alarmid=k2")), exts);
    }

    @Test
    public void unknownSoundFallsBackToDefault() {
        ClientTest.launch().pause();
        push("alarmid=k1,sound=nosuch.wav");
        Notification n = notifications().get(0);
        // An unknown sound leaves no URI and sets the DEFAULT_SOUND bit instead.
        assertNull(n.sound);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void notificationTapOpensClientAndHandsExtToNative() {
        // With no Client alive, the message can only become a notification.
        ClientTest.launch().pause().stop().destroy();
        push(EXT);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // Client created from the tap intent hands the ext to native on startup.
        ActivityController<Client> controller = Robolectric.buildActivity(Client.class, tap).setup();
        assertTrue(NativeInterface.takeCalls().contains(
                "XyqNotificationNativeOnActivateAppFromNotification(" + EXT + ")"));

        // The same intent delivered to the running Client produces the call exactly once more.
        controller.newIntent(tap);
        assertEquals(Collections.singletonList("XyqNotificationNativeOnActivateAppFromNotification(" + EXT + ")"),
                NativeInterface.takeCalls());
    }

    @Test
    public void weeklyAlarmIsSetOnItsWeekdayAndStopped() {
        ClientTest.launch();
        // 1700000000 is Tuesday 2023-11-14 22:13:20 UTC.
        assertTrue(XyqNotification.scheduleLocalNotificationV2(1700000000, 8, "k1", "hi", "jingle"));
        // peek leaves the alarm scheduled, so unschedule can still remove it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = alarmTime(alarm);
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(13, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The alarm's ext is built from the key and the sound name, without any extension.
        assertEquals("alarmid=k1,sound=jingle",
                shadowOf(alarm.operation).getSavedIntent().getStringExtra(PushClientReceiver.EXTRA_EXT));

        XyqNotification.unscheduleLocalNotification("k1");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void repeatCodesSetTheirDaysAndBadCodesFail() {
        ClientTest.launch();
        // getNextScheduledAlarm removes the alarm it returns. One-shot code 0 fires at
        // 1699999980000, i.e. 1700000000 s less 20 s: the time with its seconds cleared.
        assertTrue(XyqNotification.scheduleLocalNotification(1700000000, 0, "once", "hi"));
        assertEquals(1699999980000L, alarms().getNextScheduledAlarm().triggerAtTime);

        assertTrue(XyqNotification.scheduleLocalNotification(1700000000, 4, "day", "hi"));
        long daily = alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The daily alarm falls within the next 24 hours.
        assertTrue(daily > 0 && daily <= 24 * 3600 * 1000L);

        // 1716200000 is 20 May 2024: the monthly alarm goes off on the 20th, not on the 5th.
        assertTrue(XyqNotification.scheduleLocalNotification(1716200000, 3, "month", "hi"));
        // Monthly code 3 keeps the given day of the month.
        assertEquals(20, alarmTime(alarms().getNextScheduledAlarm()).get(Calendar.DAY_OF_MONTH));

        NativeInterface.takeCalls();
        // Code 5 is refused, reported to native as an error, and schedules nothing; the list is
        // empty because the three alarms above were already taken off it.
        assertFalse(XyqNotification.scheduleLocalNotification(1700000000, 5, "bad", "hi"));
        assertEquals(Collections.singletonList("XyqNotificationNativeNotificationError("
                + "repeat interval error in scheduleLocalNotification! intervalMod:5)"), NativeInterface.takeCalls());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
