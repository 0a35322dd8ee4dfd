/*
 * Base activity that picks at most one in-app prompt for the ad_container FrameLayout and forwards
 * pause, resume and destroy to an optional AdView. initAdBanner reads persisted counters and
 * ratings from Settings. It chooses a full-version banner, a rate-app prompt, a questionnaire
 * prompt or a star-rating bar, and adds it after 2 s. Each banner's buttons write counters back,
 * and those counters limit later showings. Subclasses call initAdBanner once their layout holds
 * ad_container; it assigns the settings field that every banner listener uses.
 */
package com.obmeren.obd.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.promo.dialog.IntentHelper;
import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.ui.dialog.QuestionnaireDialog;

public abstract class BaseAdActivity extends AppCompatActivity {

    /**
     * Set by subclasses; each lifecycle method skips it while null.
     */
    protected AdView mAdView;
    private Settings settings;
    /**
     * False after state is saved and true again on restart or restore, so subclasses can tell
     * whether UI changes are still allowed.
     */
    protected boolean isActive = true;

    private static final String TAG = BaseAdActivity.class.getSimpleName();
    public static final int POSITIVE_RATE_THRESHOLD = 4;
    /**
     * A question banner shows while its No button was clicked fewer than 2 times before an
     * internal rating, and fewer than 1 time after one.
     */
    private final int MAX_QUESTION_BANNER_NEGATIVE_CLICKS = 2;
    private final int MAX_QUESTION_BANNER_NEGATIVE_CLICKS_AFTER_POSITIVE_RATE = 1;
    /**
     * The rate-app prompt shows while its No button was clicked fewer than 2 times.
     */
    private final int MAX_RATE_BANNER_NEGATIVE_CLICKS = 2;

