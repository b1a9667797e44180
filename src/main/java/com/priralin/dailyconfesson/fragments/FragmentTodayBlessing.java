/*
 * Shows one day's blessing picture with its comments and lets a signed-in user post a new comment.
 * The host MainActivity fetches the picture for the date picked on the today/yesterday chooser and
 * hands it back through setBlessingPicture, which loads the image and the comment list. Posting
 * starts an AddCommentHelper thread that replies to BlessingFragmentRespHandler; on success the
 * handler starts a GetBlessingPictureHelper thread to reload the picture, then puts its first
 * comment at the top of the list. mBlessingPicture, mProgressDialog and the handler are shared
 * across these steps, and onCreateView must have run before any of them, since each uses its
 * views.
 */
package com.priralin.dailyconfesson.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.SignupActivity;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.AddCommentHelper;
import com.priralin.dailyconfesson.webhelpers.GetBlessingPictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;

/**
 * Listens for clicks on the chooser images, the post button and the comment field itself; onClick
 * tells them apart by view id.
 */
public class FragmentTodayBlessing extends Fragment implements View.OnClickListener {
    public static final String ARG_PAGE = "ARG_PAGE";

    private RelativeLayout mAddCommentsContainer;
    private LinearLayout mScrollContainer;
    private ImageView mBlessingImage;
    private EditText mCommentEt;
    private ProgressBar mBlessingLoading;
    private ImageButton mAddCommentBtn;
    /**
     * The picture whose comments are shown and commented on; set by setBlessingPicture and
     * replaced by the reloaded copy that arrives as message 4.
     */
    private BlessingPicture mBlessingPicture;
    /**
     * Created in onCreateView on the main thread, so its no-argument Handler constructor binds it
     * to the main looper and replies from worker threads are handled there, where views may be
     * touched.
     */
    private BlessingFragmentRespHandler mRespHandler;
    /**
     * Trimmed text of the latest post attempt, kept after validation for the upload.
     */
    private String mComment;
    private ProgressDialog mProgressDialog;
    private ScrollView mScrollView;
    /**
     * Set by casting the host activity, so the fragment may only be hosted by MainActivity; any
     * other host throws ClassCastException in onCreateView.
     */
    private MainActivity mMainActivity;
    /**
     * The today/yesterday chooser; its visibility is what isSplitVisible reports.
     */
    private LinearLayout mTypeContainer;
    private ImageView mTodaysBtn;
    private ImageView mYesterdaysBtn;

