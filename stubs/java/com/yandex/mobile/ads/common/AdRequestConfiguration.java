// Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads.common): an ad request for an ad unit.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

    private AdRequestConfiguration() {
    }

    public static class Builder {
        /**
         * The ad unit id is ignored; the SDK's request carries it.
         */
        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
