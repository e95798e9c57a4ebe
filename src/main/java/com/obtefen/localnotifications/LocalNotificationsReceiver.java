/*
 * Receives both the device boot broadcast and the alarms armed by Scheduler. On boot it rebuilds
 * each stored notification from StoredData. A notification whose first fire is still ahead is
 * re-armed as is. A repeating one that was missed is shifted onto its period grid, and a missed
 * one-shot is posted at once through LocalNotificationsManager. On an alarm it reads the
 * NotificationData parcel from the intent and posts it straight away through a manager built from
 * the stored activity class name.
 */
package com.obtefen.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            StoredData storedData = new StoredData(context);
            String activityClassName = storedData.getActivityClassName();
            // manager stays null when the stored class name cannot be resolved. Repeating and
            // not-yet-due entries are still re-armed through Scheduler directly; missed one-shots wait.
            LocalNotificationsManager manager = null;
            try {
                // Class.forName resolves the name saved by an earlier LocalNotificationsManager
                // constructor; building the manager here stores that name again.
                manager = new LocalNotificationsManager(context, Class.forName(activityClassName));
            } catch (ClassNotFoundException e) {
                Log.e(LocalNotificationsManager.LOG_TAG, String.format("[LocalNotificationsReceiver.onReceive] Error! Activity class has not been found" +
                        "=%s. Stacktrace is below...", activityClassName));
                e.printStackTrace();
            }

            // Only the boot action makes this return true, so an alarm broadcast falls through to
            // the parcel path below.
            if (restoreNotificationsAfterReboot(context, intent, manager))
                return;

            parseIntentNotificationAndPushIt(intent, manager);
        } catch (Exception e) {
            Log.e(LocalNotificationsManager.LOG_TAG, String.format("[LocalNotificationsReceiver.onReceive] Exception! msg=%s", e.getMessage()));
        }
    }

    private boolean restoreNotificationsAfterReboot(Context context, Intent intent, LocalNotificationsManager manager) {
        try{
            // Alarm intents built by Scheduler carry no action, so a null action marks the
            // broadcast as not a boot.
            if (intent.getAction() == null || context == null)
                return false;
            else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                StoredData storedData = new StoredData(context);
                int[] ids = storedData.getIDs();
                if (ids != null) {
                    for (int id : ids) {
                        // Every field is read back from StoredData by id; the stored schedule time
                        // and delay together give the first fire time.
                        NotificationData notificationData = new NotificationData(id, storedData.getTitle(id)
                                , storedData.getDescription(id), storedData.getChannelID(id), storedData.getDelaySec(id)
                                , storedData.getRepeatAfterSec(id), storedData.getScheduleTime(id), storedData.getLargePicDrawableResName(id));
                        long currentSystemTimeInMs = System.currentTimeMillis();
                        boolean isFirstFireMissed = notificationData.getFirstFireTimeMillis() < currentSystemTimeInMs;
                        if (isFirstFireMissed) {
                            if (notificationData.hasRepetition()) {
                                // The period is turned from seconds into milliseconds for the
                                // shift. The delay is kept, so the next fire is the new schedule
                                // time plus the delay.
                                notificationData.setScheduleTimeMillis(getClosestScheduleTime(notificationData.getScheduleTimeMillis()
                                        , notificationData.getRepeatAfterSec() * 1000, currentSystemTimeInMs));
                                Scheduler.setReminder(context, notificationData);
                            } else if (manager == null) {
                                // Nothing can post it without the activity class. It stays stored
                                // and the loop goes on with the next one.
                                continue;
                            } else if (notificationData.hasLargePicture()) {
                                // Passing delay 0 and repeat 0 makes the manager post at once and
                                // drop the stored entry; the old first fire time becomes the shown
                                // time.
                                manager.scheduleNotificationWithLargeImage(notificationData.getID(), notificationData.getTitle()
                                        , notificationData.getDesc(), notificationData.getChannelID(), 0
                                        , 0, notificationData.getFirstFireTimeMillis(), notificationData.getLargeIconDrawableResName());
                            } else {
                                manager.scheduleSimpleNotification(notificationData.getID(), notificationData.getTitle()
                                        , notificationData.getDesc(), notificationData.getChannelID()
                                        , 0, 0, notificationData.getFirstFireTimeMillis());
                            }
                        } else {
                            // Not yet due: re-armed unchanged, since alarms do not survive a
                            // reboot.
                            Scheduler.setReminder(context, notificationData);
                        }
                    }
                }
                // Returns true even when nothing is stored, so a boot broadcast never reaches the
                // parcel path.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(LocalNotificationsManager.LOG_TAG, String.format("[LocalNotificationsReceiver.restoreNotificationsAfterReboot] Exception! msg=%s", e.getMessage()));
            return false;
        }
    }

    /**
     * Counts the whole periods from scheduleTime up to now, rounded up, then steps one period
     * back. Trace: (2,200 − 1,000) / 500 = 2.4, ceil gives 3, and 1,000 + 3·500 − 500 = 2,000.
     */
    private long getClosestScheduleTime(long scheduleTime, long repeatAfterMillis, long systemTimeMillis) {
        return (long)(scheduleTime + Math.ceil((double)(systemTimeMillis - scheduleTime) / repeatAfterMillis) * repeatAfterMillis - repeatAfterMillis);
    }

    private void parseIntentNotificationAndPushIt(Intent intent, LocalNotificationsManager manager) {
        NotificationData notificationData = null;
        try {
            // A missing bundle makes getBundleExtra return null, so the chained call throws and
            // lands in the catch with notificationData still null.
            notificationData = intent.getBundleExtra(Scheduler.INTENT_EXTRA_BUNDLE_NAME)
                    .getParcelable(Scheduler.INTENT_EXTRA_DATA_NAME);

            if (notificationData == null) {
                Log.e(LocalNotificationsManager.LOG_TAG, "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] NotificationData is null");
                return;
            }
        } catch (Exception e) {
            // The logging is guarded on its own, so a failure while reading the fields is still
            // logged before returning.
            try {
                if (notificationData != null) {
                    Log.e(LocalNotificationsManager.LOG_TAG, String.format("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception. Exception msg=%s. id=%s, title=%s, desc=%s, channelID=%s"
                            , e.getMessage(), notificationData.getID(), notificationData.getTitle()
                            , notificationData.getDesc(), notificationData.getChannelID()));
                } else {
                    Log.e(LocalNotificationsManager.LOG_TAG, "[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception. NotificationData is null");
                }
            } catch (Exception logException) {
                Log.e(LocalNotificationsManager.LOG_TAG, String.format("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception! msg=%s", logException.getMessage()));
            }
            return;
        }

        try {
            // Delay is forced to 0 so the manager posts now instead of arming another alarm. The
            // repeat period is passed on, so a repeating entry stays in storage while a one-shot
            // is removed.
            if (notificationData.hasLargePicture()) {
                manager.scheduleNotificationWithLargeImage(notificationData.getID(), notificationData.getTitle()
                        , notificationData.getDesc(), notificationData.getChannelID(), 0
                        , notificationData.getRepeatAfterSec(), notificationData.getScheduleTimeMillis(), notificationData.getLargeIconDrawableResName());
            } else {
                manager.scheduleSimpleNotification(notificationData.getID(), notificationData.getTitle()
                        , notificationData.getDesc(), notificationData.getChannelID(), 0
                        , notificationData.getRepeatAfterSec(), notificationData.getScheduleTimeMillis());
            }
        } catch (Exception e) {
            Log.e(LocalNotificationsManager.LOG_TAG, String.format("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt] Exception! msg=%s", e.getMessage()));
        }
    }
}
