/*
 * Arms and cancels the alarms that wake LocalNotificationsReceiver, one per notification id.
 * setReminder first clears any alarm for the same id and packs the NotificationData into the
 * intent. It then arms a one-shot or inexact repeating wake-up at the first fire time. Last, it
 * stores the data so the boot path can rebuild it.
 */
package com.obtefen.localnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

class Scheduler {
    static final String INTENT_EXTRA_DATA_NAME = "com.bravoto.localnotifications.INTENT_EXTRA_DATA_NAME";
    static final String INTENT_EXTRA_BUNDLE_NAME = "com.bravoto.localnotifications.INTENT_EXTRA_BUNDLE_NAME";

    static void setReminder(Context context, NotificationData notificationData) {
        StoredData storedData = new StoredData(context);
        // removeIDFromStorage is false, so the id stays in storage while its old alarm is dropped.
        cancelReminder(context, storedData, notificationData.getID(), false);

        // Enables the receiver component, keeping the app process running while the state changes.
        setDontKillAppFlag(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        Intent alarmIntent = new Intent(context, LocalNotificationsReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Scheduler.INTENT_EXTRA_DATA_NAME, notificationData);
        alarmIntent.putExtra(INTENT_EXTRA_BUNDLE_NAME, bundle);
        
        // The id is the request code, so each id owns one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras with the new data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationData.getID(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (notificationData.getRepeatAfterSec() == 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationData.getFirstFireTimeMillis(), pendingIntent);
        } else {
            // The period is converted to milliseconds, e.g. 60 s becomes 60,000 ms.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notificationData.getFirstFireTimeMillis()
                    , notificationData.getRepeatAfterSec() * 1000, pendingIntent);
        }

        storedData.storeData(notificationData);//once notificationn is set we need to store it's data
    }

    static void cancelReminder(Context context, StoredData storedData, int id, boolean removeIDFromStorage){
        // PendingIntent matching ignores extras, so an intent with the same receiver and request
        // code finds the one setReminder made.
        PendingIntent firedNotification = PendingIntent.getBroadcast(context,id, new Intent(context, LocalNotificationsReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(firedNotification);
        firedNotification.cancel();

        if(removeIDFromStorage)
            storedData.removeID(id);//remove notification ID from the storage
    }

    private static void setDontKillAppFlag(Context context, int flag){
        ComponentName componentName = new ComponentName(context, LocalNotificationsReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, flag, PackageManager.DONT_KILL_APP);
    }

}
