/*
 * Holds one picture's identity, URLs, show date and time, comments and likes, and keeps the
 * comments sorted newest first. It can be passed on as a Parcel or through Java serialization. The
 * view fields are transient and neither path carries them. updateItself stores a layout and
 * inflater, then runs UpdateBlessingPictureHelper on a new thread with the show date, show time
 * and a handler. The handler reacts to message code 24 by taking the fetched comments and likes
 * and rebuilding one row per comment in the layout. It reacts to code 25 by clearing the layout.
 */
package com.priralin.dailyconfesson.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.webhelpers.UpdateBlessingPictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlessingPicture implements Serializable, Parcelable {
    private String mId;
    private String mShortName;
    private String mUrl;
    private String mThumbnail;
    private String mShowDate;
    private String mShowTime;
    private ArrayList<Comment> mComments;
    private ArrayList<Like> mLikes;
    /**
     * Kept equal to mLikes.size() by both constructors and onSuccess; addLike and unlike change
     * the list and the count together.
     */
    private int mLikesCount;
    /**
     * Null until updateItself sets them, so the handler callbacks must not run before that call.
     */
    private transient LinearLayout mMainLayout;
    private transient LayoutInflater mInflater;

    public BlessingPicture(String id, String shortName, String url, String showDate,
                           String showTime, ArrayList<Comment> comments, ArrayList<Like> likes)
    {
        mId = id;
        mShortName = shortName;
        mUrl = url;
        // Derived rather than passed in: for shortName "a.jpg" it is Constants.PICS_URL followed
        // by "thumb_a.jpg".
        mThumbnail = Constants.PICS_URL + "thumb_"+shortName;
        mShowDate = showDate;
        mShowTime = showTime;
        mComments = comments;
        mLikes = likes;
        // likes must not be null here, or this throws NullPointerException.
        mLikesCount = mLikes.size();

        // Sorts the caller's list in place, so the list passed in is reordered too; comments must
        // not be null.
        Collections.sort(mComments, new CustomComparator());
    }

    public String getId(){
        return mId;
    }

    public String getShortName(){
        return mShortName;
    }

    public String getUrl(){
        return mUrl;
    }

    public String getThumbnail(){
        return mThumbnail;
    }

    public String getShowDate(){
        return mShowDate;
    }

    public String getShowTime(){
        return mShowTime;
    }

    public ArrayList<Comment> getComments(){
        return mComments;
    }

    public ArrayList<Like> getLikes(){
        return mLikes;
    }

    public void setNewCommentsList(ArrayList<Comment> commentList){
        mComments = commentList;
        // The new list is sorted in place, which keeps the newest-first order that the rebuilt
        // rows rely on.
        Collections.sort(mComments, new CustomComparator());
    }

    public int getLikesCount(){
        return mLikesCount;
    }

    public void addLike()
    {
        // Appends to the list and then increments the count, so getLikes().size() and
        // getLikesCount() stay equal.
        mLikes.add(new Like(""));
        ++mLikesCount;
    }

    public void unlike(){
        // On an empty list the count is decremented before remove(0) throws
        // IndexOutOfBoundsException.
        --mLikesCount;
        mLikes.remove(0);
    }

    /**
     * Inner, non-static class, so it can call the enclosing picture's onSuccess and onError. It is
     * created inside updateItself on the calling thread, so handleMessage runs on that thread's
     * looper.
     */
    private class BlessingResponseHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 24:
                    // For code 24, msg.obj must be a BlessingPicture or the cast throws
                    // ClassCastException; codes other than 24 and 25 are ignored.
                    BlessingPicture bp = (BlessingPicture) msg.obj;
                    onSuccess(bp);
                    break;

                case 25:
                    onError();
                    break;

            }
        }
    }

    private void onSuccess(BlessingPicture bp){
        mComments = bp.getComments();
        mLikes = bp.getLikes();
        // The count is recomputed from the fetched list, not carried over from the old value.
        mLikesCount = mLikes.size();
        // Old rows are cleared first so that repeated refreshes do not stack duplicate comments.
        mMainLayout.removeAllViews();

        // One options object is shared by every avatar: disk caching, exact scaling, RGB_565
        // bitmaps (2 bytes per pixel) and a 300 ms fade.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        for (Comment c:
                mComments) {
            // Inflated with a null parent, which is why layout params are set explicitly before
            // addView.
            View v = mInflater.inflate(R.layout.comment_item,null,false);
            TextView tv = (TextView) v.findViewById(R.id.comment_tv);
            TextView tvUserName = (TextView) v.findViewById(R.id.username_tv);
            TextView tvComDate = (TextView) v.findViewById(R.id.date_tv);
            ImageView imgUserAvatar = v.findViewById(R.id.user_avatar_im_view);


            tv.setText(c.getContent());
            tvUserName.setText(c.getCommentUser().getUsername());
            tvComDate.setText(c.getCreateTime());

            // Loads the avatar asynchronously; the listener callbacks are empty, so a failed load
            // just leaves the view as it was reset.
            ImageLoader.getInstance()
                    .displayImage(c.getCommentUser().getAvatarUrl(), imgUserAvatar, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes pixels, so this is 5 px above and below, not 5 dp.
            lp.setMargins(0,5,0,5);
            v.setLayoutParams(lp);
            mMainLayout.addView(v);
        }
    }

    private void onError(){
        mMainLayout.removeAllViews();
    }

    /**
     * Stores the inflater and layout before the thread starts so the handler finds them. Each call
     * starts a new thread, and it must be made from a thread with a Looper, such as the main
     * thread.
     */
    public void updateItself(LayoutInflater inflater,LinearLayout mainLayout){
        mInflater = inflater;
        mMainLayout = mainLayout;
        Handler h = new BlessingResponseHandler();
        UpdateBlessingPictureHelper helper = new UpdateBlessingPictureHelper
                (mShowDate,mShowTime,h);
        Thread t = new Thread(helper);
        t.start();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        out.writeString(mId);
        out.writeString(mShortName);
        out.writeString(mUrl);
        out.writeString(mThumbnail);
        out.writeString(mShowDate);
        out.writeString(mShowTime);

        out.writeTypedList(mComments);
        // mLikesCount is not written; the reading constructor recomputes it from the likes list.
        out.writeTypedList(mLikes);
    }

    public static final Parcelable.Creator<BlessingPicture> CREATOR
            = new Parcelable.Creator<BlessingPicture>() {
        public BlessingPicture createFromParcel(Parcel in) {
            return new BlessingPicture(in);
        }

        public BlessingPicture[] newArray(int size) {
            return new BlessingPicture[size];
        }
    };

    private BlessingPicture(Parcel in) {
        mId = in.readString();
        mShortName = in.readString();
        mUrl = in.readString();
        mThumbnail = in.readString();
        mShowDate = in.readString();
        mShowTime = in.readString();

        // The lists must exist before readTypedList fills them; comments keep their written order
        // and are not sorted again.
        mComments = new ArrayList<Comment>();
        mLikes = new ArrayList<Like>();
        in.readTypedList(mComments, Comment.CREATOR);
        in.readTypedList(mLikes, Like.CREATOR);
        mLikesCount =  mLikes.size();
    }

    /**
     * Sorts descending by createTime as text. The result is newest first only when the strings
     * sort chronologically, for example "10:05" after "09:59".
     */
    public class CustomComparator implements Comparator<Comment> {
        @Override
        public int compare(Comment o1, Comment o2) {
            return o2.getCreateTime().compareTo(o1.getCreateTime());
        }
    }
}
