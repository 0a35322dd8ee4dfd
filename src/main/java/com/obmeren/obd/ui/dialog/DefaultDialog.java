/*
 * Builds an alert dialog fragment whose texts sit in its arguments bundle, so they survive
 * re-creation. onCreateDialog reads that bundle each time. It adds the title only when it is
 * non-empty and the negative button only when its text is non-null. Each button calls its listener
 * if one is present, and the alert dialog closes itself after any button press.
 */
package com.obmeren.obd.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and up to two buttons. The listeners are not kept when the dialog is
 * re-created; its buttons then only close it.
 */
public class DefaultDialog extends DialogFragment {

    public static final String TAG = "DefaultDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * The fragment manager calls this empty public constructor to re-create the dialog. The
     * arguments come back; the listener fields stay null.
     */
    public DefaultDialog() {
    }

    /**
     * @param negativeText null for a dialog with one button
     */
    public static DefaultDialog newInstance(@Nullable String title, String message,
                                            String positiveText, @Nullable String negativeText,
                                            @Nullable DialogInterface.OnClickListener positiveListener,
                                            @Nullable DialogInterface.OnClickListener negativeListener) {
        DefaultDialog dialog = new DefaultDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        dialog.setArguments(args);
        // The listeners go into fields because a bundle cannot hold arbitrary listener objects.
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), (dialog, which) -> {
                    // The null check covers dialogs built without a listener and dialogs
                    // re-created without one.
                    if (positiveListener != null) positiveListener.onClick(dialog, which);
                });
        String title = args.getString(ARG_TITLE);
        // isEmpty treats a null title and an empty title alike: no title is set.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String negativeText = args.getString(ARG_NEGATIVE);
        // A null negative text, as showOkDialog passes, leaves a single-button dialog.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (negativeListener != null) negativeListener.onClick(dialog, which);
            });
        }
        return builder.create();
    }
}
