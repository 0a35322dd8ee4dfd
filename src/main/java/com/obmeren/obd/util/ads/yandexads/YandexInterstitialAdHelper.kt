/*
 * Loads one Yandex interstitial ad and shows it at most once per three-minute window shared by
 * every instance of this helper. loadAdInterstitialBanner drops any held ad and checks
 * MobileAdsHelper.isShowAds. If ads are allowed, it starts a load whose listener stores the result
 * in interstitialAd. maybeShowInterstitialAd registers the helper as an observer of the activity's
 * lifecycle and shows the held ad only when the shared timestamp is old enough. A show request
 * made before a load succeeds does nothing, and destroying the observed activity clears the ad.
 */
package com.obmeren.obd.util.ads.yandexads

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obmeren.obd.util.Log
import com.obmeren.obd.util.ads.InterstitialAds
import com.obmeren.obd.util.ads.MobileAdsHelper
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

// Time of the last interstitial shown, shared by all helper instances
private var lastShowAdsTime = 0L

class YandexInterstitialAdHelper : InterstitialAds, DefaultLifecycleObserver {

    companion object {
        const val AD_INTERSTITIAL_ID_TEST = "demo-interstitial-yandex"
    }
    // Интервал между показом полноэкранных баннеров 3 минуты
    private val SHOW_INTERSTITIAL_PERIOD_MS = 3 * 60 * 1000

    /**
     * Null until a load succeeds, and null again after destroyInterstitial runs.
     */
    var interstitialAd: InterstitialAd? = null

    override fun loadAdInterstitialBanner(context: Context) {
        // Clearing first means a skipped or failed load leaves no earlier ad available to show.
        destroyInterstitial()
        if (!MobileAdsHelper.isShowAds(context)) {
            return
        }
        createInterstitial(context)
    }

    override fun maybeShowInterstitialAd(activity: AppCompatActivity) {
        activity.lifecycle.addObserver(this)

        interstitialAd?.also {
            // The check is strictly greater, and lastShowAdsTime starts at 0, so the first ad
            // shows at once; after a show at time t, the next becomes eligible only from t +
            // 180001 ms.
            if (System.currentTimeMillis() - lastShowAdsTime > SHOW_INTERSTITIAL_PERIOD_MS) {
                // The time is stamped before show is called, so the window starts whatever show
                // then does.
                lastShowAdsTime = System.currentTimeMillis()
                it.show(activity)
            }
        }
    }

    /**
     * Runs for every activity passed to maybeShowInterstitialAd, so the ad is not held past that
     * activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        destroyInterstitial()
        super.onDestroy(owner)
    }

    private fun createInterstitial(context: Context) {
        val interstitialAdLoader = InterstitialAdLoader(context)
        interstitialAdLoader.setAdLoadListener(object : InterstitialAdLoadListener {
            // A successful load replaces any ad that is already held.
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                this@YandexInterstitialAdHelper.interstitialAd= interstitialAd
            }

            // A failed load is only logged, and interstitialAd stays null.
            override fun onAdFailedToLoad(error: AdRequestError) {
                Log.e(
                    "YandexInterstitialAdHelper",
                    "InterstitialAdEventListener#onAdFailedToLoad. AdRequestError: " + error.description
                )
            }
        })

        val adRequestConfiguration = AdRequestConfiguration.Builder(getBannerId(MobileAdsHelper.isTestAds())).build()
        interstitialAdLoader.loadAd(adRequestConfiguration)
    }

    private fun destroyInterstitial() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
    }
    /**
     * Returns the demo unit id when test ads are on, otherwise the fixed ad unit string.
     */
    private fun getBannerId(isTestAds: Boolean): String {
        return if (isTestAds) AD_INTERSTITIAL_ID_TEST else "YANDEX_INTERSTITIAL_AD_UNIT_ID"
    }
}
