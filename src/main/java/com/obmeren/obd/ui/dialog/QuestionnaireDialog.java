package com.obmeren.obd.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.util.Log;

/**
 * A short survey; sending it marks the questionnaire as filled and logs the answers.
 */
public class QuestionnaireDialog extends AlertDialog {

    private static final String TAG = "QuestionnaireDialog";

    public QuestionnaireDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final View view = View.inflate(getContext(), R.layout.dialog_questionnaire, null);
        setTitle(R.string.questionnaire_title);
        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.questionnaire_submit), (dialog, which) -> {
            String car = ((EditText) view.findViewById(R.id.et_questionnaire_car)).getText().toString();
            String wish = ((EditText) view.findViewById(R.id.et_questionnaire_wish)).getText().toString();
            Log.i(TAG, "Questionnaire: car = " + car + "; wish = " + wish);
            Settings.getInstance(getContext()).setQuestionnaireFilled();
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (dialog, which) -> dismiss());
        super.onCreate(savedInstanceState);
    }
}
