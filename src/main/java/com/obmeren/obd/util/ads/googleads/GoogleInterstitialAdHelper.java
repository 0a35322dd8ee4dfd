/*
 * Loads and shows a single interstitial ad through the Google Mobile Ads SDK.
 * loadAdInterstitialBanner requests an ad asynchronously and keeps it in interstitialAd once it
 * has loaded, and maybeShowInterstitialAd shows it only if one is held. The held ad is cleared
 * when it is shown or when loading fails, so each loaded ad is shown at most once and a new load
 * call is needed before the next show.
 */
package com.obmeren.obd.util.ads.googleads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obmeren.obd.util.ads.InterstitialAds;
import com.obmeren.obd.util.ads.MobileAdsHelper;

public class GoogleInterstitialAdHelper implements InterstitialAds {
    public static final String AD_INTERSTITIAL_ID_TEST = "ca-app-pub-3940256099942544/1033173712";

    private InterstitialAd interstitialAd;

    @Override
    public void loadAdInterstitialBanner(Context context) {
        // Skips loading entirely when ads are turned off, which leaves interstitialAd unchanged.
        if (!MobileAdsHelper.isShowAds(context)) {
            return;
        }

        MobileGoogleAdsHelper.setRequestConfiguration();
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Drops the reference as soon as the ad is on screen, so a later
                        // maybeShowInterstitialAd call does not show it again.
                        interstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }
        };
        InterstitialAd.load(context, getBannerId(MobileAdsHelper.INSTANCE.isTestAds()), adRequest, interstitialAdLoadCallback);
    }

    @Override
    public void maybeShowInterstitialAd(AppCompatActivity activity) {
        // Does nothing if no ad has loaded yet, if the load failed or if the last ad was already
        // shown.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    /**
     * Picks the ad unit id: the test constant when test is true, otherwise the fixed string below.
     */
    private String getBannerId(boolean test) {
        if (test) {
            return AD_INTERSTITIAL_ID_TEST;
        }
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }
}