    /**
     * Yes opens the store intent from IntentHelper and marks the app rated, which makes
     * initAdBanner return early from then on; No adds one to the rate-banner counter.
     */
    private View getRateView() {
        final View rootView = View.inflate(this, R.layout.view_rate_prompt, null);
        TextView tvMessage = rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.confirm_message);
        TextView tvSubmit = rootView.findViewById(R.id.tvSubmit);
        tvSubmit.setText(R.string.confirm_btn_positive);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rate = IntentHelper.createIntentForGooglePlay(BaseAdActivity.this);
                startActivity(rate);
                settings.setThatAppRated();
                rootView.setVisibility(View.GONE);
            }
        });

        TextView tvCancel = rootView.findViewById(R.id.tvCancel);
        tvCancel.setText(R.string.confirm_btn_negative);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rateAppBannerNegativeBtnClickedCount = settings.getRateAppBannerNegativeBtnClickedCount();
                rateAppBannerNegativeBtnClickedCount++;
                settings.setRateAppBannerNegativeBtnClickedCount(rateAppBannerNegativeBtnClickedCount);
                rootView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    /**
     * Only ratings the user sets are stored, rounded to a whole number (4.5 becomes 5). The
     * current connect count is recorded as the rating step, and the question-banner counter is
     * reset, so the post-rating limit starts from zero.
     */
    private View getStarView() {
        final View rootView = View.inflate(this, R.layout.view_rate_stars, null);
        RatingBar rbRateBar = rootView.findViewById(R.id.rbRateBar);
        rbRateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if(!fromUser) return;
                int rateNumber = Math.round(rating);
                settings.setInternalAppRating(rateNumber);
                settings.setStepWhenAppRatedInternally(settings.getAppConnectedCount());
                settings.setQuestionBannerNegativeBtnClickedCount(0);
                rootView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    /**
     * Yes opens QuestionnaireDialog without changing any counter here; No adds one to the
     * question-banner counter.
     */
    private View getShowQuestionnaireView() {
        final View rootView = View.inflate(this, R.layout.view_rate_prompt, null);
        TextView tvMessage = rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.questionnaire_prompt_view);
        TextView tvSubmit = rootView.findViewById(R.id.tvSubmit);
        tvSubmit.setText(R.string.confirm_btn_positive);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionnaireDialog questionnaireDialog = new QuestionnaireDialog(BaseAdActivity.this);
                questionnaireDialog.show();
                rootView.setVisibility(View.GONE);
            }
        });

        TextView tvCancel = rootView.findViewById(R.id.tvCancel);
        tvCancel.setText(R.string.confirm_btn_negative);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int questionBannerNegativeBtnClickedCount = settings.getQuestionBannerNegativeBtnClickedCount();
                questionBannerNegativeBtnClickedCount++;
                settings.setQuestionBannerNegativeBtnClickedCount(questionBannerNegativeBtnClickedCount);
                rootView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    /**
     * On odd show counts, returns the questionnaire prompt if unrated with fewer than 2 No clicks,
     * or if the questionnaire is unfilled with no No click. Otherwise it returns the star bar if
     * unrated, or null. Example: count 3, rating 0, one No click gives the questionnaire; count 4,
     * rating 0 gives stars.
     */
    private View getFirstBannerView() {
        boolean showQuestionView = false;
        if(settings.getShowBannerCount() % 2 == 1) {
            boolean shouldShowQuestion = settings.getInternalAppRating() == 0
                    && settings.getQuestionBannerNegativeBtnClickedCount() < MAX_QUESTION_BANNER_NEGATIVE_CLICKS;
            if (shouldShowQuestion) {
                showQuestionView = true;
            } else if(!settings.isQuestionnaireFilled()) {
                if(settings.getQuestionBannerNegativeBtnClickedCount() < MAX_QUESTION_BANNER_NEGATIVE_CLICKS_AFTER_POSITIVE_RATE) {
                    showQuestionView = true;
                }
            }
        }

        if (showQuestionView) {
            return getShowQuestionnaireView();
        } else if (settings.getInternalAppRating() == 0) {
            return getStarView();
        } else {
            return null;
        }
    }

    /**
     * Init ad banner inside {@link android.widget.FrameLayout} with id = ad_container
     * */
    protected void initAdBanner() {
        // Must run before any banner is built, because every banner listener reads this field.
        settings = Settings.getInstance(this);

        // Once the app is rated or the questionnaire is filled, no banner is ever shown.
        if(settings.isAppRated() || settings.isQuestionnaireFilled()) {
            return;
        }

        boolean hasFreeApp = settings.isFree();

        if(!hasFreeApp) {
            return;
        }

        // Nothing is shown before the first connection.
        if(settings.getAppConnectedCount() < 1){
            return;
        }

        int internalAppRating = settings.getInternalAppRating();
        //Internal ratings from 1 up to POSITIVE_RATE_THRESHOLD get no banner
        if(internalAppRating > 0 && internalAppRating <= POSITIVE_RATE_THRESHOLD) {
            return;
        }

        final FrameLayout adContainerFrameLayout = findViewById(R.id.ad_container);
        // Without a container, the method returns before the show counter is touched.
        if(adContainerFrameLayout == null) return;

        // Clears any banner from an earlier call before a new one may be added.
        adContainerFrameLayout.removeAllViews();
        settings.incrementShowBannerCount();
        // The counter grows on every call that gets this far, and the first two such calls show
        // nothing; the third call is the first that can add a banner.
        if(settings.getShowBannerCount() <= 2) return;
        /*Show full version banner after more than 5 connects*/
        if (settings.getAppConnectedCount() > 5){
            if(settings.getFullAppBannerNegativeBtnClickedCount() < 2) {
                adContainerFrameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adContainerFrameLayout.addView(getFullAppForFreeBanner(), new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
                        ));
                    }
                }, 2000);
            }
            return;
        }
        // Reached with a rating above POSITIVE_RATE_THRESHOLD after the question banner was
        // declined at least once since rating; then only the rate-app prompt is offered.
        if(settings.getInternalAppRating() != 0
                && (settings.isQuestionnaireFilled() || settings.getQuestionBannerNegativeBtnClickedCount() >= MAX_QUESTION_BANNER_NEGATIVE_CLICKS_AFTER_POSITIVE_RATE)){
            if (settings.getRateAppBannerNegativeBtnClickedCount() < MAX_RATE_BANNER_NEGATIVE_CLICKS) {
                // The connect count at rating time must not exceed the current connect count.
                if(settings.getStepWhenAppRatedInternally() <= settings.getAppConnectedCount()) {
                    adContainerFrameLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adContainerFrameLayout.addView(getRateView(),
                                    new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT)
                            );
                        }
                    }, 2000);
                }
            }
        } else {
            adContainerFrameLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Adds nothing when no banner applies, for example when the app is rated and
                    // the question branch does not hold.
                    if(getFirstBannerView() != null) {
                        adContainerFrameLayout.addView(getFirstBannerView(),
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT)
                        );
                    }
                }
            }, 2000);
        }
    }

    private View getFullAppForFreeBanner() {
        final View rootView = View.inflate(this, R.layout.view_rate_prompt, null);
        TextView tvMessage = rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.banner_get_full_app);
        TextView tvSubmit = rootView.findViewById(R.id.tvSubmit);
        tvSubmit.setText(R.string.confirm_btn_positive);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailToGetFullVersion();
                settings.setFullAppBannerNegativeBtnClickedCount(10);//keeps the banner hidden from now on
                rootView.setVisibility(View.GONE);
            }
        });

        TextView tvCancel = rootView.findViewById(R.id.tvCancel);
        tvCancel.setText(R.string.confirm_btn_negative);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int fullAppBannerClickedCount = settings.getFullAppBannerNegativeBtnClickedCount();
                fullAppBannerClickedCount++;
                settings.setFullAppBannerNegativeBtnClickedCount(fullAppBannerClickedCount);
                rootView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    /**
     * The ACTION_SENDTO mailto: selector limits the chooser to email apps, while the ACTION_SEND
     * intent keeps the recipient, subject and body extras.
     */
    public void sendEmailToGetFullVersion() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{
                getString(R.string.reward_email)});

        //Set subject of email
        email.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name) + ": [" + getString(R.string.reward_email_subject) + "]");

        //Set body of the content
        String emailText = getString(R.string.reward_email_text_line1) + "\n"
                + getString(R.string.reward_email_text_line2);

        email.putExtra(Intent.EXTRA_TEXT, emailText);

        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
        emailSelectorIntent.setData(Uri.parse("mailto:"));

        email.setSelector(emailSelectorIntent);

        // The chooser title comes from the share_logs string.
        startActivity(Intent.createChooser(email, getString(R.string.share_logs)));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActive = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isActive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAdView != null){
            // Resumes ad work that onPause paused.
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if(mAdView != null){
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super so that subclasses see false only once the state is saved.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        if(mAdView != null){
            // Releases the ad view before the activity is torn down.
            mAdView.destroy();
        }
        super.onDestroy();
    }

}
