package com.bravoto.pentagamesnative.localNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Registers and cancels AlarmManager alarms that deliver NotificationData to
 * LocalNotificationsReceiver.
 */
class Scheduler
{
    static final String INTENT_EXTRA_BUNDLE_NAME = "com.bravoto.localnotifications.INTENT_EXTRA_BUNDLE_NAME";
    static final String INTENT_EXTRA_DATA_NAME = "com.bravoto.localnotifications.INTENT_EXTRA_DATA_NAME";

    /** Schedules the notification
     *
     * @param context Application Context
     * @param data Notification Data
     */
    static void setReminder(Context context, NotificationData data)
    {
        StoredData storedData = new StoredData(context);
        // Clears any alarm already set for this ID first, so scheduling the same ID again replaces
        // it.
        cancelReminder(context, storedData, data.getID(), false);
        // The receiver component has to be enabled for alarm and boot broadcasts to reach it.
        setDontKillAppFlag(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        Intent intent = new Intent(context, LocalNotificationsReceiver.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_EXTRA_DATA_NAME, data);
        intent.putExtra(INTENT_EXTRA_BUNDLE_NAME, bundle);

        // Request code is the notification ID, so each ID gets its own alarm; FLAG_UPDATE_CURRENT
        // puts the new data into the extras.
        PendingIntent sender = PendingIntent.getBroadcast(context, data.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (data.getRepeatAfterSec() == 0)
        {
            am.set(AlarmManager.RTC_WAKEUP, data.getFirstFireTimeMillis(), sender);
        }
        else
        {
            // The interval is in milliseconds: 3600 s becomes 3,600,000. Inexact repeating lets
            // the system shift firing times.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, data.getFirstFireTimeMillis(), data.getRepeatAfterSec() * 1000, sender);
        }
        // Data is stored only after the alarm is set, so an exception above leaves storage
        // unchanged.
        storedData.storeData(data);
    }

    /** Cancels the scheduled notification Reminder
     *
     * @param context Application Context
     * @param storedData Stored notifications data
     * @param id Notification ID
     * @param removeDataFromStorage Whether the ID has to be removed from storage
     */
    static void cancelReminder(Context context, StoredData storedData, int id, boolean removeDataFromStorage)
    {
        Intent intent = new Intent(context, LocalNotificationsReceiver.class);
        // Intent matching ignores extras, so this bare intent with the same request code finds the
        // alarm set in setReminder.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // Also cancels the PendingIntent itself; with FLAG_UPDATE_CURRENT one is created above
        // even when none existed.
        sender.cancel();
        if (removeDataFromStorage)
        {
            storedData.removeID(id);
        }
    }

    /** Sets the enabled state of the receiver component without killing the app.
     *  Input argument must be either COMPONENT_ENABLED_STATE_ENABLED or
     *  COMPONENT_ENABLED_STATE_DISABLED.
     *
     * @param context Application Context
     * @param flag COMPONENT_ENABLED_STATE_ENABLED or COMPONENT_ENABLED_STATE_DISABLED
     */
    private static void setDontKillAppFlag(Context context, int flag)
    {
        ComponentName receiver = new ComponentName(context, LocalNotificationsReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver, flag, PackageManager.DONT_KILL_APP);
    }
}
