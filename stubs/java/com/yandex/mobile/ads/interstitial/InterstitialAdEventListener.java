// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads.interstitial): shown-ad events (type only).
package com.yandex.mobile.ads.interstitial;

public interface InterstitialAdEventListener {
}
