/*
 * Shows a plain alert dialog with one text field for feedback and two buttons.
 */
package com.obmeren.obd.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.util.Log;

/**
 * A one-question survey; sending it marks the questionnaire as filled and logs the answer.
 */
public class QuestionnaireDialog extends AlertDialog {

    private static final String TAG = "QuestionnaireDialog";

    public QuestionnaireDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and the buttons are set before super.onCreate because AlertDialog builds its
        // layout there from whatever has been set so far.
        final EditText etAnswer = new EditText(getContext());
        etAnswer.setHint(R.string.rate_feedback_hint);
        setTitle(R.string.rate_feedback_title);
        int inset = (int) (20 * getContext().getResources().getDisplayMetrics().density); // under the title
        setView(etAnswer, inset, 0, inset, 0);
        // Submitting logs the answer and stores the questionnaire flag; the alert dialog then
        // closes itself after the click.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.questionnaire_submit), (dialog, which) -> {
            Log.i(TAG, "Questionnaire: " + etAnswer.getText());
            Settings.getInstance(getContext()).setQuestionnaireFilled();
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (dialog, which) -> dismiss());
        super.onCreate(savedInstanceState);
    }
}
