package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One like of a picture; the id is the id of the user who likes it.
 */
public class Like implements Serializable, Parcelable {
    private String mId;

    public Like(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
    }

    public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
        public Like createFromParcel(Parcel in) {
            return new Like(in.readString());
        }

        public Like[] newArray(int size) {
            return new Like[size];
        }
    };
}
