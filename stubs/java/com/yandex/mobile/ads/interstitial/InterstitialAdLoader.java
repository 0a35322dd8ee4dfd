// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads.interstitial): every load reports no fill.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        final InterstitialAdLoadListener l = listener;
        if (l != null) {
            // Always fails on the main thread; the SDK may deliver a loaded ad.
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(
                    new AdRequestError("No fill")));
        }
    }
}
