/*
 * Ties the service binding to the activity's start and stop. onStart binds with BIND_AUTO_CREATE,
 * and the connection callback stores the service, marks it bound and calls onServiceBound; onStop
 * unbinds. Subclasses also get a shared non-cancelable loading dialog and a helper that empties
 * layouts that begin with a title.
 */
package com.obmeren.obd.ui.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.LinearLayout;

import com.obmeren.obd.R;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.util.Log;

/**
 * Binds ObdService while the activity is started and hands the bound service to subclasses
 * through {@link #onServiceBound(ObdService)}.
 */
public abstract class BaseObdServiceActivity extends BaseAdActivity {

    private static final String TAG = "BaseObdServiceActivity";

    protected ObdService service;
    /**
     * True from onServiceConnected until doUnbindService or onServiceDisconnected; onStart and
     * doUnbindService both check it.
     */
    protected boolean isServiceBound;
    protected ProgressDialog progressDialog;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, className + " service is bound");
            service = ((ObdService.ObdServiceBinder) binder).getService();
            isServiceBound = true;
            onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, className + " service is unbound");
            isServiceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!isServiceBound) {
            bindService(new Intent(this, ObdService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        doUnbindService();
        super.onStop();
    }

    /**
     * Called once the service is bound; {@link #service} is set.
     */
    protected void onServiceBound(ObdService service) {
    }

    protected void doUnbindService() {
        if (isServiceBound) {
            // The flag is cleared here because a normal unbind does not trigger
            // onServiceDisconnected.
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    protected void showProgressDialog(boolean isShow) {
        if (isShow) {
            // One dialog is reused while shown, so repeated show calls do not stack dialogs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.txt_loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            // Dropped after dismiss so the next show builds a new dialog; hiding when none is
            // shown does nothing.
            progressDialog = null;
        }
    }

    /**
     * Removes the rows of each layout and keeps its title, the first child.
     */
    protected void cleanLayoutsWithTitle(LinearLayout... layouts) {
        for (LinearLayout layout : layouts) {
            // A layout holding only its title, or nothing, is left as it is. With 5 children,
            // removeViews(1, 4) keeps only child 0.
            if (layout.getChildCount() > 1) {
                layout.removeViews(1, layout.getChildCount() - 1);
            }
        }
    }
}
