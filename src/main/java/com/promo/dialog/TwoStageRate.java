/*
 * Counts events worth a prompt and shows a star dialog once enough have passed, then branches on
 * the rating to a store prompt or a feedback form. One shared object holds the count, the Activity
 * and the listeners between calls until release(). The rating listener always runs first; the
 * confirm listeners run from the store prompt's buttons, and the feedback listener runs only on
 * Submit.
 */
package com.promo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeren.obd.R;

/**
 * Two-stage rating: first stars; a rating at or above the threshold then asks for a store
 * rating, a lower one asks for feedback.
 */
public class TwoStageRate {

    private static final String TAG = "TwoStageRate";
    /**
     * with() returns this same object every time, so the count and every listener carry over from
     * one caller to the next.
     */
    private static TwoStageRate instance;

    private Context context;
    private int thresholdRating;
    /**
     * The number of calls needed before the prompt shows; 0 or 1 shows it on the first call.
     */
    private int eventsTimes;
    /**
     * Non-forced calls since the last reset. It goes back to zero on a rating, and on an unrated
     * close when resetOnDismiss is set.
     */
    private int eventsCount;
    private boolean resetOnDismiss;
    private RatingReceivedListener ratingReceivedListener;
    private FeedbackWithRatingReceivedListener feedbackWithRatingReceivedListener;
    private View.OnClickListener confirmPositiveListener;
    private View.OnClickListener confirmNegativeListener;

    public interface RatingReceivedListener {
        void onRatingReceived(float rating);
    }

    public interface FeedbackWithRatingReceivedListener {
        void onFeedbackReceived(float rating, String feedback);
    }

    private TwoStageRate() {
    }

    /**
     * @param context         an Activity: the dialogs are shown on it
     * @param thresholdRating the lowest star count that counts as positive
     */
    public static TwoStageRate with(Context context, int thresholdRating) {
        // Only context and threshold are replaced, so a second caller inherits the first caller's
        // listeners and count unless it sets its own.
        if (instance == null) {
            instance = new TwoStageRate();
        }
        instance.context = context;
        instance.thresholdRating = thresholdRating;
        return instance;
    }

    /**
     * Drops the held Activity and the listeners.
     */
    public static void release() {
        instance = null;
    }

    public TwoStageRate setEventsTimes(int eventsTimes) {
        this.eventsTimes = eventsTimes;
        return this;
    }

    public TwoStageRate resetOnDismiss(boolean resetOnDismiss) {
        this.resetOnDismiss = resetOnDismiss;
        return this;
    }

    public TwoStageRate setRatingReceivedListener(RatingReceivedListener listener) {
        this.ratingReceivedListener = listener;
        return this;
    }

    public TwoStageRate setFeedbackWithRatingReceivedListener(FeedbackWithRatingReceivedListener listener) {
        this.feedbackWithRatingReceivedListener = listener;
        return this;
    }

    public TwoStageRate setConfirmRateListeners(View.OnClickListener positive, View.OnClickListener negative) {
        this.confirmPositiveListener = positive;
        this.confirmNegativeListener = negative;
        return this;
    }

    /**
     * Each call without force counts as an event; the prompt shows once the events reach the
     * events times.
     */
    public void showRatePromptDialog(boolean force) {
        // Forced calls don't count, because the check short-circuits before the increment. With
        // eventsTimes 3, calls one and two raise the count to 1 and 2 and return; the third raises
        // it to 3 and shows the dialog.
        if (!force && ++eventsCount < eventsTimes) {
            return;
        }
        final View view = View.inflate(context, R.layout.view_rate_stars, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        // A one-element array lets the lambda write the flag. It is set before dismiss() because
        // the dismiss listener below also runs after a rating.
        final boolean[] rated = {false};
        ((RatingBar) view.findViewById(R.id.rbRateBar)).setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Changes made by code rather than by a tap are ignored.
            if (!fromUser) return;
            rated[0] = true;
            dialog.dismiss();
            eventsCount = 0;
            if (ratingReceivedListener != null) ratingReceivedListener.onRatingReceived(rating);
            // The float rating is compared with the int threshold: with threshold 4, a rating of
            // 4.0 goes to the store prompt and 3.5 goes to feedback.
            if (rating >= thresholdRating) {
                showConfirmDialog();
            } else {
                showFeedbackDialog(rating);
            }
        });
        dialog.setOnDismissListener(d -> {
            // With resetOnDismiss off, an unrated close leaves the count at or past eventsTimes,
            // so every later call shows the prompt again.
            if (!rated[0] && resetOnDismiss) eventsCount = 0;
        });
        dialog.show();
    }

    private void showConfirmDialog() {
        final View view = View.inflate(context, R.layout.view_rate_prompt, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        ((TextView) view.findViewById(R.id.tvMessage)).setText(R.string.confirm_message);
        TextView tvSubmit = view.findViewById(R.id.tvSubmit);
        tvSubmit.setText(R.string.confirm_btn_positive);
        tvSubmit.setOnClickListener(v -> {
            // The store opens before the positive listener runs, and the dialog closes last.
            context.startActivity(IntentHelper.createIntentForGooglePlay(context));
            if (confirmPositiveListener != null) confirmPositiveListener.onClick(v);
            dialog.dismiss();
        });
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        tvCancel.setText(R.string.confirm_btn_negative);
        tvCancel.setOnClickListener(v -> {
            if (confirmNegativeListener != null) confirmNegativeListener.onClick(v);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showFeedbackDialog(final float rating) {
        final EditText etFeedback = new EditText(context);
        etFeedback.setHint(R.string.rate_feedback_hint);
        final FrameLayout box = new FrameLayout(context);
        // 20 dp in pixels, for example 40 at density 2; the cast drops any fraction.
        int inset = (int) (20 * context.getResources().getDisplayMetrics().density); // under the title
        box.setPadding(inset, 0, inset, 0);
        box.addView(etFeedback);
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_feedback_title)
                .setView(box)
                .setPositiveButton(R.string.questionnaire_submit, (dialog, which) -> {
                    // The text is read when Submit is pressed, and rating is the star value
                    // captured from the first dialog. Cancel has no listener and reports nothing.
                    if (feedbackWithRatingReceivedListener != null) {
                        feedbackWithRatingReceivedListener.onFeedbackReceived(rating, etFeedback.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
