/*
 * Shows a swipeable pager of pictures handed over by the launching screen, with the like count and
 * comments of whichever page is selected, plus buttons to save, share, set as wallpaper, like,
 * comment, open archives, sign up or log in, and change settings. Each network action builds a
 * helper Runnable, starts it on a new Thread and passes it mRespHandler. ImagePagerHandler
 * switches on the Message what code to dismiss the progress dialog, show a toast or update the
 * current page. Every action reads the page the pager shows now through getCurrentItem and works
 * on the shared mBlessingPics list. Account actions first check DatabaseHelper for a current user
 * and otherwise offer a sign-up or login dialog, while storage actions first check the
 * write-storage permission. The settings dialog stores a morning hour in shared preferences and
 * schedules or cancels a daily repeating alarm from it.
 */
package com.priralin.dailyconfesson;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.adapters.ImagePagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.webhelpers.AddCommentHelper;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.GetBlessingPictureHelper;
import com.priralin.dailyconfesson.webhelpers.GetLikeHelper;
import com.priralin.dailyconfesson.webhelpers.LikePictureHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;
import com.priralin.dailyconfesson.webhelpers.UnlikePictureHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the single click listener for the buttons and the comment box registered in onCreate,
 * dispatching on view id in onClick.
 */
public class ImagePagerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Start index taken from the launching intent, or -1 when absent. It is used only to pick the
     * first page; after that, the pager's getCurrentItem decides which picture an action targets.
     */
    private int mCurrentPosition;
    private ViewPager mImagesPager;
    /**
     * Result of the most recent storage permission check. onCreate and each save, wallpaper and
     * share press recompute it instead of relying on an earlier value.
     */
    boolean hasPermission;
    private LinearLayout mBottomLayout;
    private LinearLayout mTopContainer;
    private LinearLayout mImageCommentsContainer;
    private LinearLayout mRightBlockContainer;
    private LinearLayout mAdContainer;
    private LinearLayout mLandscapeScrollContainer;
    private RelativeLayout mCommentsContainer;
    private RelativeLayout mPagerScrollContainer;
    private ImagePagerAdapter mImagePagerAdapter;
    private ImagePagerPageChangeListener mPageChangeListener;
    private ImagePagerHandler mRespHandler;
    /**
     * Pictures backing the pager. When the screen is opened from the popular list, this is the
     * same list object as FragmentPopular.mBlessingPics, not a copy, so like and comment changes
     * made here happen to those same picture objects.
     */
    private ArrayList<BlessingPicture> mBlessingPics;
    private ImageButton mSaveImageBtn;
    private ImageButton mLikeImageBtn;
    private ImageButton mSetAsWallpaperBtn;
    private ImageButton mShareImageBtn;
    private ImageButton mMenuBtn;
    private ImageButton mArchivesBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mSettingsBtn;
    private TextView mLikesCountTV;
    private ImageView mLikesCountImage;
    private EditText mCommentEt;
    /**
     * Replaced on every prepareAndShowProgressDialog call, so the handler's dismiss calls always
     * act on the most recently shown dialog.
     */
    private ProgressDialog mProgressDialog;
    private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;
    private AdView mAdView;
    /**
     * Holds the last permission dialog shown so onRequestPermissionsResult can forward results to
     * it. It stays null when the permission was already granted and no action has asked since.
     */
    PermissionFragment permissionFragment;


    /**
     * Reacts only to the keyboard's Done action. It checks connectivity before posting, and
     * returning false in every branch leaves the event unconsumed, so the editor's default Done
     * handling still runs.
     */
    private TextView.OnEditorActionListener mCommentActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Make sure there's a network connection
                if ( ! Device.isOnline()) {
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_no_connection),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }

                postComment();
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle saveInstanceState) {
        // The offline check runs before setContentView and returns at once, because everything
        // after it binds and dereferences views that would not exist yet.
        super.onCreate(saveInstanceState);

        // Make sure there's a network connection
        if ( ! Device.isOnline()) {
            Toast.makeText(this, getString(R.string.text_no_connection),
                    Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        this.setContentView(R.layout.image_pager_activity);

        mImagesPager = (ViewPager) findViewById(R.id.images_pager);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_container);
        mCommentsContainer = (RelativeLayout) findViewById(R.id.post_comment_container);
        mTopContainer = (LinearLayout) findViewById(R.id.image_pager_top_container);
        mImageCommentsContainer = (LinearLayout) findViewById(R.id.image_comments_container);
        mRightBlockContainer = (LinearLayout) findViewById(R.id.right_block);
        mPagerScrollContainer = (RelativeLayout) findViewById(R.id.pager_scroll_container);
        mAdContainer = (LinearLayout) findViewById(R.id.ad_container);
        mLandscapeScrollContainer = (LinearLayout) findViewById(R.id.landscape_pager_scroll_container);

        mCommentEt = (EditText) findViewById(R.id.comment_et);
        mSaveImageBtn = (ImageButton) findViewById(R.id.save_btn);
        mLikeImageBtn = (ImageButton) findViewById(R.id.like_btn);
        mSetAsWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
        mShareImageBtn = (ImageButton) findViewById(R.id.share_btn);
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
        mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
        mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
        mLikesCountImage = (ImageView) findViewById(R.id.likes_count_image);
        mLikesCountTV = (TextView) findViewById(R.id.image_likes_count);
        mAdView = (AdView) findViewById(R.id.adView);

        mSaveImageBtn.setOnClickListener(this);
        mLikeImageBtn.setOnClickListener(this);
        mSetAsWallpaperBtn.setOnClickListener(this);
        mShareImageBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mArchivesBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mCommentEt.setOnClickListener(this);
        // Without a signed-in user the box cannot take focus, so a tap reaches onClick and opens
        // the sign-up or login dialog instead of the keyboard. onResume restores focus once a user
        // exists.
        if ( ! DatabaseHelper.getInstance().hasCurrentUser()) {
            mCommentEt.setFocusable(false);
        }
        mCommentEt.setOnEditorActionListener(mCommentActionListener);

        Intent intent = getIntent();
        // A missing extra yields -1, which makes prepareViewPager skip all pager setup.
        mCurrentPosition = intent.getIntExtra("image_position_extra", -1);
        // Pictures opened from the popular list are read from the fragment's static field instead
        // of being passed through the intent as parcelables.
        if (intent.getBooleanExtra("IS_FROM_POPULAR", false)) {
            mBlessingPics = FragmentPopular.mBlessingPics;
        } else {
            mBlessingPics = intent.getParcelableArrayListExtra(
                    "pics_array_extra");
        }

        // Created on the main thread with the no-argument constructor, so it binds to the main
        // Looper. handleMessage can therefore touch views even though every helper runs on a
        // worker thread.
        mRespHandler = new ImagePagerHandler();


        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ImagePagerActivity.this,PrivacyPolicyActivity.class));

            }
        });



        // Asks for storage access up front when it is missing. A denial only shows a toast, and
        // each storage action checks the permission again when pressed.
        hasPermission = (ContextCompat.checkSelfPermission(ImagePagerActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {

            permissionFragment = new PermissionFragment(new PermissionListener() {
                @Override
                public void onPermissionGrant() {

                }

                @Override
                public void onPermissionDeny() {
                    Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();

                }
            });
            permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
        }

        // Must run after mBlessingPics and mCurrentPosition are set from the intent, since it
        // indexes the list with that position.
        prepareViewPager();

        // Ad-driven layout changes happen later, inside the listener, and only when an ad actually
        // loads.
        initAdMob();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the low 16 bits of the request code are kept before it is passed on, to both the
        // superclass and the permission fragment. For example, 0x10003 becomes 3.
        super.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        if (permissionFragment != null)
            permissionFragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
    }

    private void initAdMob() {
        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The listener is attached right after loadAd. onAdLoaded runs only on success, so a
        // failed load leaves the ad container and ad view visibility unchanged.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdContainer.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);

                // Waits for the next layout pass so the bottom bar's height is measured after the
                // visibility changes above.
                mBottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first so the margin is applied only
                                // once. Older releases name the removal method differently, hence
                                // the version branch.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                    mBottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                else
                                    mBottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // This height becomes the bottom margin of the scroll container,
                                // which then stops that far above its parent's bottom edge. For
                                // example, a 180 px bar gives a 180 px margin.
                                int bottomLayoutHeight = mBottomLayout.getHeight();

                                // Landscape and portrait use different scroll containers, so only
                                // one is adjusted. Both casts assume the container sits in a
                                // FrameLayout.
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLandscapeScrollContainer.getLayoutParams();
                                    lp.bottomMargin = bottomLayoutHeight;
                                    mLandscapeScrollContainer.setLayoutParams(lp);
                                    mLandscapeScrollContainer.invalidate();
                                    return;
                                }

                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPagerScrollContainer.getLayoutParams();
                                lp.bottomMargin = bottomLayoutHeight;
                                mPagerScrollContainer.setLayoutParams(lp);
                                mPagerScrollContainer.invalidate();
                            }
                        }
                );

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Make sure there's a network connection
        if ( ! Device.isOnline()) {
            Toast.makeText(this, getString(R.string.text_no_connection),
                    Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        // Enable comment box if user has logged in or registered
        if ( ! DatabaseHelper.getInstance().hasCurrentUser()) {
            mCommentEt.setFocusable(false);
        } else {
            mCommentEt.setFocusable(true);
            mCommentEt.setFocusableInTouchMode(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // Checked on every press because the permission can change while the screen is
                // open. When a dialog is needed, its grant callback performs the save.
                hasPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            saveImageOnDevice();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();

                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                } else {
                    saveImageOnDevice();
                }
                break;

            case R.id.like_btn:
                // Check if user has signed up or registered
                if ( ! DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    checkUserLikedPicture();
                }
                break;

            case R.id.wallpaper_btn:
                // Same permission pattern as saving; on grant, the wallpaper confirmation dialog
                // opens.
                hasPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            showSetWallpaperDialog();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();

                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                } else {
                    showSetWallpaperDialog();
                }
                break;

            case R.id.share_btn:
                // Same permission pattern again; on grant, the share request starts.
                hasPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            shareImage();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();

                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                } else {
                    shareImage();
                }
                break;

            case R.id.menu_btn:
                showRightBlock();
                break;

            case R.id.archive_btn:
                showArchives();
                break;

            case R.id.register_btn:
                // With no user, the same choice dialog as the other account actions appears. With
                // a user, SignupActivity opens with layout value 3.
                if ( ! DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    startSignupActivity(3);
                }
                break;

            case R.id.settings_btn:
                showSettingsDialog();
                break;

            case R.id.comment_et:
                // Does nothing when a user exists; the tap then just interacts with the focusable
                // box.
                if ( ! DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                }
                break;
        }
    }

    private void prepareViewPager() {
        // A negative position, the intent default, leaves the pager without an adapter and shows
        // no likes or comments.
        if (mCurrentPosition >= 0) {
            // Clamps a position past the end to the last index. For example, 7 with five pictures
            // becomes 4.
            if (mCurrentPosition >= mBlessingPics.size())
                mCurrentPosition = mBlessingPics.size() -1;

            mImagePagerAdapter = new ImagePagerAdapter(this, mBlessingPics);
            mImagesPager.setAdapter(mImagePagerAdapter);
            mImagesPager.setCurrentItem(mCurrentPosition);

            // The listener is attached after setCurrentItem, so the first page's comments and
            // likes are filled in directly below instead of through onPageSelected.
            mPageChangeListener = new ImagePagerPageChangeListener();
            mImagesPager.setOnPageChangeListener(mPageChangeListener);

            // Show comments for current picture
            BlessingPicture bPic = mBlessingPics.get(mCurrentPosition);
            setCommentsForPicture(bPic);
            setLikesForPicture(bPic);

            // Sizes the pager against the comment box once layout is known, in portrait only.
            setImagePagerHeight();
        }
    }

    private void setCommentsForPicture(BlessingPicture bp) {
        // Hands the inflater and the single shared comments container to the picture itself. The
        // same container is reused for every page.
        bp.updateItself(LayoutInflater.from(this), mImageCommentsContainer);

    }

    private void setLikesForPicture(BlessingPicture bp) {
        // A count of zero hides both the icon and the number. Otherwise both are shown, so a count
        // of 3 displays the text "3".
        if (bp.getLikesCount() == 0) {
            mLikesCountImage.setVisibility(View.GONE);
            mLikesCountTV.setVisibility(View.GONE);
        } else {
            mLikesCountImage.setVisibility(View.VISIBLE);
            mLikesCountTV.setVisibility(View.VISIBLE);
            mLikesCountTV.setText(String.valueOf(bp.getLikesCount()));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Only forwards to the superclass; all of the screen's setup is in the one-argument
        // onCreate.
        super.onCreate(savedInstanceState, persistentState);
    }


    /**
     * Most cases close the progress dialog opened by the action that started the request, then add
     * a toast or update the current page.
     */
    private class ImagePagerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 4:
                    // msg.obj must be a BlessingPicture. Its comments replace those of the picture
                    // shown now, and addNewCommentToLayout then adds the first of them to the
                    // view.
                    BlessingPicture reloadedPic = (BlessingPicture) msg.obj;
                    BlessingPicture bp = mBlessingPics.get(mImagesPager.getCurrentItem());
                    bp.setNewCommentsList(reloadedPic.getComments());
                    addNewCommentToLayout();
                    break;

                case 7:
                    // Clears the box, then starts a GetBlessingPictureHelper for the current
                    // picture's show date and time, with this handler. The progress dialog stays
                    // open here; addNewCommentToLayout is what dismisses it.
                    mCommentEt.setText("");

                    // Reload the picture to get its updated comments
                    BlessingPicture blessingPic = mBlessingPics.get(mImagesPager.getCurrentItem());
                    GetBlessingPictureHelper helper = new GetBlessingPictureHelper(blessingPic.getShowDate(),
                            blessingPic.getShowTime(), mRespHandler);
                    Thread t = new Thread(helper);
                    t.start();
                    break;

                case 6:
                    // Ends the comment dialog with an error toast; the typed text stays in the
                    // box.
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_error_comment),
                            Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    mProgressDialog.dismiss();
                    break;

                case 30:
                    // Cases 30 and 31 start the second request of the like flow. Neither method
                    // opens a dialog, so the one from checkUserLikedPicture stays visible until a
                    // later case dismisses it.
                    unlikePicture();
                    break;

                case 31:
                    likePicture();
                    break;

                case 8:
                    mProgressDialog.dismiss();

                    //Add like to blessing picture and update display
                    int index = mImagesPager.getCurrentItem();
                    BlessingPicture bPic = mBlessingPics.get(index);
                    bPic.addLike();
                    setLikesForPicture(bPic);

                    Intent showButtonsIntent = new Intent("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
                    sendBroadcast(showButtonsIntent);
                    break;

                // Both codes share the same error toast and dismissal.
                case 9:
                case 32:
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_like_error),
                            Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                    break;

                case 28:
                    mProgressDialog.dismiss();
                    // Mirrors case 8: removes one like locally and redraws the count for the
                    // picture shown now.
                    int unlikedIndex = mImagesPager.getCurrentItem();
                    BlessingPicture unlikedPic = mBlessingPics.get(unlikedIndex);
                    unlikedPic.unlike();
                    setLikesForPicture(mBlessingPics.get(mImagesPager.getCurrentItem()));
                    break;

                case 29:
                    mProgressDialog.dismiss();
                    break;

                case 14:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_set_wallpaper_error),
                            Toast.LENGTH_SHORT).show();

                    break;

                case 15:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_set_wallpaper_success),
                            Toast.LENGTH_SHORT).show();

                    break;

                case 13:
                    mProgressDialog.dismiss();
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_image_saved_error),
                            Toast.LENGTH_SHORT).show();
                    break;

                case 12:
                    mProgressDialog.dismiss();
                    // msg.obj carries the saved path as a String, appended directly to the success
                    // text.
                    String path = (String) msg.obj;
                    Toast.makeText(ImagePagerActivity.this, getString(R.string.text_image_saved_success) + path,
                            Toast.LENGTH_LONG).show();
                    break;

                case 26:
                    mProgressDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Only onPageSelected does work; the two scroll callbacks are empty because the interface
     * requires them.
     */
    private class ImagePagerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Refreshes the likes line and the shared comments container each time a page is selected,
         * since both show only one picture at a time.
         */
        @Override
        public void onPageSelected(int position) {
            // Show likes and comments for current picture
            BlessingPicture bp = mBlessingPics.get(position);
            setLikesForPicture(bp);
            setCommentsForPicture(bp);
        }
    }

    private void addNewCommentToLayout() {
        // Uses the page shown now and takes element 0 of that picture's comment list, so the list
        // must hold at least one comment.
        int index = mImagesPager.getCurrentItem();
        Comment c = mBlessingPics.get(index).getComments().get(0);

        // Avatar options: clear the view before loading, cache on disk, scale exactly, decode as
        // RGB_565 at 2 bytes per pixel, honor EXIF orientation, and fade in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Inflated without a parent, then inserted at index 0 so the new comment appears above the
        // existing ones.
        View commentView = getLayoutInflater().inflate(R.layout.comment_item, null, false);
        TextView commentTV = (TextView) commentView.findViewById(R.id.comment_tv);
        TextView usernameTV = (TextView) commentView.findViewById(R.id.username_tv);
        TextView dateTV = (TextView) commentView.findViewById(R.id.date_tv);
        ImageView userImageIV = (ImageView) commentView.findViewById(R.id.user_avatar_im_view);

        commentTV.setText(c.getContent());
        usernameTV.setText(c.getCommentUser().getUsername());
        dateTV.setText(c.getCreateTime());
        // The loading callbacks are empty, so a failed avatar load just leaves the view cleared by
        // resetViewBeforeLoading.
        ImageLoader.getInstance().displayImage(c.getCommentUser().getAvatarUrl(),
                userImageIV, options, new SimpleImageLoadingListener() {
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
        mImageCommentsContainer.addView(commentView, 0);
        // Closes the progress dialog that postComment opened.
        mProgressDialog.dismiss();
    }

    private void setImagePagerHeight() {
        // In landscape the pager keeps its layout height, and this method does nothing.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }


        // Two nested one-shot layout listeners are used. The outer one measures the scroll
        // container, and the inner one then waits for the comment box before sizing the pager.
        mPagerScrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            mPagerScrollContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            mPagerScrollContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Captured by the inner listener and used after the comment box is
                        // measured.
                        int totalHeight = mPagerScrollContainer.getHeight();

                        ViewTreeObserver vto = mCommentsContainer.getViewTreeObserver();
                        // Adding a listener to an observer that is no longer alive throws, so the
                        // add is guarded.
                        if (vto.isAlive()) {
                            vto.addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                                mCommentsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            else
                                                mCommentsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                            int commentContainerHeight = mCommentsContainer.getHeight();

                                            ViewGroup.LayoutParams lp = mImagesPager.getLayoutParams();
                                            // The pager gets whatever height the comment box
                                            // leaves. For example, 1200 px total minus a 260 px
                                            // box gives 940 px.
                                            lp.height = totalHeight - commentContainerHeight;
                                            mImagesPager.setLayoutParams(lp);
                                            mCommentsContainer.invalidate();
                                        }
                                    });

                        }
                    }
                });
    }

    private void showRightBlock() {
        // Each press of the menu button flips the right block between visible and gone.
        if (mRightBlockContainer.getVisibility() == View.GONE) {
            mRightBlockContainer.setVisibility(View.VISIBLE);
        } else {
            mRightBlockContainer.setVisibility(View.GONE);
        }
    }

    private void showArchives() {
        Intent i = new Intent(this, ArchiveActivity.class);
        startActivity(i);
    }

    private void showSetWallpaperDialog() {
        final Dialog wallpaperDialog = new Dialog(ImagePagerActivity.this);
        wallpaperDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wallpaperDialog.setContentView(R.layout.set_wallpaper_dialog);

        Button setBtn = (Button) wallpaperDialog.findViewById(R.id.set_wallpaper_yes_btn);
        Button cancelButton = (Button) wallpaperDialog.findViewById(R.id.set_wallpaper_no_btn);

        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the request starts, so the progress dialog from
                // setImageAsWallpaper is the only dialog on screen.
                wallpaperDialog.dismiss();

                // Set image as wallpaper
                setImageAsWallpaper();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallpaperDialog.dismiss();
            }
        });

        wallpaperDialog.show();
    }

    private void postComment() {
        // The trimmed text is both checked and sent, so whitespace-only input counts as empty.
        String text = mCommentEt.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, getString(R.string.text_enter_comment),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if entered text has any of banned words
        String lowerCaseText = text.toLowerCase();
        for (String str : Constants.bannedWords) {
            if (lowerCaseText.contains(str)) {
                return;
            }
        }


        // Relies on the box being focusable only when a user exists, so getCurrentUser has an id
        // to read.
        int index = mImagesPager.getCurrentItem();
        BlessingPicture bp = mBlessingPics.get(index);
        CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
        // The dialog is shown before the thread starts, so even a very fast reply finds it there
        // to dismiss.
        prepareAndShowProgressDialog();
        AddCommentHelper helper = new AddCommentHelper(
                String.valueOf(currentUser.getId()),
                bp.getId(),
                text,
                mRespHandler);
        Thread t = new Thread(helper);
        t.start();
    }

    /**
     * The layout value goes into what_layout_extra: 1 from the sign-up button, 2 from the login
     * button, and 3 from the register button when a user already exists.
     */
    private void startSignupActivity(int layout) {
        Intent i = new Intent(this, SignupActivity.class);
        i.putExtra("what_layout_extra", layout);
        startActivity(i);
    }

    private void likePicture() {
        // Starts without its own dialog because it runs as a follow-up to checkUserLikedPicture.
        int index = mImagesPager.getCurrentItem();
        BlessingPicture bp = mBlessingPics.get(index);
        LikePictureHelper helper = new LikePictureHelper(bp, DatabaseHelper.getInstance().getCurrentUser(), mRespHandler);
        Thread t = new Thread(helper);
        t.start();
    }

    private void checkUserLikedPicture() {
        // Opens the dialog that the rest of the like flow shares until case 8, 9, 28, 29 or 32
        // closes it.
        prepareAndShowProgressDialog();
        BlessingPicture bPic = mBlessingPics.get(mImagesPager.getCurrentItem());
        GetLikeHelper helper = new GetLikeHelper(bPic, DatabaseHelper.getInstance().getCurrentUser(),
                mRespHandler);
        Thread t = new Thread(helper);
        t.start();
    }

    private void unlikePicture() {
        BlessingPicture bp = mBlessingPics.get(mImagesPager.getCurrentItem());
        UnlikePictureHelper helper = new UnlikePictureHelper(
                bp, DatabaseHelper.getInstance().getCurrentUser(), mRespHandler);
        Thread t = new Thread(helper);
        t.start();
    }

    private void saveImageOnDevice() {
        prepareAndShowProgressDialog();
        int index = mImagesPager.getCurrentItem();
        BlessingPicture bp = mBlessingPics.get(index);
        // Passes the picture's short name and URL. Case 12 or 13 in the handler ends the dialog
        // with a toast.
        DownloadImageHelper helper = new DownloadImageHelper(
                bp.getShortName(),
                bp.getUrl(),
                mRespHandler);
        Thread t = new Thread(helper);
        t.start();
    }

    private void shareImage() {
        prepareAndShowProgressDialog();
        int index = mImagesPager.getCurrentItem();
        BlessingPicture bp = mBlessingPics.get(index);
        // Unlike the save and wallpaper helpers, the share helper also receives this Activity as
        // its context.
        ShareImageHelper helper = new ShareImageHelper(
                this,
                bp.getShortName(),
                bp.getUrl(),
                mRespHandler);
        Thread t = new Thread(helper);
        t.start();
    }

    private void setImageAsWallpaper() {
        prepareAndShowProgressDialog();
        int index = mImagesPager.getCurrentItem();
        BlessingPicture bp = mBlessingPics.get(index);
        // Only runs after the user confirms in showSetWallpaperDialog. Case 14 or 15 ends the
        // dialog with a toast.
        SetImageAsWallpaperHelper helper = new SetImageAsWallpaperHelper(
                bp.getShortName(),
                bp.getUrl(),
                mRespHandler);
        Thread t = new Thread(helper);
        t.start();

    }

    private void cancelAMAlarm() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        // The PendingIntent must match the one built in registerAMAlarmManager (same receiver,
        // request code 0), or cancel() has no effect on the registered alarm.
        mAMPendingIntent = PendingIntent.getBroadcast(
                this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =
                (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mAMPendingIntent);

        SharedPreferences prefs = this.getSharedPreferences(
                "daily_verses_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This flag records that the user turned the morning alarm off. registerAMAlarmManager
        // clears it again.
        editor.putBoolean("key_am_alarm_cancelled", true);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }

    private void registerAMAlarmManager() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        // Uses the same receiver and request code 0 as cancelAMAlarm, with FLAG_UPDATE_CURRENT.
        // Registering again therefore reuses the same PendingIntent, and setRepeating replaces the
        // earlier alarm instead of adding a second one.
        mAMPendingIntent = PendingIntent.getBroadcast(
                this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sp = this.getSharedPreferences(
                "daily_verses_preferences", Context.MODE_PRIVATE);
        // Defaults to hour 9 when unset; the settings dialog writes this key just before calling
        // here.
        int morningHour = sp.getInt("morning_time", 9);

        AlarmManager am =
                (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // Targets today at the morning hour, minute 0. If that moment has passed, it moves to
        // tomorrow: at 10:30 with hour 9 the first alarm is 9:00 the next day, while at 8:00 it is
        // 9:00 today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, morningHour);
        calendar.set(Calendar.MINUTE, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP fires by wall-clock time and wakes the device, then repeats once a day from
        // the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, mAMPendingIntent);

        SharedPreferences.Editor editor = sp.edit();
        // Clears both flags together, so preferences show the alarm as set and not cancelled.
        editor.putBoolean("need_to_set_am_alarm_manager", false);
        editor.putBoolean("key_am_alarm_cancelled", false);
        editor.commit();


    }

    private void showSignUpOrLoginDialog() {
        final Dialog signupOrLoginDialog = new Dialog(this);
        signupOrLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        signupOrLoginDialog.setContentView(R.layout.register_login_dialog);
        // Tints the dialog window with the light yellow color resource.
        signupOrLoginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));

        Button signUpBtn = (Button) signupOrLoginDialog.findViewById(R.id.reg_user_btn);
        Button loginBtn = (Button) signupOrLoginDialog.findViewById(R.id.login_user_btn);

        // Each button closes the dialog before starting SignupActivity, so the dialog is gone when
        // the user returns.
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupOrLoginDialog.dismiss();
                startSignupActivity(1);
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupOrLoginDialog.dismiss();
                startSignupActivity(2);
            }
        });

        signupOrLoginDialog.show();
    }

    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(ImagePagerActivity.this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.yellow_dark)));

        final Spinner amSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
        // The spinner's entries come from am_values_arr; position 0 is the off choice handled in
        // the OK listener.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.am_values_arr));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amSpinner.setAdapter(adapter);
        SharedPreferences preferences = getSharedPreferences(
                "daily_verses_preferences", Context.MODE_PRIVATE);
        // The stored hour, default 9, is mapped to a spinner position by Helper so the dialog
        // opens on the current choice.
        int amHour = preferences.getInt("morning_time", 9);
        int amSpinnerSelection = Helper.getAMSpinnerSelection(
                getResources().getStringArray(R.array.am_values_arr),
                amHour);
        amSpinner.setSelection(amSpinnerSelection);

        Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = amSpinner.getSelectedItemPosition();
                // Position 0 cancels the daily alarm and stores 0 as the morning hour. It returns
                // early so registerAMAlarmManager is never reached.
                if (i == 0) {
                    cancelAMAlarm();
                    // Save morning time as 0;
                    SharedPreferences.Editor editor = getSharedPreferences(
                            "daily_verses_preferences",
                            Context.MODE_PRIVATE).edit();
                    editor.putInt("morning_time", 0);
                    editor.commit();
                    dialog.dismiss();
                    return;

                } else {
                    switch (i) {
                        case 0:
                            // Should not be executed
                            i = 0;
                            break;

                        default:
                            // Spinner position 0 means "off" and is handled above. Every other
                            // position maps to the hour four higher: position 1 stores hour 5, and
                            // position 3 stores hour 7. registerAMAlarmManager reads this hour back
                            // from "morning_time".
                            i += 4;
                    }
                }

                SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences",
                        Context.MODE_PRIVATE).edit();
                editor.putInt("morning_time", i);
                editor.commit();

                // Register AM alarm manager
                registerAMAlarmManager();

                dialog.dismiss();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The width is set only after show, to 250 dp converted to pixels by Helper.
        lp.width = Helper.convertDpToPx(250);
        dialog.getWindow().setAttributes(lp);

    }

    private void prepareAndShowProgressDialog() {
        // A new dialog is built on every call. It cannot be closed by the back key or an outside
        // touch, so only a handler case or addNewCommentToLayout ends it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

}
