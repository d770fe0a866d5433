/*
 * Carries a social sign-on profile between screens. writeToParcel and the Parcel constructor must
 * handle the five strings in the same order, because a parcel is read back by position.
 */
package com.altario.CircularData.p2g.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Profile handed over by a social sign-on provider; passed between screens as a Parcelable. */
@Getter
@Setter
public class SocialUser implements Serializable, Parcelable {
    private String id;
    private String name;
    private String email;
    private String avatarUrl;
    private String token;

    public SocialUser() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so a new field must go at
     * the same place in both methods.
     */
    SocialUser(Parcel in) {
        id = in.readString();
        name = in.readString();
        email = in.readString();
        avatarUrl = in.readString();
        token = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(avatarUrl);
        dest.writeString(token);
    }

    /**
     * Android looks this static field up by name to rebuild the object from a parcel.
     */
    public static final Creator<SocialUser> CREATOR = new Creator<SocialUser>() {
        @Override
        public SocialUser createFromParcel(Parcel source) {
            return new SocialUser(source);
        }

        @Override
        public SocialUser[] newArray(int size) {
            return new SocialUser[size];
        }
    };
}
