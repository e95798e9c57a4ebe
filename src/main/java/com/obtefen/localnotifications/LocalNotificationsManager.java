package com.obtefen.localnotifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Schedules, posts and cancels local notifications. Every public method logs exceptions instead of
 * throwing them.
 */
public class LocalNotificationsManager {
    public final static String LOG_TAG = "EdkonNativePlugin";

    private final Context _context;
    private final NotificationManager _nManager;
    private final StoredData _storeData;
    private final Class<?> _activityClass;

    //region Public
    public LocalNotificationsManager(Context context, Class<?> activityClass) {
        _context = context;
        _storeData = new StoredData(_context);
        _activityClass = activityClass;
        _nManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The class name is stored so the receiver can rebuild this manager in a process where no
        // caller supplied the class.
        _storeData.storeActivityClassName(activityClass);
    }

    public void createChannel(String channelId, String name, String description) {
        try {
            if (_nManager == null)
                return;
            // Channels exist only on O and later. Below O this method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                // Re-creating an existing channel id only updates its name and description.
                // Importance, lights and vibration keep their first values.
                _nManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.createChannel] Exception! Message=%s", e.getMessage()));
        }
    }

    /**
     * @param id - must be positive
     * @param title - non null, non empty
     * @param desc - non null, non empty
     * @param channelID - must be proper channel id
     * @param delaySec - must be positive (zero does not count), 0 - notification will be immideately setted
     * @param repeatAfterSec - must be positive (zero does not count), 0 - notification will not repeat itself
     * @param scheduleTime - in millis. 0 - will be scheduled with current device time, otherwise - will be scheduled for target time
     */
    public void scheduleSimpleNotification(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTime) {
        try {
            NotificationData notificationData = prepareNotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTime, "");
            if (notificationData == null) {
                Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleSimpleNotification] NotificationData is null! id=%s", id));
                return;
            }
            // The builder's "when" is the first fire time, not the moment it is built.
            Notification.Builder notif = buildNotification(title, desc, channelID, notificationData.getFirstFireTimeMillis());

            scheduleNotification(notificationData, notif);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleSimpleNotification] Exception! Message=%s", e.getMessage()));
        }
    }

    /**
     * @param id - must be positive
     * @param title - non null, non empty
     * @param desc - non null, non empty
     * @param channelID - must be proper channel id
     * @param delaySec - must be positive (zero does not count), 0 - notification will be immideately setted
     * @param repeatAfterSec - must be positive (zero does not count), 0 - notification will not repeat itself
     * @param scheduleTime - in millis. 0 - will be scheduled with current device time, otherwise - will be scheduled for target time
     * @param largeIconDrawableResName - must be file in Resources/Drawable res folder
     */
    public void scheduleNotificationWithLargeImage(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTime, String largeIconDrawableResName) {
        // Same flow as scheduleSimpleNotification, plus a big-picture style taken from a drawable
        // resource name.
        try {
            NotificationData notificationData = prepareNotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTime, largeIconDrawableResName);
            if (notificationData == null) {
                Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleNotificationWithLargeImage] NotificationData is null! id=%s", id));
                return;
            }

            Notification.Builder notif = buildNotification(title, desc, channelID, notificationData.getFirstFireTimeMillis());

            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            Resources res = _context.getResources();
            // getIdentifier returns 0 when no drawable has that name.
            style.bigPicture(BitmapFactory.decodeResource(res, res.getIdentifier(largeIconDrawableResName, "drawable", _context.getPackageName())));
            // Clears the large icon in the expanded view so only the big picture shows. The cast
            // selects the Bitmap overload.
            style.bigLargeIcon((Bitmap) null);
            notif.setStyle(style);

            scheduleNotification(notificationData, notif);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleNotificationWithLargeImage] Exception! Message=%s", e.getMessage()));
        }
    }

    public void cancelNotification(int id) {
        try {
            // Removes a shown notification as well as a pending alarm, and drops the id from
            // storage.
            _nManager.cancel(id);
            Scheduler.cancelReminder(_context, _storeData, id, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.cancelNotification] Exception! Message=%s", e.getMessage()));
        }
    }

    /**
     * @return - returns the number of canceled notifications
     */
    public int cancelAll() {
        // If an exception interrupts the loop, the count reached so far is returned.
        int count = 0;
        try {
            _nManager.cancelAll();

            int[] ids = _storeData.getIDs();
            if (ids != null) {
                for (int id : ids) {
                    if (id != -1) {//-1: is "no id" constant
                        Scheduler.cancelReminder(_context, _storeData, id, false);
                        count++;
                    }
                }
            }
            // The loop above cancels alarms without touching storage because the whole id list is
            // replaced here in one write.
            _storeData.storeIDs(new int[0]);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.cancelAll] Exception! Message=%s", e.getMessage()));
        }
        return count;
    }
    //endregion

    //region Private
    /**
     * @param id                       - must be positive
     * @param title                    - non null, non empty
     * @param desc                     - non null, non empty
     * @param channelID                - must be proper channel id
     * @param delaySec                 - must be positive (zero does not count)
     * @param repeatAfterSec           - must be positive (zero does not count)
     * @param scheduleTime             - in millis. 0 - will be scheduled with current device time, otherwise - will be scheduled for target time
     * @param largeIconDrawableResName - can be null or empty string if there are no large pic. otherwise - must be file in Resources/Drawable res folder
     */
    @Nullable
    private NotificationData prepareNotificationData(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTime, String largeIconDrawableResName) {
        // Returns null when title or desc is null or construction throws. Callers then log and
        // drop the request.
        try {
            // Only null is rejected here. An empty title, empty desc or any channelID passes.
            if (title == null) {
                Log.e(LOG_TAG, "[LocalNotificationsManager.prepareNotificationData] Error! title is null!");
                return null;
            }

            if (desc == null) {
                Log.e(LOG_TAG, "[LocalNotificationsManager.prepareNotificationData] Error! desc is null!");
                return null;
            }

            // Zero or negative means "now". The delay is added later, e.g. now=1,000,000 ms and
            // delaySec=30 fire at 1,030,000 ms.
            if (scheduleTime <= 0)
                scheduleTime = System.currentTimeMillis();

            return new NotificationData(id, title, desc
                    , channelID, delaySec, repeatAfterSec, scheduleTime, largeIconDrawableResName);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.prepareNotificationData] Exception! Message=%s", e.getMessage()));
        }
        return null;
    }

    private void scheduleNotification(NotificationData notificationData, Notification.Builder notif) {
        try {
            // Any non-zero delay, negative included, goes through an alarm. The receiver later
            // calls back with delay 0, so the content intent below is attached only on this
            // immediate path.
            if (notificationData.getDelaySec() != 0) {
                Scheduler.setReminder(_context, notificationData);
            } else {
                Intent intent = new Intent(_context, _activityClass);
                // The request code is the notification id, so each id gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT replaces an earlier one's extras for the same id.
                notif.setContentIntent(PendingIntent.getActivity(_context, notificationData.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

                _nManager.notify(notificationData.getID(), notif.build());
                // Repeating entries stay stored so a boot restore can re-arm them. A posted
                // one-shot has nothing left to restore.
                if (!notificationData.hasRepetition())
                    _storeData.removeData(notificationData.getID());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.scheduleNotification] Exception! Message=%s", e.getMessage()));
        }
    }

    private void setNotificationsIcons(Notification.Builder notif) {
        try {
            Resources res = _context.getResources();
            // Drawables are looked up by fixed names in the app package. If anything throws here,
            // it is logged and the builder keeps whatever was set before the failure.
            notif.setSmallIcon(res.getIdentifier("l_notif_small_icon", "drawable", _context.getPackageName()));
            // The accent color and large icon are set only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notif.setColor(Color.GRAY);
                notif.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("large_notification_icon", "drawable", _context.getPackageName())));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LocalNotificationsManager.setNotificationsIcons] Exception! Message=%s", e.getMessage()));
        }
    }

    private Notification.Builder buildNotification(String title, String desc, String channelID, long firstFireTimeMillis) {
        Notification.Builder notif;

        // On O and later the builder needs a channel id. Older builders take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notif = createNotificationBuilderForNewApiLevel(channelID);
        } else {
            notif = createNotificationBuilderForOldAPILevel();
        }

        setNotificationsIcons(notif);
        notif.setAutoCancel(true);
        notif.setContentTitle(title);
        notif.setContentText(desc);
        notif.setWhen(firstFireTimeMillis);

        return notif;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification.Builder createNotificationBuilderForNewApiLevel(String channelID) {
        return new Notification.Builder(_context, channelID);
    }

    private Notification.Builder createNotificationBuilderForOldAPILevel() {
        Notification.Builder notif = new Notification.Builder(_context);
        // Without channels before O, sound, vibration and lights come from these defaults.
        notif.setDefaults(Notification.DEFAULT_ALL);
        return notif;
    }
    //endregion
}
