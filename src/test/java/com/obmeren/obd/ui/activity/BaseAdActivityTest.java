/*
 * Drives the banner that the monitor-test screen puts in its ad container, using the counters kept
 * in Settings. Each call to banner opens a fresh screen and reads the first child of the
 * container. setUp resets the app and binds the service before each test, so every test starts
 * from the same counters. The tests then change those counters, either directly or by clicking on
 * banners, and check which banner the next screen shows, identified by its rating bar or its
 * message text. The assertions depend on the order in which screens are opened.
 */
package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.ui.dialog.QuestionnaireDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The banners of the screens (BaseAdActivity), here on the monitor-test screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseAdActivityTest {

    private Application app;
    private Settings settings;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        settings = Settings.getInstance(app);
        TestSupport.bindObdService();
    }

    /** Opens a screen and returns the banner it shows 2 s later, or null. */
    private View banner() {
        // setup() brings the activity to resumed; the main looper is then advanced three seconds,
        // past the banner's two-second delay, so a delayed banner is already in the container when
        // it is read.
        MonitorTestsActivity activity = Robolectric.buildActivity(MonitorTestsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FrameLayout container = activity.findViewById(R.id.ad_container);
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    /**
     * A banner holding a rating bar is named "stars", and any other by the text of its message
     * view; a null banner gives null, so assertEquals can compare an empty container too.
     */
    private static String name(View banner) {
        if (banner == null) return null;
        if (banner.findViewById(R.id.rbRateBar) != null) return "stars";
        return ((TextView) banner.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void bannersLeadThroughTheStarsToTheQuestionnaire() {
        // One connection is recorded; the test expects the third screen opened after it to be the
        // first that shows a banner.
        settings.incrementAppConnectedCount();
        assertNull(banner()); // the first two screens show nothing
        assertNull(banner());
        View questionnaire = banner();
        assertEquals(app.getString(R.string.questionnaire_prompt_view), name(questionnaire));
        // Cancelling the questionnaire banner makes the next screen offer the stars banner
        // instead.
        questionnaire.findViewById(R.id.tvCancel).performClick();

        RatingBar stars = banner().findViewById(R.id.rbRateBar);
        stars.setRating(5);
        // The listener is called directly with fromUser true, as a touch would call it, so the
        // rating reaches Settings; the test expects 5 to be stored.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5, true);
        assertEquals(5, settings.getInternalAppRating());

        // rated: the questionnaire gets one more chance
        banner().findViewById(R.id.tvSubmit).performClick();
        // Submitting opens the questionnaire dialog; its positive button and an idle pass are
        // needed before the filled flag is set.
        QuestionnaireDialog dialog = (QuestionnaireDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(settings.isQuestionnaireFilled());
        assertNull(banner());
    }

    @Test
    public void bannerFollowsCounters() {
        assertNull(banner()); // never connected
        settings.incrementAppConnectedCount();
        banner();
        banner();
        settings.setInternalAppRating(3);
        assertNull(banner()); // a rating up to the threshold ends the banners
        settings.setInternalAppRating(5);
        settings.setQuestionBannerNegativeBtnClickedCount(1);
        assertEquals(app.getString(R.string.confirm_message), name(banner())); // positive, questionnaire declined
        for (int i = 0; i < 5; i++) settings.incrementAppConnectedCount();
        assertEquals(app.getString(R.string.banner_get_full_app), name(banner())); // over 5 connections
        settings.setThatAppRated();
        assertNull(banner());
    }
}
