package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseAdActivityTest {

    public static class BannerActivity extends BaseAdActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme); // not in the manifest
            super.onCreate(savedInstanceState);
            FrameLayout adContainer = new FrameLayout(this);
            adContainer.setId(R.id.ad_container);
            setContentView(adContainer);
            initAdBanner();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a screen with an ad container and names the banner it shows 2 s later. */
    private String banner() {
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FrameLayout container = activity.findViewById(R.id.ad_container);
        if (container.getChildCount() == 0) return null;
        View banner = container.getChildAt(0);
        if (banner.findViewById(R.id.rbRateBar) != null) return "stars";
        return ((TextView) banner.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void bannerFollowsCounters() {
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        Settings settings = Settings.getInstance(app);
        assertNull(banner()); // never connected
        settings.incrementAppConnectedCount();
        assertNull(banner()); // the first two screens show nothing
        assertNull(banner());
        assertEquals(app.getString(R.string.questionnaire_prompt_view), banner()); // odd count, unrated
        assertEquals("stars", banner()); // even count, unrated
        settings.setInternalAppRating(3);
        assertNull(banner()); // a rating up to the threshold ends the banners
        settings.setInternalAppRating(5);
        settings.setQuestionBannerNegativeBtnClickedCount(1);
        assertEquals(app.getString(R.string.confirm_message), banner()); // positive, questionnaire declined
        for (int i = 0; i < 5; i++) settings.incrementAppConnectedCount();
        assertEquals(app.getString(R.string.banner_get_full_app), banner()); // over 5 connections
        settings.setThatAppRated();
        assertNull(banner());
    }
}
