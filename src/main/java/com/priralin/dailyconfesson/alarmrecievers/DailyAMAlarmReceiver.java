/*
 * Each time the broadcast arrives, builds an intent for MainActivity carrying today's date and
 * wraps it in a PendingIntent. It then posts a notification on a fixed channel, creating that
 * channel first on Android 8 and later. Posting with a fixed id means each morning's notification
 * replaces the previous one.
 */
package com.priralin.dailyconfesson.alarmrecievers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Helper;

/**
 * Fired by the daily morning alarm: tells the user that today's picture is ready. Opening the
 * notification brings MainActivity, which loads the picture of alarm_date_extra.
 */
public class DailyAMAlarmReceiver extends BroadcastReceiver {

    /**
     * Creating a channel with an id that already exists leaves it in place and updates only its
     * name, so doing it on every alarm is harmless.
     */
    private static final String CHANNEL_ID = "morning_blessing";
    /**
     * With a constant id, a morning notification still showing is replaced rather than joined by a
     * second one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("get_morning_blessing_extra", true);
        // The date is read when the broadcast arrives, so the activity loads the alarm day's
        // picture even if the user taps the notification later.
        mainIntent.putExtra("alarm_date_extra", Helper.getCurrentDate());
        // SINGLE_TOP makes a MainActivity already at the top receive this intent through
        // onNewIntent instead of a second instance starting.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced by the latest date.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Before that, the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.text_morning_notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // setAutoCancel removes the notification when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.text_morning_blessing))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
