/*
 * Shows the bundled privacy-policy HTML asset in a WebView, with JavaScript enabled and a loading
 * dialog kept up until the first page finishes. Links clicked inside the page load in the same
 * WebView, and a banner ad is requested when the screen opens.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrivacyPolicyActivity extends Activity {

    String StrPrivacyPolicyUrl= "file:///android_asset/privacypolicy.html";
    WebView webviewPolicy;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        setupUI();

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void setupUI() {

        webviewPolicy = findViewById(R.id.webviewPolicy);
        loadUrlinWEBView();

    }

    private void loadUrlinWEBView() {

        webviewPolicy.getSettings().setJavaScriptEnabled(true);
        webviewPolicy.loadUrl(StrPrivacyPolicyUrl);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        webviewPolicy.setWebViewClient(new WebViewClient() {
            // Returning true after loading the URL here keeps navigation inside this WebView
            // rather than handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onLoadResource(WebView view, String url) {
            }

            // The dialog is dismissed and cleared on the first page finish. Later finishes, such
            // as after following a link, find the field null and end up in the catch.
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        });

    }

    @Override
    protected void onDestroy() {
        // The page may not have finished loading; its dialog goes with the screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
