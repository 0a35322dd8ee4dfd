/*
 * Gates ads on the edition and starts whichever ad SDK the settings choose. isShowAds needs both
 * flags: a free edition with ads removed gives false, and so does any edition that is not free.
 * isTestAds reads the running app's debuggable flag.
 */
package com.obmeren.obd.util.ads

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.obmeren.obd.App
import com.obmeren.obd.data.Settings
import com.obmeren.obd.util.ads.googleads.MobileGoogleAdsHelper
import com.obmeren.obd.util.ads.yandexads.MobileYandexAdsHelper

object MobileAdsHelper {
    private const val TAG = "MobileAdsHelper"

    /** Called only when initialization fails; the exception may be unknown. */
    fun interface InitErrorListener {
        fun onError(e: Exception?)
    }

    @JvmStatic
    fun isShowAds(context: Context): Boolean {
        val settings = Settings.getInstance(context)
        return settings.isFree && !settings.isAdsRemoved
    }

    /** Test ad units in debuggable builds. */
    fun isTestAds(): Boolean =
        (App.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    @JvmStatic
    fun initMobileAds(activity: Activity, errorListener: InitErrorListener) {
        // Any exception thrown while either SDK starts goes to the listener instead of up to the
        // activity; isYandexAds is read on each call.
        try {
            if (Settings.getInstance(activity).isYandexAds) {
                MobileYandexAdsHelper.initMobileAds(activity)
            } else {
                MobileGoogleAdsHelper.initMobileAds(activity)
            }
        } catch (e: Exception) {
            errorListener.onError(e)
        }
    }
}
