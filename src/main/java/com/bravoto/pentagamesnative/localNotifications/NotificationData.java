/*
 * Carries one notification's content and timing as a Parcelable, so Scheduler can put it in the
 * alarm intent's bundle and the receiver can read it back when the alarm fires. All fields except
 * the schedule time are fixed at construction; the first fire time and whether it repeats are
 * computed from them on demand.
 */
package com.bravoto.pentagamesnative.localNotifications;

import android.os.Parcel;
import android.os.Parcelable;

/** Notification Data, which has to be stored and persist between app restarts
 */
public class NotificationData implements Parcelable
{
    private final int _id;
    private final String _title;
    private final String _desc;
    private final String _channelID;
    private final long _delaySec;
    private final long _repeatAfterSec;
    private final String _largeIconDrawableResName;
    /**
     * Left non-final so the boot path can move a repeating entry's schedule time forward before
     * re-arming it.
     */
    private long _scheduleTimeMillis;

    NotificationData(int id, String title, String desc, String channelID, long delaySec, long repeatAfterSec, long scheduleTimeMillis, String largeIconDrawableResName)
    {
        _id = id;
        _title = title;
        _desc = desc;
        _channelID = channelID;
        _delaySec = delaySec;
        _repeatAfterSec = repeatAfterSec;
        _scheduleTimeMillis = scheduleTimeMillis;
        _largeIconDrawableResName = largeIconDrawableResName;
    }

    boolean hasLargePicture()
    {
        // Null and empty names both mean no big picture, which is why the simple-notification path
        // passes "".
        return _largeIconDrawableResName!=null && !_largeIconDrawableResName.isEmpty();
    }

    boolean hasRepetition()
    {
        // Any nonzero interval counts as repeating, including a negative one; only 0 marks a
        // one-shot.
        return getRepeatAfterSec() != 0;
    }

    long getFirstFireTimeMillis()
    {
        // Delay is in seconds and schedule time in milliseconds: schedule 1,000,000 with delay 30
        // gives 1,030,000.
        return getScheduleTimeMillis() + getDelaySec() * 1000;
    }

    void setScheduleTimeMillis(long scheduleTimeMillis)
    {
        _scheduleTimeMillis = scheduleTimeMillis;
    }

    int getID()
    {
        return _id;
    }

    String getTitle()
    {
        return _title;
    }

    String getDesc()
    {
        return _desc;
    }

    String getChannelID()
    {
        return _channelID;
    }

    long getDelaySec()
    {
        return _delaySec;
    }

    long getRepeatAfterSec()
    {
        return  _repeatAfterSec;
    }

    long getScheduleTimeMillis()
    {
        return  _scheduleTimeMillis;
    }

    String getLargeIconDrawableResName()
    {
        return  _largeIconDrawableResName;
    }

    /** Creates a NotificationData Object, according to Parcelable interface
     */
    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>()
    {
        @Override
        public NotificationData createFromParcel(Parcel in)
        {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size)
        {
            return new NotificationData[size];
        }
    };

    /** Gets NotificationData from Parcel
     *
     * @param in Parcel in
     */
    private NotificationData(Parcel in)
    {
        // Reads must follow writeToParcel's order exactly; reordering the three longs would
        // silently swap delay, repeat and schedule time.
        _id = in.readInt();
        _title = in.readString();
        _desc = in.readString();
        _channelID = in.readString();
        _delaySec = in.readLong();
        _repeatAfterSec = in.readLong();
        _scheduleTimeMillis = in.readLong();
        _largeIconDrawableResName = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /** Writes All Notification Data into Parcel
     *
     * @param dest Parcel
     * @param flags Flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_id);
        dest.writeString(_title);
        dest.writeString(_desc);
        dest.writeString(_channelID);
        dest.writeLong(_delaySec);
        dest.writeLong(_repeatAfterSec);
        dest.writeLong(_scheduleTimeMillis);
        dest.writeString(_largeIconDrawableResName);
    }
}
