/*
 * Builds the intent that opens the running app's store page. resolveActivity returns null when no
 * installed app handles market links, and the https page then goes to whatever handles web links.
 */
package com.promo.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {

    private static final String TAG = "IntentHelper";

    private IntentHelper() {
    }

    /**
     * The app's store page: the market app if one is installed, otherwise the web page.
     */
    public static Intent createIntentForGooglePlay(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        return intent;
    }
}
