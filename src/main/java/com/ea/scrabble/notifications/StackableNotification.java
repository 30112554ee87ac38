/*
 * Holds one local notification's scheduling data (id, fire time, reason), its display data (icon,
 * sound, titles, message, badge) and its shown, opened and dismissed flags, and passes between
 * components as a Parcelable. Instances are built by chaining setters that return this. The Parcel
 * constructor and writeToParcel must agree field for field. Equality and hashing use the id and
 * reason, while ordering uses the fire time and then the id.
 */
package com.ea.scrabble.notifications;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/*
 * Provides a class that contains some data about local notification.
 */
public class StackableNotification implements Comparable<StackableNotification>, Parcelable {
	
    /**
     * Bundle key under which the instance is parcelled; it resolves to "StackableNotification".
     */
    public static final String KEY = StackableNotification.class.getSimpleName();
	/**
	 * Id that compareTo sorts ahead of all other ids when fire times are equal.
	 */
	public static final int DEFAULT_ID = 0;

    public boolean isShown = false;
    public boolean isOpened = false;
    public boolean isDismissed = false;

    /**
     * -1 and null mark values that have not been set.
     */
    private int mId = -1;
    private long mFireTime = -1;
    private String mReason = null;
    private int mIconId = -1;
    private Uri mSound = null;
    private String mTitle = null;
    private String mMessage = null;
    private String mStackedTitle = null;
    private String mStackedMessage = null;
    private int mBadgeNumber = -1;

	public StackableNotification(int id, long fireTime) {
        mId = id;
        mFireTime = fireTime;
	}

    /**
     * Reads in exactly the order writeToParcel writes: three flag bytes, id, fire time, reason,
     * icon id, sound, title, message, stacked title, stacked message, badge. Adding a field means
     * changing both sides at the same position.
     */
    public StackableNotification(@NonNull Parcel in) {
        // A byte of 1 means true; any other value reads as false.
        isShown = in.readByte() == 1;
        isOpened = in.readByte() == 1;
        isDismissed = in.readByte() == 1;

        mId = in.readInt();
        mFireTime = in.readLong();
        mReason = in.readString();
        mIconId = in.readInt();
        // The Uri class loader lets the parcel rebuild the sound Uri, which may be null.
        mSound = in.readParcelable(Uri.class.getClassLoader());
        mTitle = in.readString();
        mMessage = in.readString();
        mStackedTitle = in.readString();
        mStackedMessage = in.readString();
        mBadgeNumber = in.readInt();
    }

    public int getId() {
        return mId;
    }

    public long getFireTime() {
        return mFireTime;
    }

    public String getReason() {
        return mReason;
    }

    /**
     * Setters return this so calls can chain, e.g. new StackableNotification(3,
     * t).setTitle(a).setMessage(b).
     */
    public StackableNotification setReason(String reason) {
        mReason = reason;
        return this;
    }

    public int getIconId() {
        return mIconId;
    }

    public StackableNotification setIconId(int iconId) {
        mIconId = iconId;
        return this;
    }

    public Uri getSound() {
        return mSound;
    }

    public StackableNotification setSound(Uri sound) {
        mSound = sound;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public StackableNotification setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getMessage() {
        return mMessage;
    }

    public StackableNotification setMessage(String message) {
        mMessage = message;
        return this;
    }

    public String getStackedTitle() {
        return mStackedTitle;
    }

    public StackableNotification setStackedTitle(String stackedTitle) {
        mStackedTitle = stackedTitle;
        return this;
    }

    public String getStackedMessage() {
        return mStackedMessage;
    }

    public StackableNotification setStackedMessage(String stackedMessage) {
        mStackedMessage = stackedMessage;
        return this;
    }

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public StackableNotification setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof  StackableNotification))
            return false;

        StackableNotification notification = (StackableNotification)obj;
        // Only the id and reason count; fire time, texts and flags do not. TextUtils.equals treats
        // two null reasons as equal.
        return (mId == notification.mId && TextUtils.equals(mReason, notification.mReason));
    }

    @Override
    public int hashCode () {
        // Mixes the same two fields that equals uses; e.g. id 5 with a null reason gives 31 * (31
        // * 17 + 5) = 16492.
        int prime = 31;
        int result = 17;
        result = prime * result + mId;
        result = prime * result + ((mReason == null) ? 0 : mReason.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "ID = %d, fireTime = %d, reason = %s, title = %s, message = %s, badge = %d, isShown = %b",
                mId,
                mFireTime,
                mReason,
                mTitle,
                mMessage,
                mBadgeNumber,
                isShown);
    }

	@Override
	public int compareTo(StackableNotification other) {
        // Sorts by fire time ascending, then puts DEFAULT_ID first, then compares ids. For equal
        // fire times, ids 0 and 7 give -1 at the default-id step, ids 3 and 7 give -1 at the final
        // step, and two distinct objects with the same id give 0.
        int result = -1;

        // any comparison with itself gives 0
        if (this == other)
            result = 0;

        // any comparison with null gives -1
        else if (other == null)
            result = -1;

        else {
            // first compare by fire time
            // notification for later compares more
            result = mFireTime < other.mFireTime ? -1 : mFireTime == other.mFireTime ? 0 : 1;

            // then compare by non-default ID
            // if equal fire times but one has default ID and other has not
            // the one with default ID compares less
            if (result == 0) {
                // Gives 0 only when both ids or neither id is DEFAULT_ID, which passes the tie on
                // to the plain id comparison.
                result = mId == DEFAULT_ID ? (other.mId == DEFAULT_ID ? 0 : -1) : (other.mId == DEFAULT_ID ? 1 : 0);

                // otherwise compare by IDs
                if (result == 0) {
                    result = mId < other.mId ? -1 : mId == other.mId ? 0 : 1;
                }
            }
        }

        return result;
	}

    /**
     * Used when a Bundle's getParcelable recreates instances; it goes through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<StackableNotification> CREATOR = new Parcelable.Creator<StackableNotification>() {
        public StackableNotification createFromParcel(Parcel parcel) {
            return new StackableNotification(parcel);
        }

        public StackableNotification[] newArray(int size) {
            return new StackableNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte)(isShown ? 1 : 0));
        out.writeByte((byte)(isOpened ? 1 : 0));
        out.writeByte((byte)(isDismissed ? 1 : 0));

        out.writeInt(mId);
        out.writeLong(mFireTime);
        out.writeString(mReason);
        out.writeInt(mIconId);
        out.writeParcelable(mSound, flags);
        out.writeString(mTitle);
        out.writeString(mMessage);
        out.writeString(mStackedTitle);
        out.writeString(mStackedMessage);
        out.writeInt(mBadgeNumber);
    }
}
