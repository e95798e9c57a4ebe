/*
 * Persists each scheduled notification's fields in a private SharedPreferences file, keying every
 * field by a prefix plus the notification ID, and keeps the set of known IDs under its own key so
 * stored entries can be listed. storeData registers the ID and then writes all fields, removeData
 * drops the ID and every field for it, and the getters read one field back with a fallback when it
 * is absent. All writes go through one editor made in the constructor, so each writing method
 * flushes its own queued changes with commit or apply before returning.
 */
package com.obtefen.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obtefen.main.CustomMainUnityActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class StoredData
{
    private final SharedPreferences _appSharedPrefs;
    /**
     * Shared by every writer; changes put on it stay pending until the next commit or apply, which
     * is why each writing method ends with one.
     */
    private final SharedPreferences.Editor _prefsEditor;
    private static final String APP_SHARED_PREFS = "LNotificationsStoredData";
    private static final String ACTIVITY_CLASS_NAME = "StoredData_ACTIVITY_CLASS_NAME";

    /**
     * IDs are kept as a string set because SharedPreferences has no int array type.
     */
    private static final String IDS = "n_IDS";
    /**
     * Per-field prefixes: the stored key is prefix plus ID, so TITLE for ID 7 becomes "n_title_7".
     */
    private static final String TITLE = "n_title_";
    private static final String DESC = "n_desc_";
    private static final String CHANNEL_ID = "n_channel_ID_";
    private static final String DELAY_SEC = "n_delaySec_";
    private static final String REPEAT_AFTER_SEC = "n_repeatAfterSec_";
    private static final String SCHEDULE_TIME_MILLIS = "n_scheduleTimeMillis_";
    private static final String LARGE_PIC_DRAWABLE_RES_NAME = "n_largePicDrawableResName_";

    StoredData(final @NonNull Context context)
    {
        _appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        _prefsEditor = _appSharedPrefs.edit();
        _prefsEditor.apply();
    }

    void storeActivityClassName(@NonNull Class<?> activityClass)
    {
        _prefsEditor.putString(ACTIVITY_CLASS_NAME, activityClass.getName());
        _prefsEditor.apply();
    }

    /**
     * Returns a placeholder message rather than null when storeActivityClassName was never called,
     * so a null check will not detect the missing value.
     */
    String getActivityClassName()
    {
        return _appSharedPrefs.getString(ACTIVITY_CLASS_NAME, "[StoredData] cant find class name in prefs");
    }

    /**
     * Like the other getters, falls back to a fixed marker string (or 0 for the long fields) when
     * nothing was stored for this ID.
     */
    String getTitle(final int notificationID)
    {
        return _appSharedPrefs.getString(TITLE + notificationID, "Error_n_title!");
    }

    String getDescription(final int notificationID)
    {
        return _appSharedPrefs.getString(DESC + notificationID, "Error_n_desc!");
    }

    String getChannelID(final int notificationID)
    {
        return _appSharedPrefs.getString(CHANNEL_ID + notificationID, "Error_n_channel_id!");
    }

    long getDelaySec(final int notificationID)
    {
        return _appSharedPrefs.getLong(DELAY_SEC + notificationID, 0);
    }

    long getRepeatAfterSec(final int notificationID)
    {
        return _appSharedPrefs.getLong(REPEAT_AFTER_SEC + notificationID, 0);
    }

    long getScheduleTime(final int notificationID)
    {
        return _appSharedPrefs.getLong(SCHEDULE_TIME_MILLIS + notificationID, 0);
    }

    String getLargePicDrawableResName(final int notificationID)
    {
        return _appSharedPrefs.getString(LARGE_PIC_DRAWABLE_RES_NAME + notificationID, "Error_n_largePicDrawableResName");
    }

    /**
     * Duplicate IDs collapse in the set and the array order is not kept; commit writes
     * synchronously and its result is ignored.
     */
    void storeIDs(final int[] notificationsIDs)
    {
        Set<String> set = new HashSet<>();

        for(int id : notificationsIDs)
        {
            set.add(String.valueOf(id));
        }

        _prefsEditor.putStringSet(IDS, set);
        _prefsEditor.commit();
    }

    /**
     * Returns null only when no ID set was ever stored; an empty stored set gives an empty array.
     * Order follows the set's iteration, not insertion, and an entry that fails to parse becomes
     * -1 after logging.
     */
    int[] getIDs()
    {
        Set<String> set = _appSharedPrefs.getStringSet(IDS, null);

        if(set != null)
        {
            String[] array = set.toArray(new String[0]);

            if (array != null)
            {
                int[] idsArray = new int[array.length];

                for (int i = 0; i < array.length; i++)
                {
                    int id = -1;

                    try
                    {
                        id = Integer.parseInt(array[i]);
                    }
                    catch (Exception e)
                    {
                        Log.e(CustomMainUnityActivity.LOG_TAG, String.format("[StoredData.getIDs()] Exception! msg=%s", e.getMessage()));
                    }

                    idsArray[i] = id;
                }

                return idsArray;
            }
        }

        return null;
    }


    /**
     * Appends the ID only if it is not already stored. With stored {3, 5}, adding 5 returns early,
     * while adding 9 writes {3, 5, 9}; with nothing stored it starts a new one-element set.
     */
    private void storeNewID(final int notificationID)
    {
        int[] ids = getIDs();

        if(ids == null)
        {
            storeIDs(new int[] { notificationID });

            return;
        }

        for(int id : ids)
            if(id == notificationID) return;

        int[] newIds = new int[ids.length + 1];
        System.arraycopy(ids, 0, newIds, 0, ids.length);
        newIds[newIds.length - 1] = notificationID;

        storeIDs(newIds);
    }


    /**
     * Drops every occurrence of the ID and rewrites only when something was removed. Removing the
     * last ID stores an empty set, so getIDs then returns an empty array, not null.
     */
    void removeID(final int notificationID)
    {
        int[] oldIDs = getIDs();

        if(oldIDs == null) return;

        List<Integer> list = new ArrayList<>();

        for(int id : oldIDs)
            if(id != notificationID) list.add(id);

        if(list.size() != oldIDs.length)
        {
            int[] array = new int[list.size()];

            for (int i = 0; i < list.size(); i++) array[i] = list.get(i);

            storeIDs(array);
        }
    }

    void removeData(final int notificationID)
    {
        // This commits the updated ID set first; the field removals below are then queued on the
        // same editor and committed together.
        removeID(notificationID);

        _prefsEditor.remove(TITLE + notificationID);
        _prefsEditor.remove(DESC + notificationID);
        _prefsEditor.remove(CHANNEL_ID + notificationID);
        _prefsEditor.remove(DELAY_SEC + notificationID);
        _prefsEditor.remove(REPEAT_AFTER_SEC + notificationID);
        _prefsEditor.remove(SCHEDULE_TIME_MILLIS + notificationID);
        _prefsEditor.remove(LARGE_PIC_DRAWABLE_RES_NAME + notificationID);

        _prefsEditor.commit();
    }

    void storeData(@NonNull NotificationData data)
    {
        // The ID is committed before the fields are written; an ID that is already stored has all
        // its fields overwritten here.
        storeNewID(data.getID());

        _prefsEditor.putString(TITLE + data.getID(), data.getTitle());
        _prefsEditor.putString(DESC + data.getID(), data.getDesc());
        _prefsEditor.putString(CHANNEL_ID + data.getID(), data.getChannelID());
        _prefsEditor.putLong(DELAY_SEC + data.getID(), data.getDelaySec());
        _prefsEditor.putLong(REPEAT_AFTER_SEC + data.getID(), data.getRepeatAfterSec());
        _prefsEditor.putLong(SCHEDULE_TIME_MILLIS + data.getID(), data.getScheduleTimeMillis());
        _prefsEditor.putString(LARGE_PIC_DRAWABLE_RES_NAME + data.getID(), data.getLargeIconDrawableResName());

        _prefsEditor.commit();
    }
}
