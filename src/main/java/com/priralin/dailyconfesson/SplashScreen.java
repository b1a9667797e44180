/*
 * Shows a splash layout, starts Crashlytics and loads an interstitial ad, then checks once after
 * five seconds. If the device is offline it shows a full-screen dialog; if the ad has loaded it
 * shows the ad and opens MainActivity when the ad is closed; otherwise it goes straight to
 * MainActivity. Choosing Settings in the dialog sets a flag, so the check runs again on return.
 * onDestroy clears the pending delayed check.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.priralin.dailyconfesson.util.Device;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends Activity {

    RelativeLayout splash_screen_container;
    /**
     * Held in a field so onDestroy can remove the delayed check it posts.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set only by the dialog's Settings choice and cleared in onRestart, so other restarts do not
     * repeat the load.
     */
    private boolean mOpenedSettings;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Fabric.with(this, new Crashlytics());
        splash_screen_container = (RelativeLayout) findViewById(R.id.splash_screen_container);

        loadInterstitialAd();
    }

    private void loadInterstitialAd(){
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.fullscreen_ad_id_splash));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Only closing is handled here; an ad that fails or loads too late is simply not loaded at
        // the delayed check, which then opens MainActivity directly.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                splash_screen_container.setVisibility(View.GONE);
                openActivity();
            }
        });

        // The check runs once, 5000 ms after the load starts, and does not wait for the ad to
        // finish loading.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (!Device.isOnline()){
                    openDialog();
                }
                else if(interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }else{
                    openActivity();
                }
            }
        }, 5000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings that the no-internet dialog opened: the connection is checked again.
        if (mOpenedSettings) {
            mOpenedSettings = false;
            loadInterstitialAd();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash drops its pending step, so nothing opens after the user has left.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openDialog(){

        final Dialog dialog = new Dialog(this);
        TextView txtSetting, txtExit;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_internet);
        // Stretches the dialog window to fill the screen in both directions.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        txtSetting = (TextView) dialog.findViewById(R.id.txtSetting);
        txtExit = (TextView) dialog.findViewById(R.id.txtExit);

        txtExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                finish();
            }
        });

        txtSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Settings opens on top without finishing, so the splash stays behind it and checks
                // again on return.
                mOpenedSettings = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        // Back or a tap outside the dialog leaves, as Exit does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish();
            }
        });

        // The dialog is skipped once the activity is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Finishing the splash keeps it out of the back stack, so back from MainActivity does not
     * return to it.
     */
    private void openActivity(){
        Intent mainIntent= new Intent(SplashScreen.this, MainActivity.class);
        SplashScreen.this.startActivity(mainIntent);
        SplashScreen.this.finish();
    }
}
