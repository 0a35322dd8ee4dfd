// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads.common): initialisation callback.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
