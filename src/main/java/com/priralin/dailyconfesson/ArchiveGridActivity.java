/*
 * Shows one month of archived pictures in a grid, sorted newest first, and lets the user open any
 * picture in a full-screen pager. The month, the year and the picture list all arrive as extras on
 * the starting Intent. The same sorted list is handed to the grid adapter and to the pager, so a
 * grid position is also a pager index. The screen also toggles a side menu, opens the archive
 * list, and routes to sign-up or login. It shows a banner ad only after the ad loads, and offers a
 * settings dialog that stores the morning hour and schedules or cancels the daily morning alarm.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Helper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ArchiveGridActivity extends Activity implements OnClickListener{

    private TextView mArchiveYear;
    private LinearLayout mRightBlock;
    private ImageButton mMenuBtn;
    private ImageButton mArchivesBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mSettingsBtn;
    private GridView mArchiveImagesGrid;
    /**
     * Comes from the starting Intent and is sorted in place in onCreate; the grid and the pager
     * both index into this one list.
     */
    private ArrayList<BlessingPicture> mBlessingPics;
    private String mYear;
    private String mMonth;
    private ImageAdapter mAdapter;

    /**
     * Rebuilt on every register and cancel call, so these always hold the last PendingIntent built
     * rather than one kept for the whole screen.
     */
    private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;

    private LinearLayout mAdContainer;
    private AdView mAdView;
    private LinearLayout mBottomContainer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_grid);

        mArchiveImagesGrid = findViewById(R.id.archive_images_grid);
        mAdContainer = findViewById(R.id.ad_container);
        mArchiveYear = findViewById(R.id.archive_grid_year_tv);
        mMenuBtn = findViewById(R.id.menu_btn);
        mArchivesBtn = findViewById(R.id.archive_btn);
        mRegisterBtn = findViewById(R.id.register_btn);
        mSettingsBtn = findViewById(R.id.settings_btn);
        mRightBlock = findViewById(R.id.right_block);
        mBottomContainer = findViewById(R.id.archives_bottom_container);
        mAdView = findViewById(R.id.adView);

        mMenuBtn.setOnClickListener(this);
        mArchivesBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);

        Intent starterIntent = getIntent();
        mYear = starterIntent.getStringExtra("archive_year_extra");
        mMonth = starterIntent.getStringExtra("archive_month_extra");
        // The list extra must be present, since it is sorted on the next line without a null
        // check.
        mBlessingPics = starterIntent.getParcelableArrayListExtra("archive_pics_list_extra");

        // Sorting has to happen before prepareGrid, because the adapter and the click listener
        // both use list order for positions.
        Collections.sort(mBlessingPics, new BlessingPictureComparator());

        findViewById(R.id.btn_privacy).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ArchiveGridActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);
            }
        });

        // The grid and the header need mYear, mMonth and the sorted list, so this runs only after
        // all three are set.
        prepareGrid();
        initAdMob();
    }




    @Override
    public void onClick(View v) {
        // The four top-bar buttons share this handler, and it dispatches on view id; any other
        // view falls to the default and does nothing.
        switch (v.getId()) {
            case R.id.menu_btn:
                showRightBlock();
                break;
            case R.id.archive_btn:
                showArchives();
                break;
            case R.id.register_btn:
                // Users without a current-user row are asked to choose sign-up or login; users who
                // already have one go straight to SignupActivity with layout value 3.
                if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                    showSignUpOrLoginDialog();
                } else {
                    startSignupActivity(3);
                }
                break;
            case R.id.settings_btn:
                showSettingsDialog();
                break;
            default:
                break;
        }
    }

    private void prepareGrid() {
        // The header reads month then year with a single space between them; a missing extra shows
        // as the text "null", because Java string concatenation turns a null reference into that
        // text.
        mArchiveYear.setText(mMonth + " " + mYear);

        // Images are cached in memory and on disk, rotated by their EXIF orientation, and decoded
        // as RGB_565, which uses 2 bytes per pixel instead of 4. The app icon is shown while each
        // image is still loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.icon)
                .build();

        mAdapter = new ImageAdapter(this, mBlessingPics, options, 1);
        mArchiveImagesGrid.setAdapter(mAdapter);
        mArchiveImagesGrid.setOnItemClickListener(mGridViewClickListener);

    }

    /**
     * Sends the whole sorted list along with the tapped position, so the pager opens on the same
     * picture the user tapped in the grid.
     */
    private OnItemClickListener mGridViewClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(ArchiveGridActivity.this, ImagePagerActivity.class);
            intent.putExtra("image_position_extra", position);
            intent.putParcelableArrayListExtra("pics_array_extra", mBlessingPics);
            startActivity(intent);
        }
    };

    /**
     * The container and the ad view stay at their layout visibility until onAdLoaded fires, so a
     * failed load never shows an empty ad area.
     */
    private void initAdMob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdContainer.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each tap flips the side menu between VISIBLE and GONE; GONE also frees the space it took in
     * the layout.
     */
    private void showRightBlock() {
        if (mRightBlock.getVisibility() == View.VISIBLE) {
            mRightBlock.setVisibility(View.GONE);
        } else {
            mRightBlock.setVisibility(View.VISIBLE);
        }
    }

    // Custom Comparator class
    class BlessingPictureComparator implements Comparator<BlessingPicture> {

        /**
         * Builds a full date-time string for each picture from its show date and show time, then
         * compares the two parsed dates in reverse order. The result is newest first.
         */
        public int compare(BlessingPicture left, BlessingPicture right) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
            try {
                // Only the exact value "morning" maps to 09-00-00, and every other show time maps
                // to 15-00-00. So on the same show date, the afternoon picture sorts ahead of the
                // morning one.
                String leftTime = left.getShowTime().equals("morning") ? "09-00-00" : "15-00-00";
                String rightTime = right.getShowTime().equals("morning") ? "09-00-00" : "15-00-00";
                Date d1 = sdf.parse(left.getShowDate() + " " + leftTime);
                Date d2 = sdf.parse(right.getShowDate() + " " + rightTime);
                return d2.compareTo(d1);
            } catch (Exception e) {

                e.printStackTrace();
            }
            // When either date string fails to parse, the exception is printed and the pair is
            // reported as left after right.
            return 1;
        }
    }

    private void showArchives() {
        Intent intent = new Intent(this, ArchiveActivity.class);
        startActivity(intent);
    }

    private void startSignupActivity(int whatLayout) {
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("what_layout_extra", whatLayout);
        startActivity(intent);
    }

    /**
     * The receiver class and request code 0 match those in registerAMAlarmManager, so this builds a
     * matching PendingIntent for cancel. The cancel is also recorded in preferences.
     */
    private void cancelAMAlarm() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(mAMPendingIntent);
        SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
        sharedPrefsEditor.putBoolean("key_am_alarm_cancelled", true);
        sharedPrefsEditor.commit();
    }

    /**
     * Schedules the morning alarm at the stored hour on the hour, repeating daily. It uses the
     * same receiver and request code 0 that cancelAMAlarm matches, so this call replaces any
     * earlier schedule.
     */
    private void registerAMAlarmManager() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sharedPrefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
        // Reads the hour the settings dialog has just committed; 9 is used when no hour was ever
        // stored.
        int amTime = sharedPrefs.getInt("morning_time", 9);

        // set alarm time to amTime o'clock
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar amCal = Calendar.getInstance();
        amCal.setTimeInMillis(System.currentTimeMillis());
        amCal.set(Calendar.HOUR_OF_DAY, amTime);
        amCal.set(Calendar.MINUTE, 0);
        // Only hour and minute are reset here. For example, with hour 9 and the current time
        // 10:30, today at 9:00 has already passed, so the first alarm moves to 9:00 tomorrow.
        if (amCal.getTimeInMillis() < System.currentTimeMillis()) {
            amCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats the alarm
        // every day after the first one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, amCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);

        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        // Records that the alarm is now set and not cancelled; cancelAMAlarm sets the opposite
        // value for the cancelled flag.
        sharedPrefsEditor.putBoolean("need_to_set_am_alarm_manager", false);
        sharedPrefsEditor.putBoolean("key_am_alarm_cancelled", false);
        sharedPrefsEditor.commit();
    }

    /**
     * Settings dialog with a single spinner for the morning notification time. OK either cancels
     * or reschedules the alarm, and Cancel just closes the dialog.
     */
    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
        final Spinner amSpinner = dialog.findViewById(R.id.am_notif_spinner);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.am_values_arr));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amSpinner.setAdapter(adapter);

        int morningHour = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).getInt("morning_time", 9);
        // The spinner's starting row comes from Helper.getAMSpinnerSelection, which receives the
        // spinner's own string array and the stored morning hour.
        amSpinner.setSelection(Helper.getAMSpinnerSelection(getResources().getStringArray(R.array.am_values_arr), morningHour));
        Button okBtn = dialog.findViewById(R.id.settings_ok_btn);
        Button cancelBtn = dialog.findViewById(R.id.settings_cancel_btn);

        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int amSelection = amSpinner.getSelectedItemPosition();

                // Position 0 turns the morning alarm off: it cancels the alarm and stores 0 as the
                // morning time.
                if (amSelection == 0) {
                    cancelAMAlarm();
                    //store to sharedPrefs morn time
                    SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
                    sharedPrefsEditor.putInt("morning_time", 0);
                    sharedPrefsEditor.commit();
                    dialog.dismiss();

                } else {
                    if (amSelection != 0) {
                        // Positions above 0 become an hour by adding 4. For example, position 1
                        // stores 5 and position 3 stores 7.
                        amSelection = amSelection + 4;
                    }

                    //store to sharedPrefs morn time
                    SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE).edit();
                    // This must be committed before registerAMAlarmManager, which reads
                    // morning_time back from preferences.
                    sharedPrefsEditor.putInt("morning_time", amSelection);
                    sharedPrefsEditor.commit();

                    registerAMAlarmManager();

                    dialog.dismiss();
                }

            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // The width is applied after show(), and it comes from Helper.convertDpToPx(250).
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = Helper.convertDpToPx(250);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Untitled dialog with two buttons; sign-up opens SignupActivity with layout value 1 and login
     * with 2, each after dismissing the dialog.
     */
    private void showSignUpOrLoginDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));

        final Button signupButton = dialog.findViewById(R.id.reg_user_btn);
        final Button loginButton = dialog.findViewById(R.id.login_user_btn);

        signupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });

        dialog.show();
    }

    /**
     * View.getHeight returns 0 until the container has been laid out, so callers get a real value
     * only after the first layout pass.
     */
    public int getBottomContainerHeight() {
        return mBottomContainer.getHeight();
    }

}
