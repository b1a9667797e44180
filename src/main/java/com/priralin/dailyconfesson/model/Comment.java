/*
 * A comment value object that can travel in intents and bundles as either a Parcelable or a
 * Serializable. When parcelled, its author is flattened into two strings; when read back, the
 * author is rebuilt as a new CommentUser.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One comment on a picture. The read order in the Parcel constructor matches writeToParcel.
 */
public class Comment implements Serializable, Parcelable {
    private String mContent;
    private String mCreateTime;
    private String mStatus;
    private CommentUser mCommentUser;

    public Comment(String content, String createTime, String status, CommentUser commentUser) {
        mContent = content;
        mCreateTime = createTime;
        mStatus = status;
        mCommentUser = commentUser;
    }

    /**
     * Reads five strings in writeToParcel's order: content, time, status, then username and avatar
     * URL. Swapping any two would silently put one field's value into another.
     */
    private Comment(Parcel in) {
        this(in.readString(), in.readString(), in.readString(),
                new CommentUser(in.readString(), in.readString()));
    }

    public String getContent() {
        return mContent;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public String getStatus() {
        return mStatus;
    }

    public CommentUser getCommentUser() {
        return mCommentUser;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mContent);
        out.writeString(mCreateTime);
        out.writeString(mStatus);
        // mCommentUser must not be null here, or parcelling throws a NullPointerException.
        out.writeString(mCommentUser.getUsername());
        out.writeString(mCommentUser.getAvatarUrl());
    }

    /**
     * Android finds this static field by the name CREATOR when it turns a parcel back into a
     * Comment.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
