/*
 * Keeps the running Application in a static field from onCreate on, so code without a Context can
 * reach it; getInstance returns null before onCreate has run. It also hands out the BillingManager
 * for this context.
 */
package com.obmeren.obd;

import android.app.Application;

import com.obmeren.obd.obdcommands.utils.AppContext;
import com.obmeren.obd.util.billing.BillingManager;

public class App extends Application {

    private static final String TAG = "App";
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the OBD library logs every command through this context
        AppContext.setContext(this);
    }

    public BillingManager getBillingManager() {
        return BillingManager.getInstance(this);
    }
}
