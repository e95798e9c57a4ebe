/*
 * Holds one notification's settings and carries them between the manager, the alarm intent and
 * storage as a Parcelable. Only the schedule time can change after construction, and the boot path
 * uses that to move a repeating entry forward. The first fire time is always derived from the
 * schedule time plus the delay.
 */
package com.obtefen.localnotifications;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable {
    private final int _id;
    private final String _title;
    private final String _desc;
    private final String _channelID;
    private final long _delaySec;
    private final long _repeatAfterSec;
    private final String _largeIconDrawableResName;
    /**
     * Not final: this is the only field setScheduleTimeMillis can change.
     */
    private long _scheduleTimeMillis;

    NotificationData(int id, String title, String desc, String channelID, long delaySec , long repeatAfterSec, long scheduleTimeMillis, String largeIconDrawableResName){
        _id = id;
        _title = title;
        _desc = desc;
        _channelID = channelID;
        _delaySec = delaySec;
        _repeatAfterSec = repeatAfterSec;
        _scheduleTimeMillis = scheduleTimeMillis;
        _largeIconDrawableResName = largeIconDrawableResName;
    }

    boolean hasLargePicture(){
        // Null and empty names both mean no big picture.
        return _largeIconDrawableResName != null && !_largeIconDrawableResName.isEmpty();
    }

    long getFirstFireTimeMillis(){
        // The delay is in seconds and the schedule time in milliseconds, e.g. 1,000,000 ms with a
        // delay of 30 gives 1,030,000 ms.
        return getScheduleTimeMillis() + getDelaySec() * 1000;
    }

    void setScheduleTimeMillis(long scheduleTimeMillis){
        _scheduleTimeMillis = scheduleTimeMillis;
    }

    long getScheduleTimeMillis(){
        return _scheduleTimeMillis;
    }

    int getID(){
        return _id;
    }

    String getTitle(){
        return _title;
    }

    String getDesc(){
        return _desc;
    }

    String getChannelID(){
        return _channelID;
    }

    long getDelaySec(){
        return _delaySec;
    }

    long getRepeatAfterSec() {
        return _repeatAfterSec;
    }

    String getLargeIconDrawableResName() {
        return _largeIconDrawableResName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor below must read back in
        // exactly the same order and types.
        dest.writeInt(_id);
        dest.writeString(_title);
        dest.writeString(_desc);
        dest.writeString(_channelID);
        dest.writeLong(_delaySec);
        dest.writeLong(_repeatAfterSec);
        dest.writeLong(_scheduleTimeMillis);
        dest.writeString(_largeIconDrawableResName);
    }

    /**
     * Used to rebuild the object when the receiver reads the parcel out of the alarm intent's
     * bundle.
     */
    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>(){
        @Override
        public NotificationData createFromParcel(Parcel source) {
            return new NotificationData(source);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    private NotificationData(Parcel source){
        _id = source.readInt();
        _title = source.readString();
        _desc = source.readString();
        _channelID = source.readString();
        _delaySec = source.readLong();
        _repeatAfterSec = source.readLong();
        _scheduleTimeMillis = source.readLong();
        _largeIconDrawableResName = source.readString();
    }

    boolean hasRepetition() {
        // Any nonzero period counts, negative included.
        return getRepeatAfterSec() != 0;
    }
}
