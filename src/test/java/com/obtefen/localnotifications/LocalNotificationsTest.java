/*
 * Builds CustomMainUnityActivity for its LocalNotificationsManager and a news channel, then checks
 * what the manager posts, arms in AlarmManager and keeps in the LNotificationsStoredData
 * preferences. The helpers find a posted notification by ID, an alarm by its PendingIntent request
 * code (the notification ID) and a stored entry by its title key. Each helper gives null or false
 * when nothing matches. The boot tests cancel every alarm and call LocalNotificationsReceiver
 * directly, to check what it restores from storage alone.
 */
package com.obtefen.localnotifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.FirstActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static com.obtefen.testsupport.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications as the game uses them, and their receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private static final long MINUTE = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private LocalNotificationsManager manager;

    @Before
    public void start() {
        resetStatics();
        manager = (LocalNotificationsManager) build(CustomMainUnityActivity.class).setup().get().getLocalNotificationsManager();
        manager.createChannel("news", "News", "Game news");
    }

    private Notification posted(int id) {
        for (android.service.notification.StatusBarNotification n : shadowOf(notifications).getActiveNotifications())
            if (n.getId() == id)
                return n.getNotification();
        return null;
    }

    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == id)
                return alarm;
        return null;
    }

    private boolean stored(int id) {
        return app.getSharedPreferences("LNotificationsStoredData", Context.MODE_PRIVATE).contains("n_title_" + id);
    }

    @Test
    public void channelAndNotificationsNowLaterAndRepeating() {
        NotificationChannel channel = notifications.getNotificationChannel("news");
        assertEquals("News", channel.getName().toString());
        assertEquals("Game news", channel.getDescription());

        // The arguments after the channel are delay and repeat in seconds and the schedule time in
        // milliseconds; delay 0 posts at once, stores nothing, and its tap opens FirstActivity.
        manager.scheduleSimpleNotification(1, "Now", "Come back", "news", 0, 0, 0);
        Notification now = posted(1);
        assertEquals("Now", now.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("news", now.getChannelId());
        assertEquals(FirstActivity.class.getName(), shadowOf(now.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(stored(1));

        long start = System.currentTimeMillis();
        manager.scheduleSimpleNotification(2, "Later", "Your reward", "news", 600, 0, start);
        assertNull(posted(2));
        // 600 s after start is start + 600000 ms, which is 10 * MINUTE.
        assertEquals(start + 10 * MINUTE, alarm(2).triggerAtTime);
        assertTrue(stored(2));

        // Delay 60 s fires at start + MINUTE; repeat 86400 s becomes an interval of 86400000 ms,
        // one day.
        manager.scheduleSimpleNotification(3, "Daily", "Spin", "news", 60, 86400, start);
        assertEquals(start + MINUTE, alarm(3).triggerAtTime);
        assertEquals(86400_000, alarm(3).interval);

        // The last argument names a drawable, which ends up as the big picture extra.
        manager.scheduleNotificationWithLargeImage(4, "Big", "Look", "news", 0, 0, 0, "large_notification_icon");
        assertNotNull(posted(4).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void cancelOneAndAll() {
        manager.scheduleSimpleNotification(1, "Now", "Come back", "news", 0, 0, 0);
        manager.scheduleSimpleNotification(2, "Later", "Your reward", "news", 600, 0, 0);
        manager.scheduleSimpleNotification(3, "Daily", "Spin", "news", 60, 86400, 0);

        manager.cancelNotification(1);
        manager.cancelNotification(2);
        assertNull(posted(1));
        assertNull(alarm(2));
        // cancelAll returns how many scheduled ones it removed: 1 and 2 are gone already, so only
        // 3 counts, and a second call finds none.
        assertEquals(1, manager.cancelAll());
        assertNull(alarm(3));
        assertEquals(0, manager.cancelAll());
    }

    @Test
    public void alarmPostsItsNotification() {
        manager.scheduleSimpleNotification(2, "Later", "Your reward", "news", 600, 0, 0);
        manager.scheduleSimpleNotification(3, "Daily", "Spin", "news", 60, 86400, 0);

        // Firing only queues the broadcasts; idle runs the receiver on the main looper before the
        // checks.
        shadowOf(alarms).fireAlarm(alarm(2));
        shadowOf(alarms).fireAlarm(alarm(3));
        idle();
        assertEquals("Later", posted(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Daily", posted(3).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(stored(2)); // a one-shot is done
        assertTrue(stored(3)); // a repeating one stays for the next boot
    }

    private void reboot() {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(alarm.operation); // a reboot drops every alarm
        // The receiver is called directly with the boot action, so it sees only what storage
        // holds.
        new LocalNotificationsReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootRearmsStoredNotificationsAndPostsMissedOnes() {
        long now = System.currentTimeMillis();
        // Due at now - 60 + 10 = now - 50 minutes, already past at boot, so it is posted then and
        // dropped.
        manager.scheduleSimpleNotification(1, "Missed", "Come back", "news", 600, 0, now - 60 * MINUTE);
        // First due at now - 150 + 10 = now - 140 minutes; adding whole hours gives now - 80, then
        // now - 20, the last time not after now.
        manager.scheduleSimpleNotification(2, "Hourly", "Spin", "news", 600, 3600, now - 150 * MINUTE);
        // 1800 s from now is still ahead, so it is re-armed at now + 30 minutes unchanged.
        manager.scheduleSimpleNotification(3, "Later", "Your reward", "news", 1800, 0, now);

        reboot();

        assertEquals("Missed", posted(1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(alarm(1));
        assertFalse(stored(1));
        // fires at schedule + delay + n hours: the one due 20 minutes ago, then hourly
        assertEquals(now - 20 * MINUTE, alarm(2).triggerAtTime);
        assertEquals(3600_000, alarm(2).interval);
        assertEquals(now + 30 * MINUTE, alarm(3).triggerAtTime);
    }

    @Test
    public void bootWithTheActivityClassGoneStillRearmsTheOthers() {
        long now = System.currentTimeMillis();
        manager.scheduleSimpleNotification(1, "Missed", "Come back", "news", 600, 0, now - 60 * MINUTE);
        manager.scheduleSimpleNotification(2, "Later", "Your reward", "news", 1800, 0, now);
        // The stored class name is replaced with one that does not exist, so the boot cannot build
        // an opening intent for the missed notification.
        app.getSharedPreferences("LNotificationsStoredData", Context.MODE_PRIVATE).edit()
                .putString("StoredData_ACTIVITY_CLASS_NAME", "com.obtefen.main.Renamed").commit();

        reboot();

        assertNull(posted(1)); // nothing can open it, so it waits in storage
        assertTrue(stored(1));
        assertEquals(now + 30 * MINUTE, alarm(2).triggerAtTime);
    }
}
