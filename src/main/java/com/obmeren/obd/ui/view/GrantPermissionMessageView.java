/*
 * A vertical banner that inflates its layout into itself when it is built, keeps the message view,
 * and forwards the button click to the callback set last. The caller sets the message and the
 * callback after construction; until a callback is set, tapping the button does nothing.
 */
package com.obmeren.obd.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.obmeren.obd.R;

/**
 * A banner over a screen that says which permission is missing, with a button that asks for it.
 */
public class GrantPermissionMessageView extends LinearLayout {

    private final TextView tvMessage;
    private Runnable requestPermissionCallback;

    /**
     * This is the only constructor, the one layout inflation calls; attrs go to LinearLayout and
     * are not read here.
     */
    public GrantPermissionMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_grant_permission_message, this, true);
        tvMessage = findViewById(R.id.tv_grant_permission_message);
        findViewById(R.id.btn_grant_permission).setOnClickListener(v -> {
            // The field is read at click time, so a callback set after construction still takes
            // effect.
            if (requestPermissionCallback != null) {
                requestPermissionCallback.run();
            }
        });
    }

    public void setText(@StringRes int message) {
        tvMessage.setText(message);
    }

    public void setRequestPermissionCallback(Runnable requestPermissionCallback) {
        this.requestPermissionCallback = requestPermissionCallback;
    }
}
