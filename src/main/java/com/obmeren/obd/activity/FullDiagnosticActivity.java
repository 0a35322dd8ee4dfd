/*
 * Shows the full-diagnostic layout with an informational dialog on top; the dialog's OK button
 * dismisses it and closes the activity.
 */
package com.obmeren.obd.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obmeren.obd.R;

public class FullDiagnosticActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_diagnostic);
        new AlertDialog.Builder(this)
                .setTitle(R.string.full_diagnostic_dialog_title)
                .setMessage(R.string.full_diagnostic_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishing here ends the activity along with its dialog; cancelling the
                        // dialog with back does not reach this listener.
                        FullDiagnosticActivity.this.finish();
                    }
                })
                .create().show();
    }
}
