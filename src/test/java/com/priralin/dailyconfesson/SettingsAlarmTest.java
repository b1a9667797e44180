/*
 * Checks the morning-notification setting and the screens around it. Each screen's settings dialog
 * stores an hour in shared preferences and reschedules or cancels the daily AlarmManager alarm.
 * Firing that alarm posts a notification that reopens MainActivity on today's picture. The splash
 * screen handles a missing network, and the privacy button loads a bundled HTML asset. Alarms,
 * notifications and connectivity are read and changed through Robolectric shadows of the system
 * services.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.util.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAlarmTest extends AppTestBase {

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The stored morning hour, or -1 when nothing has been saved.
     */
    int storedHour() {
        return context.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).getInt("morning_time", -1);
    }

    /** Opens the screen's settings dialog and picks the spinner position; returns what it opened on. */
    static int pickInSettings(Activity screen, int position) {
        screen.findViewById(R.id.settings_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.am_notif_spinner);
        int shown = spinner.getSelectedItemPosition();
        spinner.setSelection(position);
        dialog.findViewById(R.id.settings_ok_btn).performClick();
        return shown;
    }

    /**
     * Exactly one alarm must be scheduled: on the hour, repeating daily, and aimed at
     * DailyAMAlarmReceiver.
     */
    void assertDailyAlarmAt(int hour) {
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(DailyAMAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void settingsOnEveryScreenStoreTheHourAndSetOrCancelTheAlarm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building MainActivity alone schedules the default 9 o'clock alarm.
        assertDailyAlarmAt(9);
        // Spinner positions 1 to 6 map to hours 5 to 10, that is position + 4. So the default 9
        // opens at position 5, and picking 3 stores 7.
        assertEquals(5, pickInSettings(main, 3));
        assertEquals(7, storedHour());
        assertDailyAlarmAt(7);

        ArchiveActivity archive = ArchiveTest.openArchive();
        // The archive's dialog opens on 3, the hour 7 saved on the main screen. Position 0 stores
        // 0 and cancels the alarm.
        assertEquals(3, pickInSettings(archive, 0));
        assertEquals(0, storedHour());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        ((GridView) archive.findViewById(R.id.archives_grid)).performItemClick(null, 0, 0);
        // Month 0 of the archive's first year, then its first picture in the pager, so every
        // screen's dialog is covered.
        ArchiveGridActivity month = Robolectric.buildActivity(ArchiveGridActivity.class,
                shadowOf(archive).getNextStartedActivity()).setup().get();
        assertEquals(0, pickInSettings(month, 1));
        assertDailyAlarmAt(5);

        ((GridView) month.findViewById(R.id.archive_images_grid)).performItemClick(null, 0, 0);
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class,
                shadowOf(month).getNextStartedActivity()).setup().get();
        assertEquals(1, pickInSettings(pager, 6));
        assertEquals(10, storedHour());
        assertDailyAlarmAt(10);
    }

    @Test
    public void morningAlarmNotifiesAndOpeningItLoadsTodaysPicture() {
        // setup schedules the morning alarm, and firing it then runs the receiver once the looper
        // idles.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The channel the notification names must already be registered.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The notification reopens MainActivity, telling it to fetch the morning picture and
        // giving today's date in Helper's format.
        assertTrue(open.getBooleanExtra("get_morning_blessing_extra", false));
        assertEquals(Helper.getCurrentDate(), open.getStringExtra("alarm_date_extra"));

        // the running MainActivity, then one that the notification starts
        controller.newIntent(open);
        // Both a running activity that receives the intent and a fresh one started with it must
        // end up showing today.png. That picture is solid blue, and the typeContainer is hidden.
        for (MainActivity main : new MainActivity[]{controller.get(),
                Robolectric.buildActivity(MainActivity.class, open).setup().get()}) {
            ImageView image = main.findViewById(R.id.blessing_image);
            waitFor(() -> TodayTest.shownColour(image) == TodayActionsTest.BLUE);
            assertEquals(android.view.View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
        }
    }

    @Test
    public void offlineStartShowsNoInternetDialogWithSettingsExitAndBack() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the Settings case can bring the network back.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // 0: the Back key on the dialog
        for (int button : new int[]{R.id.txtSetting, R.id.txtExit, 0}) {
            // Cleared on each pass because the Settings case restores it.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
            SplashScreen splash = controller.get();
            // Advancing the main looper clock five seconds lets the splash's delayed steps run.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's first visible text is the no-internet message.
            assertEquals(context.getString(R.string.text_no_internet), texts(dialog.getWindow().getDecorView()).get(0));
            if (button == 0) {
                dialog.onBackPressed();
            } else {
                dialog.findViewById(button).performClick();
            }
            ShadowLooper.idleMainLooper();
            // Exit and the Back key both finish the splash; Settings instead opens the system
            // settings.
            if (button != R.id.txtSetting) {
                assertTrue(splash.isFinishing());
            } else {
                assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
                // back from the settings with the network on, the splash goes on to the app
                shadowOf(connectivity).setActiveNetworkInfo(online);
                // Pausing, stopping and restarting the splash stands for coming back from the
                // settings, so it checks the network again.
                controller.pause().stop().restart().resume();
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void privacyButtonShowsThePolicyAsset() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_privacy).performClick();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = policy.findViewById(R.id.webviewPolicy);
        // The web view is pointed at the bundled asset, and the asset itself must hold the policy
        // text.
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream asset = context.getAssets().open("privacypolicy.html")) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("Privacy Policy"));
        }
    }
}
