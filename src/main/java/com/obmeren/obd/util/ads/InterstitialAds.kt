/*
 * A source of interstitial ads: load with a context first, then let an activity maybe show one.
 * getInterstitialAd reads isYandexAds on every call and returns a new helper each time.
 */
package com.obmeren.obd.util.ads

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.obmeren.obd.data.Settings
import com.obmeren.obd.util.ads.googleads.GoogleInterstitialAdHelper
import com.obmeren.obd.util.ads.yandexads.YandexInterstitialAdHelper

interface InterstitialAds {
    fun loadAdInterstitialBanner(context: Context)
    fun maybeShowInterstitialAd(activity: AppCompatActivity)
}

/**
 * Yandex interstitials where Google Play billing is unavailable, Google ones otherwise.
 */
fun getInterstitialAd(context: Context): InterstitialAds =
    if (Settings.getInstance(context).isYandexAds) YandexInterstitialAdHelper() else GoogleInterstitialAdHelper()
