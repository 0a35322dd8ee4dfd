// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a load error.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
