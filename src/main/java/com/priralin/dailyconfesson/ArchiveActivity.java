/*
 * Shows archived pictures as a grid of months for one year at a time. The list is fetched on a
 * background thread and comes back through a Handler, and the activity also sets the hour of a
 * daily morning alarm. onCreate leaves at once when offline; otherwise it binds the views, records
 * the grid size after the first layout and calls showArchives. showArchives shows a blocking
 * progress dialog and runs GetArchivePicturesHelper, which reports to mRespHandler. Message 20
 * stores the year list and builds an adapter for currentArchiveNum, which prevArchive and
 * nextArchive later move through. The settings dialog writes "morning_time" and then registers or
 * cancels the repeating alarm.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.priralin.dailyconfesson.adapters.ArchiveAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.webhelpers.GetArchivePicturesHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;

public class ArchiveActivity extends Activity implements OnClickListener{

	
	private GridView mArchivesGrid;
	private ImageButton mMenuBtn, mRegisterBtn, mSettingsBtn, mRefreshArchives;
	private ImageView mPrevArchiveBtn, mNextArchiveBtn;
	private LinearLayout mRightBlock, mAdContainer;
	
	private RelativeLayout mArchiveNavigationContainer;
	
	/**
	 * Rebuilt on every register or cancel call, so these hold only the PendingIntent from the most
	 * recent alarm change.
	 */
	private PendingIntent mAMPendingIntent;
	private Intent mAMAlarmIntent;
	
	private ProgressDialog mProgressDialog;
	private ArchiveAdapter mArchiveAdapter;
	private ArchiveResponseHandler mRespHandler;
	
	/**
	 * Set only when the handler receives message 20; the handler, prevArchive and nextArchive all
	 * index into it with currentArchiveNum.
	 */
	private ArrayList<YearArchiveHolder> mYearArchiveHolderList;
	
	/**
	 * The grid size is captured once after the first layout and passed to every ArchiveAdapter.
	 * currentArchiveNum starts at 0 and is moved only by prev/next, whose guards keep it from
	 * going below 0 or past the last list index.
	 */
	private int mGridHeight, mGridWidth, currentArchiveNum;
	
	private AdView mAdView;
	
    /**
     * Only forwards to super; all setup happens in the single-argument overload below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    	super.onCreate(savedInstanceState, persistentState);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The connectivity check runs before setContentView, so when offline no views or listeners
		// are set up and the return skips the fetch.
		if(!Device.isOnline()){
			Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		setContentView(R.layout.activity_archives);
		
		mArchivesGrid = (GridView)findViewById(R.id.archives_grid);
		mMenuBtn = (ImageButton)findViewById(R.id.menu_btn);
		mPrevArchiveBtn = (ImageView)findViewById(R.id.prev_archive_btn);
		mNextArchiveBtn = (ImageView)findViewById(R.id.next_archive_btn);
		mRegisterBtn = (ImageButton)findViewById(R.id.register_btn);
		mSettingsBtn = (ImageButton)findViewById(R.id.settings_btn);
		mRefreshArchives = (ImageButton)findViewById(R.id.refresh_archives);
		
		mArchiveNavigationContainer = (RelativeLayout)findViewById(R.id.archive_navigation_container);
		
		mRightBlock = (LinearLayout)findViewById(R.id.right_block);
		
		mAdContainer = (LinearLayout)findViewById(R.id.ad_container);
		mAdView = (AdView) this.findViewById(R.id.adView);
		
		currentArchiveNum = 0;
		
		mRespHandler = new ArchiveResponseHandler();
		mPrevArchiveBtn.setOnClickListener(this);
		mNextArchiveBtn.setOnClickListener(this);
		mMenuBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		mRefreshArchives.setOnClickListener(this);
		
		// The listener removes itself on its first call, so the width and height are read once,
		// after the grid has been laid out and has real dimensions.
		mArchivesGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
	        @Override
	        public void onGlobalLayout() {
	            mArchivesGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            
	            mGridWidth = mArchivesGrid.getWidth();
	            mGridHeight = mArchivesGrid.getHeight();
	        }
	    });
		
		findViewById(R.id.btn_privacy).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ArchiveActivity.this, PrivacyPolicyActivity.class));
			}
		});
		
		initAdMob();
		
		// The refresh button calls showArchives again; currentArchiveNum is not reset, so a reload
		// shows the same year again.
		showArchives();
	}
	 
	@Override
	public void onResume() {
		super.onResume();
		
		// Repeats the onCreate check so that returning to the activity while offline closes it.
		if(!Device.isOnline()){
			Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.menu_btn:
			showRightBlock();
			break;
			
		case R.id.prev_archive_btn:
			prevArchive();
			break;
			
		case R.id.next_archive_btn:
			nextArchive();
			break;
			
		case R.id.register_btn:
			// Without a signed-in user, a dialog offers register (layout 1) or login (layout 2); a
			// signed-in user goes straight to layout 3.
			if(!DatabaseHelper.getInstance().hasCurrentUser()){
				showSignUpOrLoginDialog();
			} else {
				startSignupActivity(3);
			}
			break;
			
		case R.id.settings_btn:
			showSettingsDialog();
			
			break;
			
		case R.id.refresh_archives:
			showArchives();
			break;
		}
	}
	
	/**
	 * The ad container stays hidden until onAdLoaded fires, so no empty ad space shows if loading
	 * fails.
	 */
	private void initAdMob(){
		AdRequest request = new AdRequest.Builder()
		 	.build();
		
		mAdView.loadAd(request);
		
		mAdView.setAdListener(new AdListener() {
		
		
			@Override
			public void onAdLoaded() {
				mAdContainer.setVisibility(View.VISIBLE);
				
				mAdView.setVisibility(View.VISIBLE);
			}
		});

	}
	
	/**
	 * Reads the tapped month from the adapter currently on the grid. If Helper.canSeeArchive
	 * rejects the year and month, it shows a toast naming the month. Otherwise the year, month
	 * text and picture list go to ArchiveGridActivity as extras.
	 */
	private OnItemClickListener mArchivesGridClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ArchivePictureHolder pictureHolder = (ArchivePictureHolder)mArchiveAdapter.getItem(position);
			
			ArrayList<BlessingPicture> archivePicturesList = pictureHolder.getArchivePictures();
			
			if(!Helper.canSeeArchive(pictureHolder.getYear(), pictureHolder.getMonthText())){
				Toast.makeText(ArchiveActivity.this, getString(R.string.text_you_cant_see_this_archive)+" "+pictureHolder.getMonthText(), Toast.LENGTH_SHORT).show();
				
				return;
			}
			
			Intent archiveGridIntent = new Intent(ArchiveActivity.this, ArchiveGridActivity.class);
			
			archiveGridIntent.putExtra("archive_year_extra", pictureHolder.getYear());
			archiveGridIntent.putExtra("archive_month_extra", pictureHolder.getMonthText());
			
			archiveGridIntent.putParcelableArrayListExtra("archive_pics_list_extra", archivePicturesList);
			
			ArchiveActivity.this.startActivity(archiveGridIntent);
		}
	};
	
	/**
	 * Toggles the side menu between VISIBLE and GONE.
	 */
	private void showRightBlock(){
		if(mRightBlock.getVisibility() == View.VISIBLE){
			mRightBlock.setVisibility(View.GONE);
		} else {
			mRightBlock.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Moves one year forward only when the current year is not the last. Example: with 3 years and
	 * currentArchiveNum 1, it goes to 2, then 2+1 equals 3, so the next arrow is hidden. The
	 * adapter is rebuilt and the click listener re-attached for the new year.
	 */
	private void nextArchive(){
		
		if((currentArchiveNum + 1) != mYearArchiveHolderList.size()){
			
			currentArchiveNum++;
			
			YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
			
			mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this, yearArchiveHolder.getArchivePictureHolderList(), mGridWidth, mGridHeight);
			
			mArchivesGrid.setAdapter(mArchiveAdapter);
			
			mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
			
			if((currentArchiveNum + 1) == mYearArchiveHolderList.size()){
				mNextArchiveBtn.setVisibility(View.GONE);
			} else {
				mNextArchiveBtn.setVisibility(View.VISIBLE);
			}
			
			mPrevArchiveBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Mirror of nextArchive. Going from index 1 to 0 hides the prev arrow. The next arrow is
	 * always shown afterwards, because stepping back leaves at least one later year.
	 */
	private void prevArchive(){
		
		if((currentArchiveNum - 1) >= 0){
			currentArchiveNum--;
			
			YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
			
			mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this, yearArchiveHolder.getArchivePictureHolderList(), mGridWidth, mGridHeight);
			
			mArchivesGrid.setAdapter(mArchiveAdapter);
			
			mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
			
			if((currentArchiveNum - 1) < 0){
				mPrevArchiveBtn.setVisibility(View.GONE);
			} else {
				mPrevArchiveBtn.setVisibility(View.VISIBLE);
			}
			
			
			mNextArchiveBtn.setVisibility(View.VISIBLE);
		}
	}
	


	/**
	 * Each call makes a new dialog and a new thread. The helper ends the wait by sending message
	 * 19 or 20 to mRespHandler, whose cases both close the dialog.
	 */
	private void showArchives(){
		prepareAndShowProgressDialog();
		
		
		GetArchivePicturesHelper archivePicturesHelper = new GetArchivePicturesHelper(mRespHandler);
		
		Thread archivePicturesThread = new Thread(archivePicturesHelper);
		archivePicturesThread.start();
	}
	
	
	/**
	 * Replaces the mProgressDialog reference each time. The dialog cannot be cancelled by back or
	 * an outside touch, so it stays until closeDialog runs.
	 */
	private void prepareAndShowProgressDialog(){
		mProgressDialog = new ProgressDialog(this);
		
		mProgressDialog.setMessage(getString(R.string.text_wait));
		
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		mProgressDialog.show();
	}
	
	
	/**
	 * Dismisses only a dialog that exists and is showing, and skips it while the activity is
	 * finishing.
	 */
	private void closeDialog(){
		if(mProgressDialog != null){
			if(mProgressDialog.isShowing()){
				if( ! isFinishing()){
					mProgressDialog.dismiss();
				}
			}
		}
	}
	
	
	
	
	/**
	 * Builds the morning-alarm dialog. The spinner is filled from am_values_arr, and its starting
	 * selection comes from the stored hour (9 if none is stored), mapped to a position by
	 * Helper.getAMSpinnerSelection.
	 */
	private void showSettingsDialog(){
		final Dialog settingsDialog = new Dialog(this);
		
		settingsDialog.setContentView(R.layout.settings_dialog);
		
		settingsDialog.setTitle( getString(R.string.text_settings) );
		
		settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
		
		
		final Spinner amSpinner = (Spinner)settingsDialog.findViewById(R.id.am_notif_spinner);
		
		
		ArrayAdapter<String> amTimeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.am_values_arr));
		
		amTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		amSpinner.setAdapter(amTimeAdapter);
		
		
		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		
		int amHour = prefs.getInt("morning_time", 9);
		
		amSpinner.setSelection( Helper.getAMSpinnerSelection(getResources().getStringArray(R.array.am_values_arr), amHour));
		
		
		Button settingsOkBtn = (Button)settingsDialog.findViewById(R.id.settings_ok_btn);
		Button settingsCancelBtn = (Button)settingsDialog.findViewById(R.id.settings_cancel_btn);
		
		settingsOkBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Position 0 turns the alarm off and stores 0 as the hour. Any other position
				// becomes an hour, for example position 3 gives hour 7.
				int amHour = 0, amSpinnerSelection ;
				
				amSpinnerSelection = amSpinner.getSelectedItemPosition();
				
				if(amSpinnerSelection == 0){
					cancelAMAlarm();
					
					SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("morning_time", 0);
					editor.commit();
					
					settingsDialog.dismiss();
					return;
				}
				else if(amSpinnerSelection != 0){
					// spinner positions after the "off" entry map to hours starting at 5
					amHour = amSpinnerSelection + 4;
				}
				else {
					amHour = amSpinnerSelection;
				}
				
				SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
			
				editor.putInt("morning_time", amHour);
				
				editor.commit();

				// registerAMAlarmManager reads "morning_time" back from preferences, so the commit
				// above must happen before this call.
				registerAMAlarmManager();
				
				
				settingsDialog.dismiss();
				
			}
		});
		
		settingsCancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingsDialog.dismiss();
				
			}
		});
		
		// The width is set to 250 dp, converted to pixels, through the window attributes after
		// show.
		settingsDialog.show();
		
		WindowManager.LayoutParams lParams = settingsDialog.getWindow().getAttributes();
		lParams.width = Helper.convertDpToPx(250);
		
		settingsDialog.getWindow().setAttributes(lParams);
	}
	
	
	
	/**
	 * A title-less dialog whose two buttons each dismiss it and open SignupActivity, passing 1 for
	 * register and 2 for login.
	 */
	private void showSignUpOrLoginDialog(){
		final Dialog signUpDialog = new Dialog(this);
		
		signUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		signUpDialog.setContentView(R.layout.register_login_dialog);
		
		signUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));
		
		Button regUserBtn = (Button)signUpDialog.findViewById(R.id.reg_user_btn);
		Button loginUserBtn = (Button)signUpDialog.findViewById(R.id.login_user_btn);
		
		regUserBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				signUpDialog.dismiss();
				startSignupActivity(1);
			}
		});
		
		loginUserBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				signUpDialog.dismiss();
				startSignupActivity(2);
			}
		});
		
		signUpDialog.show();
		
	}
	
	
	/**
	 * The int is passed as "what_layout_extra": 1 from register, 2 from login, 3 when a user is
	 * already signed in.
	 */
	private void startSignupActivity(int whatLayout){
		Intent iSignup = new Intent(this, SignupActivity.class);
		iSignup.putExtra("what_layout_extra", whatLayout);
		
		startActivity(iSignup);
	}
	
	
	private void cancelAMAlarm(){
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		// Must build a PendingIntent that matches registerAMAlarmManager's (same receiver, request
		// code 0), or AlarmManager.cancel finds nothing to cancel.
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager amAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		amAlarmManager.cancel(mAMPendingIntent);
		
		SharedPreferences dailyVersesPrefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = dailyVersesPrefs.edit();
		// Records the user's choice to turn the alarm off; registerAMAlarmManager resets this to
		// false.
		prefsEditor.putBoolean("key_am_alarm_cancelled", true);
		prefsEditor.commit();
		
	}
	
	/**
	 * Schedules the alarm for amHour:00 today, or tomorrow if that time has passed. Example: at
	 * 10:30 with hour 9, it first fires at 9:00 the next day and then every day after. It uses
	 * request code 0 and the same receiver each time, so a new call replaces the earlier alarm
	 * instead of adding another one.
	 */
	private void registerAMAlarmManager(){
		
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		SharedPreferences dailyVersesPrefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		
		int amHour = dailyVersesPrefs.getInt("morning_time", 9);
		
		AlarmManager amAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		Calendar amCalendar = Calendar.getInstance();
		amCalendar.setTimeInMillis(System.currentTimeMillis());
		amCalendar.set(Calendar.HOUR_OF_DAY, amHour);
		amCalendar.set(Calendar.MINUTE, 0);
		
		if(amCalendar.getTimeInMillis() < System.currentTimeMillis())
			amCalendar.add(Calendar.DAY_OF_MONTH, 1);
		
		
		amAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, amCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
		
		SharedPreferences.Editor editor = dailyVersesPrefs.edit();
		
		// Clears both flags, marking the alarm as set and no longer cancelled by the user.
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.commit();
		
	}
	
	
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread and can
	 * change views directly. Message 20 carries the year list in obj. Message 19 only closes the
	 * progress dialog and leaves the grid as it was.
	 */
	private class ArchiveResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 20:
				
				mYearArchiveHolderList = (ArrayList<YearArchiveHolder>)msg.obj;
				
				// Navigation arrows appear only when there is more than one year. Prev shows
				// only when the year on screen has an earlier one.
				if(mYearArchiveHolderList.size() > 1){
					mArchiveNavigationContainer.setVisibility(View.VISIBLE);
					
					mPrevArchiveBtn.setVisibility(currentArchiveNum > 0 ? View.VISIBLE : View.GONE);
				}
				
				// Uses the kept currentArchiveNum, so a refresh rebuilds the grid for the year
				// already on screen.
				YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
				
				mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this, yearArchiveHolder.getArchivePictureHolderList(), mGridWidth, mGridHeight);
				
				mArchivesGrid.setAdapter(mArchiveAdapter);
				
				mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
				
				closeDialog();
				break;
				
			case 19:
				closeDialog();
				break;
			}
		}
	}
}
