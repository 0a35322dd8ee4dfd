/*
 * Shows a splash screen, then after a two-second delay moves on to MainActivity, unless a restart
 * or startup dialog takes over first. On API 21 and 22 a first launch marks the device legacy and
 * restarts itself once with a "restarted" extra. On other versions the startup dialog helper may
 * show a dialog, and its callback either restarts or closes the splash. The timer sets
 * delayElapsed and calls proceedToMain, which also refuses to act once the activity is finishing.
 * The logo and text animations start when the window gains focus, but only if onCreate got far
 * enough to create the animator.
 */
package com.obmeren.obd.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elm.scan.obd.arny.R;
import com.google.android.gms.ads.MobileAds;
import com.obmeren.obd.animation.SplashAnimator;
import com.obmeren.obd.core.utils.LogFileHelper;
import com.obmeren.obd.dialogs.Dialogs;
import com.obmeren.obd.dialogs.callback.SplashCallback;
import com.obmeren.obd.prefs.AppSettings;

public class SplashActivity extends AppCompatActivity {
    private ImageView logoView;
    private TextView titleView;
    private TextView companyView;
    private SplashAnimator splashAnimator;
    /**
     * Set only by the timer, so proceedToMain cannot move on before the delay has passed.
     */
    private boolean delayElapsed = false;

    /**
     * Called only on API 26 and later, where NotificationChannel exists. The channel id is a fixed
     * string.
     */
    private void createNotificationChannel(){
        String channelId = "com.obmeren.obd.connect";
        String channelName = getResources().getString(R.string.channel_name_connection_status);

        NotificationChannel chan = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        chan.enableLights(true);
        chan.enableVibration(true);
        chan.setLightColor(Color.GREEN);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
    }

    private void bindViews() {
        logoView = findViewById(R.id.iv_logo);
        titleView = findViewById(R.id.tv_title);
        companyView = findViewById(R.id.tv_company_name);
    }

    private void proceedToMain() {
        // A splash screen the user has left starts nothing.
        if (!delayElapsed || isFinishing())
            return;

        // This block runs only while app settings say it is needed, and it then clears that flag
        // so later launches skip it. The settings-opened flag set by SettingsActivity is cleared
        // here as well.
        if (AppSettings.getInstance(this).isAdsInitNeeded()){
            MobileAds.a(this, "ca-app-pub-0000000000000000~0000000000");
            AppSettings.getInstance(getApplicationContext()).setAdsInitNeeded(false);
            AppSettings.getInstance(getApplicationContext()).setSettingsOpened(false);
        }
        // The launch and startup flags are cleared on every hand-off to the main screen.
        AppSettings.getInstance(getApplicationContext()).setLaunchFlag(false);
        AppSettings.getInstance(getApplicationContext()).setStartupFlag(false);

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SplashCallback callback = new SplashCallback() {
            @Override
            public void onRestart() {
                // The current splash finishes and a new one starts with "restarted" set, so the
                // API 21/22 branch does not restart it a second time.
                finish();
                Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                intent.putExtra("restarted", true);
                SplashActivity.this.startActivity(intent);
            }

            @Override
            public void onClose() {
                finish();
            }
        };
        // On API 21 and 22 the startup dialog is skipped. The device is marked legacy, and a fresh
        // SplashActivity is started once; that one goes on to the timer.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
            if (!getIntent().getBooleanExtra("restarted", false)) {
                AppSettings.getInstance(this).markLegacyDevice();
                callback.onRestart();
                return;
            }
        }
        else{
            // When a dialog is shown, onCreate stops here, so no timer is scheduled and no
            // animator is created; the dialog's callback decides what happens next.
            if (Dialogs.showStartupDialogIfNeeded(this, callback)) {
                return;
            }
        }

        // Applies the command-log preference, which is on by default, before anything else is
        // logged.
        LogFileHelper.setLoggingEnabled(SettingsActivity.isCmdLogEnabled(this));

        AppSettings.getInstance(getApplicationContext()).setAppStarted(true);
        bindViews();

        splashAnimator = new SplashAnimator();

        // wait for 2 seconds and then start main activity
        Handler handler = new Handler();
        // The handler is created on the main thread during onCreate, so the runnable runs there
        // after 2000 ms. If the splash is already finishing by then, proceedToMain returns without
        // starting anything.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayElapsed = true;
                proceedToMain();
            }
        }, 2000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The animator is null when onCreate returned early, so no animation runs in that case;
        // the views are bound at the same point.
        if (hasFocus && splashAnimator != null) {
            splashAnimator.animateLogo(logoView);
            splashAnimator.animateTexts(companyView, titleView);
        }
    }
}
