/*
 * Hosts a tab pager of blessing-picture fragments and the buttons that like, save, share or set
 * the current picture as wallpaper. Each button action starts a helper Runnable on a new thread,
 * and every helper reports back through the shared RespHandler, which updates mBlessingPicture,
 * the likes views and the progress dialog on the main thread. Results that arrive while another
 * app is on top are copied into mHeldResults and re-sent from onResume. The activity also
 * schedules a daily repeating alarm at the hour stored as morning_time, lets the settings dialog
 * change or cancel it, and uses SharedPreferences counters to decide when back presses show a
 * rate-the-app dialog.
 */
package com.priralin.dailyconfesson;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.priralin.dailyconfesson.adapters.CustomFragmentPagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Ad-frequency modes read by decideCondition; a mode with no case there, such as
	 * ONCE_EVERY_SESSION, makes it return false.
	 */
	private static final int ONCE_EVERY_SESSION = 0, ONCE_EVERY_24_HOURS = 1, TWICE_EVERY_24_HOURS= 2;
	/**
	 * Fixed mode, so decideCondition always takes the moreThan24Hours path.
	 */
	private static final int CONDITION=ONCE_EVERY_24_HOURS;
	/**
	 * Pager positions in selection order, seeded with 0 in onCreate and pushed by the page-change
	 * listener while mSaveFragmentToHistory is true.
	 */
	private Stack<Integer> mFragmentsStack;
	/**
	 * hasPermission is re-read from the system before each save, share or wallpaper action rather
	 * than trusted from onCreate.
	 */
	private boolean mSaveFragmentToHistory,hasPermission;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip mTabStrip;
	private ImageButton mArchivesBtn, mRegisterBtn, mMenuBtn, mLikeBtn;
	private ImageButton mSettingsBtn, mSaveBtn, mWallpaperBtn, mShareBtn;
	private ImageView mLikesCountImage;
	private AdView mAdView;
	
	/**
	 * Set true after RespHandler handles any message, so onResume then dismisses a progress dialog
	 * that is still showing.
	 */
	private boolean shouldDismissDialog = false;
	private TextView mLikesCountTv;
	private BlessingPicture mBlessingPicture;
	private ProgressDialog mProgressDialog;
	private RespHandler mRespHandler;
	/**
	 * Copies of handler messages received while the app was not on top, replayed and cleared in
	 * onResume.
	 */
	private ArrayList<Message> mHeldResults = new ArrayList<Message>();
	private FragmentViewPagerChangeListener mFragmentViewPageChangeListener;
	private LinearLayout mRightBlock, mBottomContainer, mButtonsBlock;
	private LinearLayout mAdContainer;
	/**
	 * Static, so it outlives this activity instance; it gates the bottom buttons in
	 * ImageClickReceiver and is reset on every exit path.
	 */
	private static boolean mImageLoaded = false;
	private RelativeLayout mSplashScreenContainer;
	private PendingIntent mAMPendingIntent;
	private Intent mAMAlarmIntent;
	private Spinner mAMSpinner;
	private static final String MY_PREFS_NAME = "PREF_RATE_APP";
	private static final String AD_LAST_SHOWN = "ad_last_shown";
	private static final String ADS_SHOWN = "ads_shown";
	/**
	 * 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long TIME_LIMIT = (1000L*60L*60L*24L); // 24 Hours
	private ImageClickReceiver mImageClickReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * Static counter for the double-press exit: 0 means the next press only warns, 1 means the
	 * next press finishes the activity.
	 */
	public static int backPress = 0;
	/**
	 * Holds the most recently shown permission dialog so onRequestPermissionsResult can forward
	 * results to it.
	 */
	PermissionFragment permissionFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// Without storage write permission the permission dialog is shown at start; granting does
		// nothing more here, while denying shows a toast.
		hasPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasPermission) {
			permissionFragment = new PermissionFragment(new PermissionListener() {
				@Override
				public void onPermissionGrant() {

				}

				@Override
				public void onPermissionDeny() {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg),
							Toast.LENGTH_LONG).show();
				}
			});
			permissionFragment.show(getSupportFragmentManager(),"frag_Permission");

		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mTabStrip.setDividerColor(getResources().getColor(R.color.blue_dark));
		mTabStrip.setIndicatorColor(getResources().getColor(R.color.white));
		mTabStrip.setUnderlineColor(getResources().getColor(R.color.yellow_dark));
		mTabStrip.setShouldExpand(true);
		// Right block buttons
		mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
		mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);

		

		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mLikeBtn = (ImageButton) findViewById(R.id.like_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		mSaveBtn = (ImageButton) findViewById(R.id.save_btn);
		mWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
		mShareBtn = (ImageButton) findViewById(R.id.share_btn);
		mLikesCountImage = (ImageView) findViewById(R.id.likes_count_image);
		mLikesCountTv = (TextView) findViewById(R.id.image_likes_count);
		mRightBlock = (LinearLayout) findViewById(R.id.right_block);

		mSplashScreenContainer = (RelativeLayout) findViewById(R.id.splash_screen_container);

		mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		mButtonsBlock = (LinearLayout) findViewById(R.id.buttons_block);
		mAdContainer = (LinearLayout) findViewById(R.id.ad_container);
		mAdView = (AdView) findViewById(R.id.adView);
		// Setup handlers
		mArchivesBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mMenuBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mLikeBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mWallpaperBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);

		CustomFragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		mTabStrip.setViewPager(mViewPager);
		// Keeps up to four pages on each side of the current one alive, so the page 0 fragment
		// stays attached for the tag lookups used in setBlessingPicture, onBackPressed and
		// setFragmentScrollToTop.
		mViewPager.setOffscreenPageLimit(4);
		mFragmentViewPageChangeListener = new FragmentViewPagerChangeListener();
		// The listener is set on the tab strip, which forwards page changes from the pager it was
		// bound to just above.
		mTabStrip.setOnPageChangeListener(mFragmentViewPageChangeListener);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
		// Created on the main thread, so every helper thread that posts to it has its results
		// handled on the UI thread.
		mRespHandler = new RespHandler();

		Intent i = getIntent();
		if (i != null) {
			// A launch carrying get_morning_blessing_extra loads the picture for alarm_date_extra
			// and jumps to page 0.
			if (i.hasExtra("get_morning_blessing_extra")) {
				String alarmDate = i.getStringExtra("alarm_date_extra");
				getMorningBlessingPicture(alarmDate);
				mViewPager.setCurrentItem(0);
			}
			else {
				if (showSplashScreen()) {
					mSplashScreenContainer.setVisibility(View.VISIBLE);
					// After 5000 ms the splash view is hidden and show_splash_screen is stored as
					// false.
					mSplashScreenContainer.postDelayed(new Runnable() {
						@Override
						public void run() {
							// This method will be executed once the timer is over
							mSplashScreenContainer.setVisibility(View.GONE);
							SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
							editor.putBoolean("show_splash_screen", false);
							editor.commit();
						}
					}, 5000); // after 5 seconds will execute.
				}
			}
		}

		// need_to_set_am_alarm_manager defaults to true, so the first launch schedules the alarm
		// and registerAMAlarmManager then clears the flag, which keeps later launches from
		// rescheduling it.
		if (needToActivateAMAlarmManager()) {
			registerAMAlarmManager();
		}
		
		mSaveFragmentToHistory = true;
		mFragmentsStack = new Stack<Integer>();
		mFragmentsStack.push(0);
		// The receiver is only created and its filter filled here; it is registered in onResume
		// and unregistered in onPause.
		mImageClickReceiver = new ImageClickReceiver();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
		mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
		findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
			}
		});
		initAdMob();

	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// keep only the lower 16 bits of the request code
		String binaryCode = Integer.toBinaryString(requestCode);
		// toBinaryString gives up to 32 digits, and only the last 16 are kept; e.g. 65537 is
		// "10000000000000001", whose last 16 digits parse back to 1. A negative code always yields
		// 32 digits, so the result still falls in 0 to 65535.
		String lowBits = binaryCode.substring(Math.max(binaryCode.length() - 16, 0));

		requestCode = Integer.parseInt(lowBits, 2);

		// The reduced code goes to both the activity and the current permission dialog, so the
		// dialog sees the low 16-bit code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissionFragment != null) {
			permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}
	/**
	 * The ad container stays hidden until an ad has loaded; then it and the AdView are shown and
	 * page 0 is scrolled to the top.
	 */
	private void initAdMob() {

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdContainer.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.VISIBLE);
				setFragmentScrollToTop();
			}
		});
	}

	/**
	 * Finds the page 0 fragment by the "android:switcher:<pager id>:<item id>" tag that
	 * FragmentPagerAdapter gives its pages. Any failure, such as a fragment not yet attached and
	 * so null, is swallowed and nothing scrolls.
	 */
	private void setFragmentScrollToTop() {
		try {
			CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
			FragmentTodayBlessing fragmentTodayBlessing = (FragmentTodayBlessing)
					getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager
							.getId() + ":" + adapter.getItemId(0));
			fragmentTodayBlessing.scrollToTop();
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Offline resumes show a toast and call finish(), but the rest of this method still runs.
		if (!Device.isOnline()) {
			Toast.makeText(MainActivity.this, getResources().getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// Paired with unregisterReceiver in onPause, so broadcasts are only handled while the
		// activity is in the foreground.
		registerReceiver(mImageClickReceiver, mIntentFilter);
		
		// results that came while another app was on top
		for (Message held : mHeldResults) {
			// Each held message is already a copy made in RespHandler, so it can be sent again
			// here.
			mRespHandler.sendMessage(held);
		}
		mHeldResults.clear();
		
		// The likes badge belongs to page 0 only, so it is hidden when another page is current.
		if (mViewPager.getCurrentItem() != 0) {
			mLikesCountImage.setVisibility(View.GONE);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing() && shouldDismissDialog) {
			mProgressDialog.dismiss();
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike onResume, this returns at once after finishing when offline.
		if (!Device.isOnline()) {
			Toast.makeText(MainActivity.this, getResources().getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		if (intent.hasExtra("get_morning_blessing_extra")) {
			String alarmDate = intent.getStringExtra("alarm_date_extra");
			getMorningBlessingPicture(alarmDate);
			mViewPager.setCurrentItem(0);
			// The bottom buttons are shown straight away here, without waiting for mImageLoaded.
			mButtonsBlock.setVisibility(View.VISIBLE);
		}
		
	
	}
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mImageClickReceiver);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		
	}
	@Override
	public void onBackPressed() {
		// key_user_liked_app is set true only by the Rate button, and once set the rate prompt is
		// never offered again.
		boolean userliked = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).getBoolean("key_user_liked_app", false);
		CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
		FragmentTodayBlessing fragmentTodayBlessing = (FragmentTodayBlessing)getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + adapter.getItemId(0));
		// If the today fragment's split view is hidden, back restores it and hides the buttons
		// instead of leaving.
		if(fragmentTodayBlessing.isSplitVisible()){

			if(!userliked) {
				SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
				String appShownDate = prefs.getString("rate_app_date", null);
				// rate_app_date is written only by "Not now"; until that happens every back press
				// from the split view shows the rate dialog.
				if(appShownDate!=null) {
					// Gap in days before showing the dialog again; it starts at 3 and steps 3→7→30
					// each time the dialog is shown, then stays at 30. For example, a
					// rate_app_date four days old with a gap of 3 shows the dialog and stores 7.
					int diffToShowDialog = prefs.getInt("diff_to_show_dialog", 3);
					Utils.getDaysDiff(appShownDate, Utils.getCurrentDate());
					if(Utils.getDaysDiff(appShownDate,Utils.getCurrentDate())>=diffToShowDialog) {
						SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
						if (diffToShowDialog>=3 && diffToShowDialog<7) {
							editor.putInt("diff_to_show_dialog", 7);
						} else if (diffToShowDialog >=7 && diffToShowDialog<30) {
							editor.putInt("diff_to_show_dialog", 30);
						} else if (diffToShowDialog >= 30) {
							editor.putInt("diff_to_show_dialog", 30);
						}
						editor.apply();
						showRateMeDialog();
					}else{
						// Inside the gap, the first press shows a toast and starts a 2000 ms
						// window that resets backPress; a second press within it finishes the
						// activity.
						if (backPress == 0) {
							backPress++;
							Handler handler = new Handler();
							final Runnable r = new Runnable() {
								@Override
								public void run() {
									backPress =0;
								}
							};
							handler.postDelayed(r, 2000);
							Toast.makeText(this, "Press Again to exit App", Toast.LENGTH_LONG).show();
						} else {
							MainActivity.this.finish();
						}
					}
				}else{
					showRateMeDialog();
				}
			}else{
				// A user who rated the app gets the default back behaviour, with the static image
				// flag cleared first.
				mImageLoaded = false;
				super.onBackPressed();
			}
		}else{
			fragmentTodayBlessing.showSplit();
			mButtonsBlock.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.archive_btn:
			showArchives();
			break;
		case R.id.register_btn:
			// Logged-in users open the signup screen with layout 3; others choose between layout 1
			// (register) and layout 2 (login) in a dialog.
			if (DatabaseHelper.getInstance().hasCurrentUser()) {
				startSignupActivity(3);
			} else {
				showSignUpOrLoginDialog();
			}

			break;
		case R.id.menu_btn:
			showHideRightBlock();
			break;
		case R.id.like_btn:
			if (DatabaseHelper.getInstance().hasCurrentUser()) {
				// Starts a check of whether the user already liked the picture; RespHandler turns
				// code 30 into an unlike and 31 into a like.
				checkUserLikedPicture();
			} else {
				showSignUpOrLoginDialog();
			}
			break;
		case R.id.settings_btn:
			showSettingsDialog();
			break;
		case R.id.wallpaper_btn:
			if (!Device.isOnline()) {
				Toast.makeText(MainActivity.this, getString(R.string.text_no_connection),
						Toast.LENGTH_SHORT).show();
				return;
			}

			 // Wallpaper, share and save follow the same pattern: offline returns at once, a
			 // missing permission shows a PermissionFragment whose grant callback runs the action,
			 // otherwise the action runs directly.
			 hasPermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

			if (!hasPermission) {
				// Replacing the field makes onRequestPermissionsResult forward to this new dialog.
				permissionFragment = new PermissionFragment(new PermissionListener() {
					@Override
					public void onPermissionGrant() {
						showSetWallpaperDialog();
					}

					@Override
					public void onPermissionDeny() {
						Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg),
								Toast.LENGTH_LONG).show();
					}
				});
				permissionFragment.show(getSupportFragmentManager(),"frag_Permission");

			} else {
				showSetWallpaperDialog();
			}

			break;
		case R.id.share_btn:
			if (!Device.isOnline()) {
				Toast.makeText(MainActivity.this, getString(R.string.text_no_connection),
						Toast.LENGTH_SHORT).show();
				return;
			}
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
						Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg),
								Toast.LENGTH_LONG).show();

					}
				});
				permissionFragment.show(getSupportFragmentManager(),"frag_Permission");

			} else {
				shareImage();
			}
			break;
		case R.id.save_btn:
			if (!Device.isOnline()) {
				Toast.makeText(MainActivity.this, getString(R.string.text_no_connection),
						Toast.LENGTH_SHORT).show();
				return;
			}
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
						Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_deny_msg),
								Toast.LENGTH_LONG).show();
					}
				});
				permissionFragment.show(getSupportFragmentManager(),"frag_Permission");

			} else {
				saveImageOnDevice();
			}

			break;
		}
	}

	/**
	 * Toggles only between GONE and VISIBLE; an INVISIBLE block is treated as visible and becomes
	 * GONE.
	 */
	private void showHideRightBlock() {
		if (mRightBlock.getVisibility() == View.GONE) {
			mRightBlock.setVisibility(View.VISIBLE);
		} else {
			mRightBlock.setVisibility(View.GONE);
		}
	}

	private void showArchives() {
		Intent archiveIntent = new Intent(this, ArchiveActivity.class);
		startActivity(archiveIntent);
	}
	
	/**
	 * A count of zero hides the badge and clears the text rather than showing "0".
	 */
	private void showLikesCount() {
		if (mBlessingPicture.getLikesCount() == 0) {
			mLikesCountImage.setVisibility(View.GONE);
			mLikesCountTv.setText("");
			return;
		}
		mLikesCountImage.setVisibility(View.VISIBLE);
		mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
	}

	/**
	 * whatLayout is passed through as what_layout_extra: 1 from the register button, 2 from login
	 * and 3 when a user is already logged in.
	 */
	private void startSignupActivity(int whatLayout) {
		Intent intent = new Intent(this, SignupActivity.class);
		intent.putExtra("what_layout_extra", whatLayout);
		startActivity(intent);
	}

	/**
	 * Dismisses any dialog still showing before opening a new one, so only one progress dialog is
	 * referenced at a time; it cannot be cancelled by back or touch.
	 */
	private void prepareAndShowProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.text_wait), false,
				false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Download result arrives as code 12 (file name in msg.obj) or 13 (error); both dismiss the
	 * progress dialog.
	 */
	private void saveImageOnDevice() {
		prepareAndShowProgressDialog();
		DownloadImageHelper helper = new DownloadImageHelper(mBlessingPicture.getShortName(),
				mBlessingPicture.getUrl(), mRespHandler);
		new Thread(helper).start();
	}

	/**
	 * Wallpaper result arrives as code 15 on success or 14 on error.
	 */
	private void setImageAsWallpaper() {
		prepareAndShowProgressDialog();
		SetImageAsWallpaperHelper helper = new SetImageAsWallpaperHelper(
				mBlessingPicture.getShortName(), mBlessingPicture.getUrl(), mRespHandler);
		new Thread(helper).start();
	}

	/**
	 * No progress dialog is shown for sharing; the helper gets this activity as its context.
	 */
	private void shareImage() {
		ShareImageHelper helper = new ShareImageHelper(this, mBlessingPicture.getShortName(),
				mBlessingPicture.getUrl(), mRespHandler);
		new Thread(helper).start();
	}

	/**
	 * Reacts to hide/show broadcasts for the bottom buttons: hide always hides the likes badge,
	 * count and buttons, while show restores the badge only when a picture with likes is set and
	 * the buttons only after an image has loaded.
	 */
	private class ImageClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION")) {
				mLikesCountImage.setVisibility(View.GONE);
				mLikesCountTv.setVisibility(View.GONE);
				mButtonsBlock.setVisibility(View.INVISIBLE);
				
			} else if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION")) {
				if(mBlessingPicture != null && mBlessingPicture.getLikesCount() > 0){
					mLikesCountImage.setVisibility(View.VISIBLE);
					mLikesCountTv.setVisibility(View.VISIBLE);
				}
				if(mImageLoaded){
					mButtonsBlock.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	private class FragmentViewPagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Page 1 hides the ad container, and every other page shows it once an ad has loaded.
			if (position == 1) {
				mAdContainer.setVisibility(View.GONE);
			} else if (mAdView.getVisibility() == View.VISIBLE) {
				mAdContainer.setVisibility(View.VISIBLE);
			}
			// Every selection is pushed while history is on, so repeated visits to the same page
			// are stacked again.
			if (mSaveFragmentToHistory) {
				mFragmentsStack.push(position);
			}
		}
	}

	/**
	 * Returns 0 until the container has been laid out.
	 */
	public int getBottomContainerHeight() {
		return mBottomContainer.getHeight();
	}

	/**
	 * Hours 0–4 fetch the previous day's morning picture and hours 5–23 fetch today's, so every
	 * hour of the day issues exactly one request.
	 */
	private void getBlessingPictureOnStart() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String currentDate = Helper.getCurrentDate();
		// go back a day and get the image if currentTime is between 00:00 and
		// 05:00
		if (hour >= 0 && hour < 5) {
			String dateValue = Helper.getPreviousDayDate();
			prepareAndShowProgressDialog();
			GetBlessingPictureHelper helper = new GetBlessingPictureHelper(dateValue,
					"morning", mRespHandler);
			new Thread(helper).start();
		} else if (hour >= 5 && hour <= 23) {
			prepareAndShowProgressDialog();
			GetBlessingPictureHelper helper = new GetBlessingPictureHelper(currentDate,
					"morning", mRespHandler);
			new Thread(helper).start();
		}
	}

	/**
	 * Shows the progress dialog and fetches the "morning" picture for the given date on a worker
	 * thread; code 4 brings the result back.
	 */
	public void getMorningBlessingPicture(String date) {
		prepareAndShowProgressDialog();
		GetBlessingPictureHelper helper = new GetBlessingPictureHelper(date,
				"morning", mRespHandler);
		new Thread(helper).start();
	}

	/**
	 * The picture is stored even when the page 0 fragment is missing, but then the likes badge is
	 * not refreshed and the picture is not written to file.
	 */
	private void setBlessingPicture(BlessingPicture picture) {
		mBlessingPicture = picture;
		
		CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter) mViewPager.getAdapter();
		FragmentTodayBlessing fragmentTodayBlessing = (FragmentTodayBlessing) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + adapter.getItemId(0));
		if (fragmentTodayBlessing == null) {
			return;
		}

		fragmentTodayBlessing.setBlessingPicture(mBlessingPicture);
		showLikesCount();
		Helper.serializePictureToFile(mBlessingPicture);
		
	}

	public class RespHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive while this activity is finishing are dropped. Those that arrive
			// while another app is on top are held until onResume hands them in again.
			if(!isAppRunning(MainActivity.this)|| isFinishing()){
				if (!isFinishing()) {
					// Message.obtain copies the message because the original is recycled once
					// handleMessage returns. A finishing activity keeps nothing.
					mHeldResults.add(Message.obtain(msg));
				}
				return;
			}
			switch (msg.what) {
			// Picture loaded: dismiss the dialog, mark the image as loaded, show the buttons, then
			// apply the picture if msg.obj holds one.
			case 4:
				try {
					if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
						mProgressDialog.dismiss();
					}
					mImageLoaded = true;
					mButtonsBlock.setVisibility(View.VISIBLE);

				} catch (Exception ex) {

				}
				BlessingPicture picture = (BlessingPicture) msg.obj;
				if (picture != null) {
					setBlessingPicture(picture);
				}
				break;
			// Like stored: the local count is incremented before the views update and
			// LIKE_PICTURE_ACTION is broadcast.
			case 8:
				mBlessingPicture.addLike();
				updateLikesCount();
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				Intent intent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
				sendBroadcast(intent);
				break;
			// Both like-related error codes show the same toast.
			case 9:
			case 32:
				Toast.makeText(getApplicationContext(), getString(R.string.text_like_error),
						Toast.LENGTH_SHORT).show();
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 5:
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 12:
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				String fileName = (String) msg.obj;
				Toast.makeText(getApplicationContext(),
						getString(R.string.text_image_saved_success) + fileName, Toast.LENGTH_LONG)
						.show();
				break;
			case 13:
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), getString(R.string.text_image_saved_error),
						Toast.LENGTH_SHORT).show();
				break;
			// Result of the like check: 30 sends an unlike request and 31 a like request on a new
			// thread, leaving the progress dialog up until the follow-up result (8, 9, 28, 29 or
			// 32) dismisses it.
			case 30:
				unlikePicture();
				break;
			case 31:
				likePicture();
				break;
			case 14:
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), getString(R.string.text_set_wallpaper_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 15:
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.text_set_wallpaper_success), Toast.LENGTH_SHORT).show();
				break;
			// Unlike stored: the local count is decremented and the same LIKE_PICTURE_ACTION
			// broadcast is sent as for a like.
			case 28:
				mBlessingPicture.unlike();
				updateLikesCount();
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				Intent unlikeIntent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
				sendBroadcast(unlikeIntent);
				break;
			case 29:
				if (mProgressDialog != null && !MainActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				break;
			}
			// Runs after every code that reaches the switch, including ones with no case, but not
			// after a held or dropped message.
			shouldDismissDialog = true;
		}
	}

	/**
	 * likePicture and unlikePicture both use the current user from DatabaseHelper and the picture
	 * shown on page 0.
	 */
	private void likePicture() {
		LikePictureHelper helper = new LikePictureHelper(mBlessingPicture, DatabaseHelper
				.getInstance().getCurrentUser(), mRespHandler);
		new Thread(helper).start();
	}

	private void checkUserLikedPicture() {
		prepareAndShowProgressDialog();
		GetLikeHelper helper = new GetLikeHelper(mBlessingPicture, DatabaseHelper.getInstance()
				.getCurrentUser(), mRespHandler);
		new Thread(helper).start();
	}

	private void unlikePicture() {
		UnlikePictureHelper helper = new UnlikePictureHelper(mBlessingPicture, DatabaseHelper
				.getInstance().getCurrentUser(), mRespHandler);
		new Thread(helper).start();
	}
	
	/**
	 * When the count is above zero this also broadcasts LIKE_PICTURE_ACTION, so codes 8 and 28
	 * then send it twice.
	 */
	private void updateLikesCount() {
		if (mBlessingPicture.getLikesCount() == 0) {
			mLikesCountImage.setVisibility(View.GONE);
			mLikesCountTv.setText("");
		} else {
			mLikesCountImage.setVisibility(View.VISIBLE);
			mLikesCountTv.setVisibility(View.VISIBLE);
			mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
			Intent intent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
			sendBroadcast(intent);
		}
	}
	
	private void showSignUpOrLoginDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_login_dialog);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.yellow_light)));
		Button regButton = (Button) dialog.findViewById(R.id.reg_user_btn);
		Button loginButton = (Button) dialog.findViewById(R.id.login_user_btn);
		regButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSignupActivity(1);
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSignupActivity(2);
			}
		});
		
		dialog.show();
	}

	
	/**
	 * Always false, so onCreate never shows the splash container.
	 */
	private boolean showSplashScreen() {
		return false;
	}

	private void cancelAMAlarm() {
		// The intent and request code 0 match registerAMAlarmManager, which lets the PendingIntent
		// match the scheduled one so cancel removes it.
		mAMAlarmIntent = new Intent(MainActivity.this, DailyAMAlarmReceiver.class);
		// Setting key_am_alarm_cancelled records that the user turned the alarm off.
		// registerAMAlarmManager resets it to false.
		mAMPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		amAlarmManager.cancel(mAMPendingIntent);
		SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
		editor.putBoolean("key_am_alarm_cancelled", true);
		editor.commit();
	}
	/**
	 * Schedules a daily RTC_WAKEUP alarm to DailyAMAlarmReceiver at morning_time (default 9) on
	 * the hour; seconds and milliseconds keep their current values.
	 */
	private void registerAMAlarmManager() {

		mAMAlarmIntent = new Intent(MainActivity.this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		int morningTime = prefs.getInt("morning_time", 9);
		AlarmManager amAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, morningTime);
		cal.set(Calendar.MINUTE, 0);
		// A time already past today moves to tomorrow; at 10:30 with morning_time 9 the first
		// alarm fires tomorrow at 9:00.
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			cal.add(Calendar.DATE, 1);
		}
		amAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
		// Clearing need_to_set_am_alarm_manager stops onCreate from rescheduling, and resetting
		// key_am_alarm_cancelled undoes cancelAMAlarm's mark.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.commit();
	}

	
	private void showRateMeDialog(){
		final Dialog dialog = new Dialog(this);

		// The layout change applies to the activity's window, not the dialog's.
		getWindow().setLayout(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rateme_dialog);
		Button btnRate = (Button)dialog.findViewById(R.id.btnRateApp);
		Button btnNotNow = (Button)dialog.findViewById(R.id.btnNotNow);
		Button btnExit = (Button)dialog.findViewById(R.id.btnExitApp);
		btnNotNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
				// Records today's date, which onBackPressed measures the day gap from.
				editor.putString("rate_app_date",Utils.getCurrentDate());
				editor.apply();
				dialog.dismiss();
			}
		});

		btnRate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
				// Stored with commit() so the flag is written before the store app opens.
				editor.putBoolean("key_user_liked_app", true);
				editor.commit();
				String appPackageName = getPackageName();
				try {
					// The market: scheme needs a store app; ActivityNotFoundException falls back
					// to the web page for the same package.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				}
				catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				mImageLoaded = false;
			}
		});
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mImageLoaded = false;
				MainActivity.this.finish();
			}
		});

		dialog.show();
	}

	private void showSetWallpaperDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_wallpaper_dialog);
		Button yesButton = (Button) dialog.findViewById(R.id.set_wallpaper_yes_btn);
		Button noButton = (Button) dialog.findViewById(R.id.set_wallpaper_no_btn);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setImageAsWallpaper();
			}
		});
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Lets the user pick the morning alarm hour or turn it off; the OK button saves morning_time
	 * and reschedules or cancels the alarm.
	 */
	private void showSettingsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_dialog);
		dialog.setTitle(getString(R.string.text_settings));
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
		mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);

		// Application of the Array to the Spinner
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(
				this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.am_values_arr));
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
		mAMSpinner.setAdapter(spinnerArrayAdapter);

		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		int amTime = prefs.getInt("morning_time", 9);
		// The saved hour is mapped back to a spinner position by Helper.getAMSpinnerSelection
		// against the same string array.
		int amSpinnerSelection = Helper.getAMSpinnerSelection(getResources().getStringArray(R.array.am_values_arr), amTime);
		mAMSpinner.setSelection(amSpinnerSelection);


		Button okButton = (Button) dialog.findViewById(R.id.settings_ok_btn);
		Button cancelButton = (Button) dialog.findViewById(R.id.settings_cancel_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedPosition = mAMSpinner.getSelectedItemPosition();
				int amTime = 0;
				// Position 0 cancels the alarm and stores morning_time as 0 without rescheduling.
				if (selectedPosition == 0) {
					cancelAMAlarm();
					SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
					editor.putInt("morning_time", 0);
					editor.commit();
					dialog.dismiss();
					return;
				}else{
					// Any other position p becomes hour p + 4, e.g. position 1 gives 5 and
					// position 4 gives 8; the ternary's else side is never reached, since p is
					// above 0 here.
					amTime = selectedPosition>0?(selectedPosition+4):selectedPosition;
				}

				SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
				editor.putInt("morning_time", amTime);
				editor.commit();
				registerAMAlarmManager();
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		// The 250 dp width is applied after show(), once the dialog window has its attributes.
		int width = Helper.convertDpToPx(250);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = width;
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Defaults to true when the flag has never been written, which makes the first launch schedule
	 * the alarm.
	 */
	private boolean needToActivateAMAlarmManager() {
		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		return prefs.getBoolean("need_to_set_am_alarm_manager", true);
	}

	public void getBlessingPictureOfDate(String date){
		getMorningBlessingPicture(date);
	}

	private boolean decideCondition(){
		switch(CONDITION){
			case ONCE_EVERY_24_HOURS: return moreThan24Hours();

			case TWICE_EVERY_24_HOURS: return lessThanTwiceWithin24Hours();
		}
		return false;
	}

	/**
	 * With no stored time the default 0 makes the difference the whole epoch time, so this returns
	 * true.
	 */
	private boolean moreThan24Hours(){
		long adLastShown = getSharedPreferences("pref", MODE_PRIVATE).getLong(AD_LAST_SHOWN, 0L);
		long diff = System.currentTimeMillis() - adLastShown;
		return diff > TIME_LIMIT;
	}

	/**
	 * Within 24 hours of the last stored time this returns true only while fewer than two ads are
	 * recorded; after the window it resets the count to 0 and returns true.
	 */
	private boolean lessThanTwiceWithin24Hours(){
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		long adLastShown = pref.getLong(AD_LAST_SHOWN, 0L);
		int adsShown = pref.getInt(ADS_SHOWN, 0);
		long diff = System.currentTimeMillis() - adLastShown;

		if(diff < TIME_LIMIT){
			return adsShown<2? true : false;
		}
		else{
			getSharedPreferences("pref", MODE_PRIVATE).edit().putInt(ADS_SHOWN, 0).apply();
			return true;
		}
	}

	/**
	 * Builds a countdown of sec seconds ticking every second, with empty callbacks; it is started
	 * only when Constants.adsInterstitial is false.
	 */
	public void requestNewInterstitial(int sec) {
		CountDownTimer countDownTimer;

		countDownTimer = new CountDownTimer(sec * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
			}
		};
		if (Constants.adsInterstitial){
			countDownTimer.cancel();
		}else{
			countDownTimer.start();
		}
	}

	/**
	 * Compares the package of the top activity in the first task returned by getRunningTasks with
	 * this app's package, case-insensitively.
	 */
	private boolean isAppRunning(final Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> procInfos = activityManager
				.getRunningTasks(Integer.MAX_VALUE);
		String top = procInfos.get(0).topActivity.getPackageName();
		if (top.equalsIgnoreCase(context.getPackageName())) {
			Log.d("TAG", "AppRunning");
			return true;
		} else {
			Log.d("TAG", "AppNotRunning");
			return false;
		}
	}
}
