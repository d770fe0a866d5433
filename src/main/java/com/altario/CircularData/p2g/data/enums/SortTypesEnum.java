/*
 * Coupon sort orders that pass between screens as a Parcelable. Each one is written as its ordinal
 * and read back by indexing values().
 */
package com.altario.CircularData.p2g.data.enums;

import android.os.Parcel;
import android.os.Parcelable;

/** Coupon sort orders, in the order of the sort criteria array; the code is the position. */
public enum SortTypesEnum implements Parcelable {
    EXPIRATION_DATE_DESC, EXPIRATION_DATE_ASC, BRAND_ASC, BRAND_DESC, AMOUNT_ASC, AMOUNT_DESC, WEBSERVICE_SORT;

    /**
     * The code is the declaration position, so reordering the constants changes every code and the
     * parcel format.
     */
    public int getCode() {
        return ordinal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<SortTypesEnum> CREATOR = new Creator<SortTypesEnum>() {
        @Override
        public SortTypesEnum createFromParcel(Parcel source) {
            // Indexes values() with the written ordinal, so 2 gives BRAND_ASC. A number outside 0
            // to 6 throws ArrayIndexOutOfBoundsException.
            return values()[source.readInt()];
        }

        @Override
        public SortTypesEnum[] newArray(int size) {
            return new SortTypesEnum[size];
        }
    };
}