    /**
     * Stores the page number in the arguments bundle, which the framework keeps when it recreates
     * the fragment, unlike constructor parameters.
     */
    public static FragmentTodayBlessing newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentTodayBlessing fragment = new FragmentTodayBlessing();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_today_blessing, container, false);
        mAddCommentsContainer = (RelativeLayout) view.findViewById(R.id.add_comments_container);
        mScrollContainer = (LinearLayout) view.findViewById(R.id.scroll_container);
        mBlessingImage = (ImageView) view.findViewById(R.id.blessing_image);
        mAddCommentBtn = (ImageButton) view.findViewById(R.id.post_comment_btn);
        mCommentEt = (EditText) view.findViewById(R.id.comments_et);
        mBlessingLoading = (ProgressBar) view.findViewById(R.id.blessing_loading);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mTypeContainer = (LinearLayout) view.findViewById(R.id.typeContainer);
        mTodaysBtn = (ImageView) view.findViewById(R.id.todayBtn);
        mYesterdaysBtn = (ImageView) view.findViewById(R.id.yesterdayBtn);

        mTodaysBtn.setOnClickListener(this);
        mYesterdaysBtn.setOnClickListener(this);

        mAddCommentBtn.setOnClickListener(this);
        mCommentEt.setOnClickListener(this);
        mCommentEt.setOnEditorActionListener(mCommentActionListener);
        // Sizes the image only after the first layout pass, when the comment field has a measured
        // height.
        setViewWidth();

        mRespHandler = new BlessingFragmentRespHandler();
        // getActivity is not null here because onCreateView runs only while the fragment is
        // attached.
        mMainActivity = (MainActivity) getActivity();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A field that cannot take focus does not open the keyboard on a tap; the tap reaches
        // onClick instead, which shows the sign-up or login dialog to a guest.
        if (!DatabaseHelper.getInstance().hasCurrentUser()) {
            mCommentEt.setFocusable(false);
        } else {
            mCommentEt.setFocusable(true);
            // setFocusable(true) alone does not give focus on touch, so touch mode is enabled too;
            // this is redone on each resume because a user may sign in through SignupActivity and
            // come back.
            mCommentEt.setFocusableInTouchMode(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Before onCreateView there is no view, and then the hint is neither stored nor broadcast.
        if (getView() != null) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                // Sent every time the page becomes visible, not only the first time.
                Intent intent = new Intent("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * Builds a zero-padded year-month-day string for MainActivity. Calendar.MONTH counts from
     * zero, hence the +1: month index 2 gives 3, padded to "03", and day 7 gives "07". Subtracting
     * a day through Calendar.add rolls back across month and year ends.
     */
    private String getDateString(boolean isYesterday) {
        Calendar calendar = Calendar.getInstance();
        if (isYesterday) {
            calendar.add(Calendar.DATE, -1);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        String dayString;
        if (day < 10)
            dayString = "0" + day;
        else
            dayString = String.valueOf(day);

        String monthString;
        if (month < 10)
            monthString = "0" + month;
        else
            monthString = String.valueOf(month);

        String fullDate = year + "-" + monthString + "-" + dayString;
        return  fullDate;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.post_comment_btn:
                postComment();
                break;
            case R.id.todayBtn:
                // Both date buttons hide the chooser at once; the picture appears later, when
                // MainActivity calls setBlessingPicture.
                String todayFullDate = getDateString(false);
                mMainActivity.getBlessingPictureOfDate(todayFullDate);
                mTypeContainer.setVisibility(View.GONE);
                break;
            case R.id.yesterdayBtn:
                String yesterdaysFullDate = getDateString(true);
                mMainActivity.getBlessingPictureOfDate(yesterdaysFullDate);
                mTypeContainer.setVisibility(View.GONE);
                break;
            case R.id.comments_et:
                // A signed-in user's tap just focuses the field normally.
                if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                }
                break;
        }
    }

    private void prepareAndShowProgressDialog() {
        // Only one progress dialog exists at a time, so a second post cannot leave an earlier
        // dialog on screen with no reference to dismiss it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.text_wait));
        // Not cancelable, so the user waits until the handler's reply for message 6 or 7 dismisses
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void startSignupActivity(int whatLayout) {
        Intent intent = new Intent(getActivity(), SignupActivity.class);
        // The number tells SignupActivity which layout to open: 1 from the register button, 2 from
        // the login button.
        intent.putExtra("what_layout_extra", whatLayout);
        startActivity(intent);
    }

    private void showSignUpOrLoginDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));
        Button regBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
        Button loginBtn = (Button) dialog.findViewById(R.id.login_user_btn);

        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button closes the dialog first, so it is gone when the user comes back from
                // SignupActivity.
                dialog.dismiss();
                startSignupActivity(1);
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });

        dialog.show();
    }

    /**
     * Checks in order: network, signed-in user, non-empty trimmed text, banned words. Any failed
     * check returns before the progress dialog is shown, so no handler reply is expected then.
     */
    private void postComment() {
        if (!Device.isOnline()) {
            Toast.makeText(getActivity(), getString(R.string.text_no_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!DatabaseHelper.getInstance().hasCurrentUser()) {
            Toast.makeText(getActivity(), getString(R.string.text_please_register_comment),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        mComment = mCommentEt.getText().toString().trim();
        // Text of only spaces trims to length zero and is refused here.
        if (mComment.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.text_enter_comment),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        /*Profanity Filter*/
        String myLowercaseString = mComment.toLowerCase();
        // The check is a plain substring match on the lowercased comment, so a listed word inside
        // a longer word also stops the post; the text stays in the field and no dialog or toast is
        // shown.
        for (String s : Constants.bannedWords) {
            if (myLowercaseString.contains(s)) {
                return;
            }
        }

        prepareAndShowProgressDialog();

        // hasCurrentUser was checked above, so a current user is expected here.
        CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
        // The comment upload runs on its own thread. Its result comes back to mRespHandler as
        // message 7 or 6; with no picture to comment on, 6 comes at once.
        if (mBlessingPicture != null && mBlessingPicture.getId() != null) {
            AddCommentHelper addCommentHelper = new AddCommentHelper(String.valueOf(currentUser.getId()),
                    mBlessingPicture.getId(), mComment, mRespHandler);
            Thread addCommentThread = new Thread(addCommentHelper);
            addCommentThread.start();
        } else {
            mRespHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Lets the keyboard's Done key post just like the send button; returning false leaves the
     * default IME handling in place.
     */
    private TextView.OnEditorActionListener mCommentActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                postComment();
            }
            return false;
        }
    };


    /**
     * Sets the image's height, not its width, once, on the first global layout: the listener
     * removes itself first so later layout passes do not resize it again.
     */
    private void setViewWidth() {
        mBlessingImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mBlessingImage.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                        // The cast requires the image's parent in the layout to be a FrameLayout.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                mBlessingImage.getLayoutParams();

                        int width;
                        int height;

                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        // Before Honeycomb the height comes from display metrics as is; later
                        // versions read the display size and add 130 pixels.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            DisplayMetrics outMetrics = getActivity().getResources().getDisplayMetrics();
                            height = outMetrics.heightPixels;
                            width = outMetrics.widthPixels;
                        } else {
                            Point size = new Point();
                            display.getSize(size);
                            height = size.y + 130;
                            width = size.x;
                        }
                        int orientation = getActivity().getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Leave room for the comment field and the bottom container, twice over
                            int commentAndBottomHeight = mCommentEt.getHeight() + mMainActivity.getBottomContainerHeight();
                            // Example: a computed height of 1920 with a 100-pixel comment field
                            // and a 150-pixel bottom container gives 1920 - 2 * 250 = 1420. In
                            // landscape the layout height is left as inflated.
                            int newHeight = height - (2 * commentAndBottomHeight);
                            layoutParams.height = newHeight;
                            mBlessingImage.setLayoutParams(layoutParams);
                        }
                    }
                }
        );
    }

    /**
     * bPicture must not be null, since its URL is read below.
     */
    public void setBlessingPicture(BlessingPicture bPicture) {
        mBlessingPicture = bPicture;
        // A picture that comes without the chooser (the morning alarm's) is shown too.
        mTypeContainer.setVisibility(View.GONE);

        // Decodes with RGB_565, two bytes per pixel, caches on disk and fades in over 300 ms;
        // resetViewBeforeLoading clears the previous day's image while the new one loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        ImageLoader.getInstance().displayImage(bPicture.getUrl(),
                mBlessingImage, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The spinner is shown on start and hidden on both failure and completion.
                        mBlessingLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        mBlessingLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mBlessingLoading.setVisibility(View.GONE);
                    }
                });

        // Comments load straight away, without waiting for the image.
        loadAllComments();
    }

    /**
     * Called only from message 4 with the reloaded picture; it adds a single view for the comment
     * at index 0 of its list instead of rebuilding the whole list.
     */
    private void addNewCommentToLayout() {
        // A reply can arrive after the fragment has left its activity, and inflating needs an
        // activity.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        // The reloaded picture must hold at least one comment, or get(0) throws
        // IndexOutOfBoundsException.
        Comment latestComment = mBlessingPicture.getComments().get(0);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        /*Creating Comment Item*/
        View commentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.comment_item, null, false);

        TextView commentTv = (TextView) commentView.findViewById(R.id.comment_tv);
        TextView usernameTv = (TextView) commentView.findViewById(R.id.username_tv);
        TextView dateTv = (TextView) commentView.findViewById(R.id.date_tv);
        ImageView userAvatarView = (ImageView) commentView.findViewById(R.id.user_avatar_im_view);

        commentTv.setText(latestComment.getContent());
        usernameTv.setText(latestComment.getCommentUser().getUsername());
        dateTv.setText(latestComment.getCreateTime());

        // The listener's callbacks are empty, so the avatar shows no spinner while loading.
        ImageLoader.getInstance().displayImage(latestComment.getCommentUser().getAvatarUrl(),
                userAvatarView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                    }
                });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp.
        layoutParams.setMargins(0, 5, 0, 5);
        commentView.setLayoutParams(layoutParams);

        // Index 0 puts the new comment above all those already shown.
        mScrollContainer.addView(commentView, 0);
    }

    /**
     * Any exception is ignored, so a call before the views exist or after the fragment has left
     * its activity does nothing.
     */
    public void scrollToTop() {
        try {
        int orientation = getResources().getConfiguration().orientation;
        // Only portrait scrolls; in landscape the position is kept.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //Set scrollview to position 0, 0
            mScrollView.smoothScrollTo(0, 0);
            //Scroll the scrollview up to the top
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
        } catch (Exception e) { }
    }

    /**
     * Hands the inflater and the comment container to the picture's updateItself; mBlessingPicture
     * must already be set.
     */
    private void loadAllComments() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mBlessingPicture.updateItself(inflater, mScrollContainer);
    }

    public class BlessingFragmentRespHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity has no screen to show on.
            if (!isAdded()) {
                return;
            }
            // Codes: 7 and 6 answer the comment upload, 4 answers the reload started under 7.
            switch (msg.what) {
                case 7: // comment added
                    mCommentEt.setText("");
                    // The dialog was shown in postComment before any upload reply could be sent,
                    // so it is not null here.
                    mProgressDialog.dismiss();
                    // Reloads the same picture by its show date and time, with this same handler,
                    // so its reply arrives back here as message 4.
                    GetBlessingPictureHelper getBlessingPictureHelper =
                            new GetBlessingPictureHelper(mBlessingPicture.getShowDate(),
                                    mBlessingPicture.getShowTime(), mRespHandler);
                    Thread getBlessingPictureThread = new Thread(getBlessingPictureHelper);
                    getBlessingPictureThread.start();
                    break;

                case 6: // adding the comment failed
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.text_error_comment),
                            Toast.LENGTH_SHORT).show();
                    break;

                case 4: // blessing picture reloaded
                    // msg.obj must be a BlessingPicture, or the cast throws ClassCastException.
                    mBlessingPicture = (BlessingPicture) msg.obj;
                    addNewCommentToLayout();
                    break;
            }
        }
    }

    /**
     * True while the today/yesterday chooser is on screen.
     */
    public boolean isSplitVisible() {
        return mTypeContainer.getVisibility() == View.VISIBLE;
    }

    public void showSplit() {
        mTypeContainer.setVisibility(View.VISIBLE);
        // Clears the shown image so none stays behind the chooser until a new date is picked.
        mBlessingImage.setImageDrawable(null);
    }
}
