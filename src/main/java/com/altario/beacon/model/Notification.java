/*
 * Parcelable notification made of an id, a message and Serializable content, so it can travel
 * inside an Intent.
 */
package com.altario.beacon.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A proximity notification (BCN-3/BCN-4); travels as a Parcelable in the proximity broadcast. */
public class Notification implements Parcelable {
    private String id;
    private String message;
    private NotificationContent content;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public NotificationContent getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: id, message, content.
        dest.writeString(id);
        dest.writeString(message);
        // content goes as a Serializable, so NotificationContent and Circular must stay
        // Serializable.
        dest.writeSerializable(content);
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild instances.
     */
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            Notification notification = new Notification();
            notification.id = in.readString();
            notification.message = in.readString();
            notification.content = (NotificationContent) in.readSerializable();
            return notification;
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
