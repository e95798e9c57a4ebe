package com.bravoto.pentagamesnative.localNotifications;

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

import androidx.annotation.Nullable;

import com.bravoto.pentagamesnative.utils.Utils;

/**
 * Posts notifications immediately or hands them to Scheduler for later delivery; pending
 * notifications are tracked by ID in StoredData.
 */
public class LocalNotificationsManager {
    private final NotificationManager _nManager;
    private final Context _context;
    private final Class<?> _activityClass;
    private final StoredData _storeData;

    /** Creates Helper Object, for manipulate with local notifications system.
     * Has to be called once at application startup
     *
     * @param context Application Context
     * @param activityClass Activity Class to be called after notification clicked
     */
    public LocalNotificationsManager(Context context, Class<?> activityClass)
    {
        _context = context;
        _storeData = new StoredData(_context);

        _activityClass = activityClass;
        _nManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity class name is persisted so LocalNotificationsReceiver can rebuild this
        // manager by reflection when the app process was not running.
        _storeData.storeActivityClassName(activityClass);
    }

    /** Schedules new Simple Notification, with black and white small icon and colored large icon
     *
     * @param id Notification ID. It also corresponds to Android internal notification ID
     * @param title Notification Title
     * @param desc Notification Description
     * @param channelID Notification Channel ID
     * @param delaySec Delay in seconds
     * @param repeatAfterSec Repeat after seconds
     * @param scheduleTimeMillis Schedule Time in Milliseconds
     */
    public void scheduleSimpleNotification(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTimeMillis)
    {
        try
        {
            // An empty resource name marks the simple variant; hasLargePicture() treats it as no
            // picture, so the receiver rebuilds it with scheduleSimpleNotification.
            NotificationData data = prepareNotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTimeMillis, "");
            if (data == null)
            {
                Utils.logE("[LocalNotificationsManager.scheduleSimpleNotification(...)] JAVA NotificationData is null! id=%s", id);
                return;
            }
            // The first fire time, not the current time, becomes the shown timestamp.
            scheduleNotification(data, buildNotification(title, desc, channelID, data.getFirstFireTimeMillis()));
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.scheduleSimpleNotification(...)] JAVA Exception! Message=%s", exc.getMessage());
        }
    }

    /** Schedules Notification with black and white small icon,
     * large icon and large picture instead of large icon
     *
     * @param id Notification ID. It also corresponds to Android internal notification ID
     * @param title Notification Title
     * @param desc Notification Description
     * @param channelID Notification Channel ID
     * @param delaySec Delay in seconds
     * @param repeatAfterSec Repeat after seconds
     * @param scheduleTimeMillis Schedule Time in Milliseconds
     * @param largeIconDrawableResName Name of the drawable resource of the Large Icon (without drawable folder specification)
     */
    public void scheduleNotificationWithLargeImage(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTimeMillis, String largeIconDrawableResName)
    {
        try
        {
            NotificationData data = prepareNotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTimeMillis, largeIconDrawableResName);
            if (data == null)
            {
                Utils.logE("[LocalNotificationsManager.scheduleNotificationWithLargeImage(...)] JAVA NotificationData is null! id=%s", id);
                return;
            }
            Notification.Builder builder = buildNotification(title, desc, channelID, data.getFirstFireTimeMillis());
            // Big Picture Style
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
            Resources res = _context.getResources();
            // getIdentifier returns 0 when no drawable with that name exists in this package.
            int largePicResID = res.getIdentifier(largeIconDrawableResName, "drawable", _context.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(res, largePicResID);
            bigPictureStyle.bigPicture(bitmap);
            // A null big large icon hides the large icon while the notification is expanded, so
            // only the big picture is shown.
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            builder.setStyle(bigPictureStyle);
            scheduleNotification(data, builder);
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.scheduleNotificationWithLargeImage(...)] JAVA Exception! Message=%s", exc.getMessage());
        }
    }

    /**
     *
     * @param data NotificationData
     * @param builder Notification.Builder
     */
    private void scheduleNotification(NotificationData data, Notification.Builder builder)
    {
        try
        {
            // Any nonzero delay, negative included, goes through the alarm; the builder is not
            // used on that path, and the receiver builds the notification again with delay 0 when
            // the alarm fires.
            if (data.getDelaySec() != 0)
            {
                Scheduler.setReminder(_context, data);
            }
            else
            {
                // Launch notification immediately
                Intent notifyIntent = new Intent(_context, _activityClass);
                // Using the notification ID as request code keeps a separate PendingIntent per
                // notification.
                PendingIntent pIntent = PendingIntent.getActivity(_context, data.getID(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
                // Posting with an ID that is already shown replaces that notification.
                _nManager.notify(data.getID(), builder.build());
                // Repeating notifications keep their stored data so they can be restored after a
                // reboot.
                if (!data.hasRepetition())
                {
                    // If there is no repetition, this notification has to be removed from _storeData
                    _storeData.removeData(data.getID());
                }
            }
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.scheduleNotification(...)] JAVA Exception! Message=%s", exc.getMessage());
        }
    }

    /** This method does the validation and prepares NotificationData
     *
     * @param id Notification ID. It also corresponds to Android internal notification ID
     * @param title Notification Title
     * @param desc Notification Description
     * @param channelID Channel ID
     * @param delaySec Delay in seconds
     * @param repeatAfterSec Repeat after seconds
     * @param scheduleTimeMillis Schedule Time in Milliseconds
     * @param largeIconDrawableResName Name of the resource of drawable
     * @return NotificationData object or null if any error occurred
     */
    @Nullable
    private NotificationData prepareNotificationData(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTimeMillis, String largeIconDrawableResName)
    {
        try
        {
            // Only title and desc are required; channelID and the resource name are not checked
            // here.
            if (title == null)
            {
                Utils.logE("[LocalNotificationsManager.prepareNotificationData(...)] Error! title is null!");
                return null;
            }
            if (desc == null)
            {
                Utils.logE("[LocalNotificationsManager.prepareNotificationData(...)] Error! desc is null!");
                return null;
            }
            // A zero or negative schedule time means "from now": with delay 60 the first fire time
            // becomes now + 60,000 ms.
            if (scheduleTimeMillis <= 0)
            {
                scheduleTimeMillis = System.currentTimeMillis();
            }
            return new NotificationData(id, title, desc, channelID, delaySec, repeatAfterSec, scheduleTimeMillis, largeIconDrawableResName);
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.prepareNotificationData(...)] JAVA Exception! Message=%s", exc.getMessage());
        }
        return null;
    }

    /** Creates channel for Android API >= 26
     *
     * @param channelID Channel ID. For example, use context.getString(R.string.channel_id)
     * @param name Channel Name. For example, use context.getString(R.string.channel_name)
     * @param description Channel Description. For example, use context.getString(R.string.channel_description)
     */
    public void createChannel(String channelID, String name, String description)
    {
        try
        {
            // Without a NotificationManager no channel can be registered; returns silently.
            if (_nManager == null)
            {
                return;
            }
            // Channels exist only from API 26; below that this method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Once a channel exists, calling again with the same ID changes only its name and
                // description; importance, lights and vibration keep their first values.
                NotificationChannel channel = new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                _nManager.createNotificationChannel(channel);
            }
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.createChannel(...)] JAVA Exception! Message=%s", exc.getMessage());
        }
    }

    /**
     * Icons come from fixed drawable names that must exist in the app package; a failure is logged
     * and leaves the builder without icons.
     */
    private void setNotificationsIcons(Notification.Builder builder)
    {
        try
        {
            Resources res = _context.getResources();
            // getIdentifier returns 0 when the drawable is missing; a notification without a valid
            // small icon cannot be posted.
            final int iconSmall = res.getIdentifier("l_notif_small_icon", "drawable", _context.getPackageName());
            Utils.logE("iconSmall=%s", iconSmall);
            builder.setSmallIcon(iconSmall); // required

            // setColor exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                builder.setColor(Color.GRAY);

                // Icon large
                final int iconLarge = res.getIdentifier("large_notification_icon", "drawable", _context.getPackageName());
                Utils.logE("iconLarge=%s", iconLarge);
                builder.setLargeIcon(BitmapFactory.decodeResource(res, iconLarge));
            }
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.setNotificationsIcons(...)] JAVA Exception! Message=%s", exc.getMessage());
        }
    }

    /** Creates Builder for Notification Building
     *
     * @param title Notification Title
     * @param desc Notification Description
     * @param channelID Channel ID
     * @param firstFireTimeMillis Time shown as the notification timestamp
     * @return Initialized Notification.Builder
     */
    private Notification.Builder buildNotification(String title, String desc, String channelID, long firstFireTimeMillis)
    {
        Notification.Builder builder;
        // The constructor taking a channel ID exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = createNotificationBuilderForNewApiLevel(channelID);
        }
        else
        {
            builder = createNotificationBuilderForOldAPILevel();
        }
        setNotificationsIcons(builder);
        builder.setAutoCancel(true);          // clear notification after click
        builder.setContentTitle(title);
        builder.setContentText(desc);
        // For immediate posts made by the receiver this is the stored schedule time.
        builder.setWhen(firstFireTimeMillis);
        return builder;
    }

    /** Creates the Notification.Builder for API level >= Build.VERSION_CODES.O
     *
     * @param channelID Channel ID
     * @return Initialized Notification.Builder
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Notification.Builder createNotificationBuilderForNewApiLevel(String channelID)
    {
        return new Notification.Builder(_context, channelID);
    }

    /** Creates the Notification.Builder for API level < Build.VERSION_CODES.O
     *
     * @return Initialized Notification.Builder
     */
    private Notification.Builder createNotificationBuilderForOldAPILevel()
    {
        Notification.Builder builder = new Notification.Builder(_context);
        // Before channels, sound, vibration and lights were chosen per notification; DEFAULT_ALL
        // takes the system defaults for all three.
        builder.setDefaults(Notification.DEFAULT_ALL);
        return builder;
    }

    /** Cancels the notification
     *
     * @param id notification ID
     */
    public void cancelNotification(int id)
    {
        try
        {
            // Dismisses a shown notification, then cancels its alarm and removes the ID from
            // storage, so it is not restored after a reboot.
            _nManager.cancel(id);
            Scheduler.cancelReminder(_context, _storeData, id, true);
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.cancelNotification(..)] JAVA Exception! Message=%s", exc.getMessage());
        }
    }

    /** Cancels all pending and active notifications
     *
     * @return Number of canceled notifications
     */
    public int cancelAll()
    {
        int canceledNotificationsCount = 0;
        try
        {
            // Removes everything already shown; pending alarms are cancelled below from the stored
            // ID list.
            _nManager.cancelAll();
            int[] ids = _storeData.getIDs();
            if (ids != null)
            {
                for (int id : ids)
                {
                    // -1 marks an empty ID slot
                    if (id != -1)
                    {
                        // Passes false because the whole ID list is overwritten afterwards.
                        Scheduler.cancelReminder(_context, _storeData, id, false);
                        ++canceledNotificationsCount;
                    }
                }
            }
            // Clears the list even when it was null or held only -1 slots.
            _storeData.storeIDs(new int[0]);
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsManager.cancelAll()] Exception! Message=%s", exc.getMessage());
        }
        // Counts stored IDs, not shown notifications; stays 0 if an exception occurs before the
        // loop.
        return canceledNotificationsCount;
    }
}
