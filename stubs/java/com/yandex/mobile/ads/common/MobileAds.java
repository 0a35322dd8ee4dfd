// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads.common): SDK set-up, completes at once.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        // Reports completion on the main thread without any SDK start-up.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
