/*
 * Starts the Google Mobile Ads SDK. The request configuration is set first, so requests made once
 * initialize runs already use it.
 */
package com.obmeren.obd.util.ads.googleads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Collections;

public final class MobileGoogleAdsHelper {

    private static final String TAG = "MobileGoogleAdsHelper";

    private MobileGoogleAdsHelper() {
    }

    public static void initMobileAds(Context context) {
        setRequestConfiguration();
        MobileAds.initialize(context);
    }

    /**
     * The emulator is a test device, so it gets test ads only.
     */
    public static void setRequestConfiguration() {
        // Only the emulator id is listed, so real devices are not marked as test devices here.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Collections.singletonList(AdRequest.DEVICE_ID_EMULATOR))
                .build());
    }
}
