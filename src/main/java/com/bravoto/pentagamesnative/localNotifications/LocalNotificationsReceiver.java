/*
 * Receives both the system boot broadcast and the alarm broadcasts that Scheduler.setReminder
 * arms, and turns each into a posted or re-armed notification. onReceive first rebuilds a
 * LocalNotificationsManager from the activity class name kept in StoredData, then calls
 * restoreNotificationsAfterReboot; only when that reports the intent was not a boot does it unpack
 * the NotificationData parcel from the alarm intent and post it through the manager. StoredData is
 * the shared state: the boot path reads every stored ID back into NotificationData, while the
 * manager and Scheduler write or prune those entries as notifications fire.
 */
package com.bravoto.pentagamesnative.localNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravoto.pentagamesnative.utils.Utils;

public class LocalNotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            StoredData storedData = new StoredData(context);
            String activityClassName = storedData.getActivityClassName();
            LocalNotificationsManager manager = null;
            try
            {
                // The class name was stored by an earlier constructor call; if it cannot be
                // loaded, manager stays null and missed one-shots wait for a later boot.
                manager = new LocalNotificationsManager(context, Class.forName(activityClassName));
            }
            catch (ClassNotFoundException exc)
            {
                Utils.logE("[LocalNotificationsReceiver.onReceive()] Error! Activity class has not been found=%s. Stacktrace is below...", activityClassName);
                exc.printStackTrace();
            }

            // A true result means the intent was a boot broadcast and has been fully handled, so
            // it must not also be read as an alarm payload.
            boolean notificationHasBeenRestored = restoreNotificationsAfterReboot(context, intent, manager);
            if (!notificationHasBeenRestored)
            {
                parseIntentNotificationAndPushIt(intent, manager);
            }
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsReceiver.onReceive()] JAVA Exception! msg=%s", exc.getMessage());
        }
    }

    /** Restores pending notifications after Device Boots.
     * Handles case when notification's First Fire Time (_scheduleTimeMillis + _delaySec * 1000)
     * has been passed already but not repeated yet
     *
     * @param context Context
     * @param intent Intent
     * @param manager LocalNotificationsManager object
     * @return true if notifications has been restored. false if device isn't booting
     */
    private boolean restoreNotificationsAfterReboot(Context context, Intent intent, LocalNotificationsManager manager)
    {
        try
        {
            // Alarm intents built by Scheduler name the receiver class but set no action, so
            // getAction() is null for them and this branch is taken only for boot completion.
            if (intent.getAction() != null && context != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
            {
                StoredData storedData = new StoredData(context);
                // Each stored ID is rebuilt field by field from storage, because AlarmManager
                // alarms, which carried the parcels, do not survive a reboot.
                int[] ids = storedData.getIDs();
                if (ids != null)
                {
                    for (int id : ids)
                    {
                        NotificationData data = new NotificationData(id,
                            storedData.getTitle(id),
                            storedData.getDescription(id),
                            storedData.getChannelID(id),
                            storedData.getDelaySec(id),
                            storedData.getRepeatAfterSec(id),
                            storedData.getScheduleTime(id),
                            storedData.getLargePicDrawableResName(id)
                        );
                        long currentMillis = System.currentTimeMillis();
                        boolean firstFireTimeHasBeenPassedButNotRepeated = data.getFirstFireTimeMillis() < currentMillis;
                        if (firstFireTimeHasBeenPassedButNotRepeated)
                        {
                            if (data.hasRepetition())
                            {
                                // For a repeating entry the schedule time is moved to an
                                // occurrence computed from the interval, and setReminder arms a
                                // fresh repeating alarm at that time plus the stored delay.
                                long closestTime = getClosestScheduleTime(data.getScheduleTimeMillis(), data.getRepeatAfterSec() * 1000, currentMillis);
                                data.setScheduleTimeMillis(closestTime);
                                Scheduler.setReminder(context, data);
                            }
                            else
                            {
                                // No repetition. This notification has to be pushed immediately.
                                // Without the activity class nothing can post it: it stays stored.
                                if (manager == null)
                                {
                                    continue;
                                }
                                if (data.hasLargePicture())
                                {
                                    // Delay and repeat are passed as 0 so the manager posts at
                                    // once and, seeing no repetition, drops the entry from
                                    // storage; the first fire time is passed as schedule time so
                                    // the shown timestamp is the missed time.
                                    manager.scheduleNotificationWithLargeImage(data.getID(), data.getTitle(), data.getDesc(), data.getChannelID(), 0, 0, data.getFirstFireTimeMillis(), data.getLargeIconDrawableResName());
                                }
                                else
                                {
                                    manager.scheduleSimpleNotification(data.getID(), data.getTitle(), data.getDesc(), data.getChannelID(), 0, 0, data.getFirstFireTimeMillis());
                                }
                            }
                        }
                        else
                        {
                            // Entries whose first fire time is still ahead are re-armed unchanged.
                            Scheduler.setReminder(context, data);
                        }
                    }
                }
                // Returns true for any boot broadcast, even when storage holds no IDs.
                return true;
            }
            return false;
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsReceiver.restoreNotificationsAfterReboot()] JAVA Exception! msg=%s", exc.getMessage());
            return false;
        }
    }

    /** Gets closest Schedule time based on pre-scheduled time, repeatAfter time and current time
     *
     * @param scheduleTimeMillis Time to be scheduled (pre-scheduled)
     * @param repeatAfterTimeMillis If scheduleTimeMillis time passed, then it repeats after interval in millis
     * @param currentTimeMillis Current time in millis
     * @return Closest schedule time
     */
    private long getClosestScheduleTime(long scheduleTimeMillis, long repeatAfterTimeMillis, long currentTimeMillis)
    {
        // Computed in double so the division keeps a fractional period count for ceil. Example:
        // schedule 1000, interval 600, current 2500 gives diff 1500, 1500/600 = 2.5, ceil 3,
        // result 1000 + 1800 - 600 = 2200, the last occurrence not after now. When diff is an
        // exact multiple, e.g. current 2200, ceil gives 2 and the result is 1600, one interval
        // earlier.
        double timeDiff = currentTimeMillis - scheduleTimeMillis;
        double repeatInterval = repeatAfterTimeMillis;
        double closestPeriodsCount = Math.ceil(timeDiff / repeatInterval);
        return (long)(scheduleTimeMillis + repeatInterval * closestPeriodsCount - repeatInterval);
    }

    private void parseIntentNotificationAndPushIt(Intent intent, LocalNotificationsManager manager)
    {
        NotificationData data = null;
        try
        {
            // The bundle and parcel keys match those Scheduler.setReminder writes; a missing
            // bundle throws here and lands in the catch, which logs and drops the intent.
            Bundle bundle = intent.getBundleExtra(Scheduler.INTENT_EXTRA_BUNDLE_NAME);
            data = bundle.getParcelable(Scheduler.INTENT_EXTRA_DATA_NAME);
            if (data == null)
            {
                Utils.logE("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt()] NotificationData is null. Notification canceled");
                return;
            }
        }
        catch (Exception exc)
        {
            // The logging is itself guarded so that nothing thrown while formatting the message
            // escapes the receiver.
            try
            {
                if (data != null)
                {
                    // Log data just for debug
                    Utils.logE("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt(Context, Intent)] Exception has been caught" +
                            " Notification canceled. Exception msg=%s. id=%s, title=%s, desc=%s, channelID=%s",
                            exc.getMessage(), data.getID(), data.getTitle(), data.getDesc(), data.getChannelID()
                    );
                }
                else
                {
                    Utils.logE("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt()] Exception has been caught Notification canceled. NotificationData is null");
                }
            }
            catch (Exception logExc)
            {
                Utils.logE("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt()] JAVA Exception! msg=%s", logExc.getMessage());
            }
            return;
        }
        try
        {
            if (data.hasLargePicture())
            {
                // Delay 0 makes the manager post immediately instead of arming another alarm;
                // repeatAfterSec is passed through so a repeating entry keeps its stored data
                // while a one-shot is removed. With zero delay the stored schedule time becomes
                // the notification's timestamp.
                manager.scheduleNotificationWithLargeImage(data.getID(), data.getTitle(), data.getDesc(), data.getChannelID(), 0, data.getRepeatAfterSec(), data.getScheduleTimeMillis(), data.getLargeIconDrawableResName());
            }
            else
            {
                manager.scheduleSimpleNotification(data.getID(), data.getTitle(), data.getDesc(), data.getChannelID(), 0, data.getRepeatAfterSec(), data.getScheduleTimeMillis());
            }
        }
        catch (Exception exc)
        {
            Utils.logE("[LocalNotificationsReceiver.parseIntentNotificationAndPushIt()] JAVA Exception! msg=%s", exc.getMessage());
        }
    }
}
