// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a banner view that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty, like pause and destroy; the SDK's view acts on its loaded ad.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
