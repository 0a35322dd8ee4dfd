/*
 * Starts the Yandex Mobile Ads SDK with the given context and logs once its initialization
 * callback fires.
 */
package com.obmeren.obd.util.ads.yandexads

import android.content.Context
import com.obmeren.obd.util.Log
import com.yandex.mobile.ads.common.MobileAds

object MobileYandexAdsHelper {
    private const val TAG = "YANDEX_MOBILE_ADS_TAG"

    @JvmStatic
    fun initMobileAds(context: Context) {
        MobileAds.initialize(context) {
            Log.logDevArny(TAG, "SDK initialized", 1)
        }
    }
}
