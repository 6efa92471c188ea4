package com.torbedor.idsmart.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the readers' results: what kind of data it is, and its main value.
 */
public abstract class MetadataObject implements Parcelable {
    public enum Type {
        Document,
        MRZ
    }

    private final Type mType;
    private String mValue;

    protected MetadataObject(Type type) {
        mType = type;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected MetadataObject(Parcel in) {
        mType = Type.valueOf(in.readString());
        mValue = in.readString();
    }

    protected void setValue(String value) {
        mValue = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType.name());
        dest.writeString(mValue);
    }
}
