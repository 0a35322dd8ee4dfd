/*
 * Asks for the user's consent before the notification permission request: OK runs the callback
 * given to the constructor, and Cancel only closes. The callback lives in a field, not in the
 * arguments, so a dialog that the fragment manager recreates through the empty constructor has
 * none, and OK then only closes it.
 */
package com.obmeren.obd.ui.dialog.permissions.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obmeren.obd.R;

/**
 * Explains why the app posts notifications; OK runs the callback, which asks for the permission.
 */
public class NotificationsPermissionRationaleDialogFragment extends DialogFragment {

    private static final String TAG = "NotificationsPermissionRationaleDialogFragment";

    @Nullable
    private Runnable onAccept;

    /**
     * The fragment manager uses this constructor when it recreates the dialog, so onAccept stays
     * null here.
     */
    public NotificationsPermissionRationaleDialogFragment() {
    }

    public NotificationsPermissionRationaleDialogFragment(@Nullable Runnable onAccept) {
        this.onAccept = onAccept;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notification_permission_rationale_title)
                .setMessage(R.string.notification_permission_rationale_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onAccept != null) onAccept.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
