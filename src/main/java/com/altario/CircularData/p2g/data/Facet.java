/*
 * Parcelable facet with a key, value, label, id, count, selected flag and sort type. writeToParcel
 * and the Parcel constructor move these seven values in one fixed order, and CREATOR rebuilds
 * facets from parcels with that constructor. Equality and hashing go by key alone.
 */
package com.altario.CircularData.p2g.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.altario.CircularData.p2g.data.enums.SortTypesEnum;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Facet implements Parcelable {


    private int count;
    private boolean selected;
    private String key;
    private long id;
    private String value;
    private SortTypesEnum sortType;
    private String label;

    public Facet(){

    }

    /**
     * Reads values in the same order writeToParcel writes them: selected byte, count, id, sort
     * type, key, value, label. Changing one method without the other shifts every later read. Any
     * nonzero byte reads as selected.
     */
    Facet(Parcel in){
        selected = (in.readByte() != 0);
        count = in.readInt();
        id = in.readLong();
        // The SortTypesEnum class loader is passed so the sort type can be rebuilt; a null sort
        // type that was written comes back as null.
        sortType = in.readParcelable(SortTypesEnum.class.getClassLoader());
        key = (String) in.readString();
        value = (String) in.readString();
        label = (String) in.readString();
    }

    public long getId() {
        return id;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Facet createFromParcel(Parcel source) {
            return new Facet(source);
        }

        @Override
        public Facet[] newArray(int i) {
            return new Facet[i];
        }
    };

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCount() {
        return count;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(count);
        dest.writeLong(id);
        dest.writeParcelable(sortType, 0);
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(label);
    }

    public String getKey() { return key; }

    /**
     * Equal only when both keys are non-null and match. With a null key a facet is not even equal
     * to itself, and other fields such as value and selected are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        Facet sf;
        boolean result = false;
        if(obj instanceof Facet) {
            sf = (Facet)obj;
           if(key != null && sf.getKey() != null)
            result = this.key.equals(sf.getKey());
        }
        return result;
    }

    /**
     * Hashes the key alone with seed 17 and multiplier 31, so equal keys give equal hashes; a null
     * key gives 17 * 31 = 527.
     */
    @Override
    public int hashCode() {

        return new HashCodeBuilder(17, 31).

            append(key).

            toHashCode();

    }
}
