/*
 * Application subclass that stores the application Context in a static field for code without its
 * own Context. It also installs MultiDex and starts an ANR watchdog. When the watchdog catches the
 * main thread stalling, it logs the error to Crashlytics and sends a custom Answers event with the
 * SDK level, the error message and the device model.
 */
package com.priralin.dailyconfesson;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

public class DailyVersesApplication extends Application {
    /**
     * Set in onCreate, so getContext returns null for any code that calls it before the
     * Application's onCreate has run.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(getApplicationContext());
        mContext = getApplicationContext();

        ANRWatchDog anrWatchDog = new ANRWatchDog();
        anrWatchDog.start();

        // With this setting, ANR reports include only the main thread's stack.
        anrWatchDog.setReportMainThreadOnly();

        anrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Crashlytics.logException(error);
                Answers.getInstance().logCustom(new CustomEvent("Application Not Responding")
                        .putCustomAttribute("OS Version", Build.VERSION.SDK_INT)
                        .putCustomAttribute("Report", error.getMessage())
                        .putCustomAttribute("Device Name", Build.MODEL));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static Context getContext() {
        return mContext;
    }
}
