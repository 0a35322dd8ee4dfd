// Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad error.
package com.google.android.gms.ads;

public class AdError {
}
