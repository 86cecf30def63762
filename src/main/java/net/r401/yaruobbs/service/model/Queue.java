/*
 * Parcelable job descriptor passed to the service under the intent extra "QUEUE", holding a
 * creation time, an item category and a status. writeToParcel writes a long and two ints, and the
 * Parcel constructor reads them back in that same order. Both enums travel as their integer values
 * through getValue and fromValue.
 */
package net.r401.yaruobbs.service.model;

import android.os.Parcel;
import android.os.Parcelable;

import types.ItemCategory;
import types.ServiceStatus;

public class Queue implements Parcelable {

    public long timestamp;
    public ItemCategory category;
    public ServiceStatus status;

    /**
     * Default that BaseIntentService holds before an intent is read: category NULL, status
     * WAITING.
     */
    public Queue() {
        timestamp = System.currentTimeMillis();
        category = ItemCategory.NULL;
        status = ServiceStatus.WAITING;
    }

    public Queue(ItemCategory category) {
        timestamp = System.currentTimeMillis();
        this.category = category;
        status = ServiceStatus.WAITING;
    }

    public Queue(Parcel in) {
        timestamp = in.readLong();
        category = ItemCategory.fromValue(in.readInt());
        status = ServiceStatus.fromValue(in.readInt());
    }

    public static final Creator<Queue> CREATOR = new Creator<Queue>() {
        @Override
        public Queue createFromParcel(Parcel in) {
            return new Queue(in);
        }

        @Override
        public Queue[] newArray(int size) {
            return new Queue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay in step with the reads in Queue(Parcel).
        dest.writeLong(timestamp);
        dest.writeInt(category.getValue());
        dest.writeInt(status.getValue());
    }

}
