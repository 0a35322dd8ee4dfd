/*
 * Registered as an activity result callback, it ignores the result and only asks InterstitialAds
 * to maybe show an ad on the given activity. The ad can therefore appear on return whether the
 * sub-screen succeeded or was cancelled.
 */
package com.obmeren.obd.ui.activity.contract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.obmeren.obd.util.ads.InterstitialAds;

/**
 * When a sub-screen returns, shows the interstitial ad if one is loaded.
 */
public class InterstitialActivityResultCallback implements ActivityResultCallback<ActivityResult> {

    private static final String TAG = "InterstitialActivityResultCallback";

    private final InterstitialAds interstitialAds;
    private final AppCompatActivity activity;

    public InterstitialActivityResultCallback(InterstitialAds interstitialAds, AppCompatActivity activity) {
        this.interstitialAds = interstitialAds;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The result code and data are never read; InterstitialAds decides whether an ad is ready.
        interstitialAds.maybeShowInterstitialAd(activity);
    }
}
