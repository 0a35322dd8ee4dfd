/*
 * Robolectric tests of the main screen and one neighbouring screen. They cover first start,
 * drawing, menu buttons, the popup menu, back and exit, the rate prompt after a failed connection,
 * interstitial ads and the full-diagnostic notice. setUp resets the app through TestSupport and
 * binds ObdService. start sets the intro flag, builds MainActivity through setup and calls
 * TestSupport.idle. Tests then press views and read the latest dialog, started activity or
 * fragment through Robolectric shadows. They idle again wherever an answer comes through a posted
 * message.
 */
package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;
import com.obmeren.obd.activity.FullDiagnosticActivity;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.model.profile.AutoProfile;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.ui.activity.purchase.RusRestorePurchasesActivity;
import com.obmeren.obd.ui.dialog.DefaultDialog;
import com.obmeren.obd.ui.dialog.UserGuideDialog;
import com.obmeren.obd.util.ads.yandexads.YandexInterstitialAdHelper;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        TestSupport.bindObdService();
    }

    /**
     * introShowed false makes the activity open the user guide on start, as the first test checks.
     */
    private MainActivity start(boolean introShowed) {
        Settings.getInstance(app).setIntroShowed(introShowed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsMainMenuAndUserGuide() {
        MainActivity activity = start(false);

        assertTrue(activity.findViewById(R.id.btn_menu_dtc).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dragView).getVisibility()); // free: buy panel
        // getNextStartedService takes the first service start off the queue; it must be
        // ObdService.
        assertEquals(ObdService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainActivity.CONNECT_CHANNEL_ID));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof UserGuideDialog && guide.isShowing());
        assertEquals(app.getString(R.string.user_guide_title_1), text(guide, R.id.tv_title));
        // Next moves the guide to its second page; by then the intro flag is already saved as
        // shown.
        guide.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.user_guide_title_2), text(ShadowDialog.getLatestDialog(), R.id.tv_title));
        assertTrue(Settings.getInstance(app).isIntroShowed());
    }

    /** The full version hides the buy panel; the main menu is still drawn, not only the window background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullVersionDrawsTheMainMenu() {
        Settings.getInstance(app).setIsAppFree(false);
        MainActivity activity = start(true);
        assertEquals(View.GONE, activity.findViewById(R.id.dragView).getVisibility());

        // The whole decor view is drawn into a bitmap of its own size. The button's global visible
        // rect then locates its pixels in the same coordinates.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        Rect button = new Rect();
        activity.findViewById(R.id.btn_menu_menu).getGlobalVisibleRect(button);
        Set<Integer> colours = new HashSet<>();
        for (int x = button.left; x < button.right; x++) {
            for (int y = button.top; y < button.bottom; y++) colours.add(bitmap.getPixel(x, y));
        }
        // A single colour across the button's area would mean only a flat background was drawn
        // there.
        assertTrue(colours.size() > 1);
    }

    @Test
    public void dataButtonWhileNotConnectedAsksToConnect() {
        MainActivity activity = start(true);

        activity.findViewById(R.id.btn_menu_dynamic_data).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_to_car_dialog_message), shadowOf(dialog).getMessage().toString());
        // Declining closes the dialog, creates no connection task and starts no screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.connectToVehicleTask);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buyWithoutBillingOpensRestorePurchases() {
        MainActivity activity = start(true);

        activity.findViewById(R.id.btn_buy).performClick();

        // The buy button leads to the restore screen and finishes the main one, while the app
        // stays free.
        assertEquals(RusRestorePurchasesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(Settings.getInstance(app).isFree());
    }

    @Test
    public void popupMenuItems() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.btn_menu_menu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();

        int[] ids = {R.id.main_menu_settings, R.id.main_menu_our_apps, R.id.main_menu_write_to_developer,
                R.id.main_menu_rate_app, R.id.main_menu_user_guide, R.id.main_menu_about_app, R.id.main_menu_exit};
        assertEquals(ids.length, menu.size()); // no public offer without a Russian purchase
        // Both the order and the count of the items are checked, item by item.
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());

        // Each action is followed by getNextStartedActivity, which takes that intent off the
        // queue, so every check sees only the intent of the item just chosen.
        menu.performIdentifierAction(R.id.main_menu_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.main_menu_write_to_developer, 0);
        assertEquals(ContactDeveloperActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.main_menu_rate_app, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("details?id=com.obmeren.obd"));
        menu.performIdentifierAction(R.id.main_menu_our_apps, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The user guide and about items open dialogs, not screens. The about dialog is a
        // DefaultDialog fragment, found only after idling because its commit is posted.
        menu.performIdentifierAction(R.id.main_menu_user_guide, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserGuideDialog);
        menu.performIdentifierAction(R.id.main_menu_about_app, 0);
        TestSupport.idle();
        DefaultDialog about = (DefaultDialog) activity.getSupportFragmentManager().findFragmentByTag(DefaultDialog.TAG);
        assertEquals(app.getString(R.string.about_app_message), shadowOf((AlertDialog) about.getDialog()).getMessage().toString());
        menu.performIdentifierAction(R.id.main_menu_exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsExitDialogAndYesExits() {
        MainActivity activity = start(true);

        // Back does not finish at once; it shows the exit DefaultDialog, which is looked up after
        // the idle.
        activity.onBackPressed();
        TestSupport.idle();

        DefaultDialog exit = (DefaultDialog) activity.getSupportFragmentManager().findFragmentByTag(DefaultDialog.TAG);
        AlertDialog dialog = (AlertDialog) exit.getDialog();
        assertEquals(app.getString(R.string.dialog_message_exit_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(); // dialog buttons answer through a posted message
        assertTrue(activity.isFinishing());
    }

    /** The retry dialog's rate button: stars, then the store for a high rating or the feedback form for a low one. */
    @Test
    public void ratePromptSendsHighRatingsToTheStoreAndAsksLowOnesForFeedback() throws Exception {
        Settings settings = Settings.getInstance(app);
        settings.setBrand("Other");
        settings.setProfile(AutoProfile.PROFILE_GENERIC);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A ServerSocket on port 0 gets a free port and is closed when the try ends. Nothing then
        // listens on the port handed to TestSupport.pointWifiAt, so the connection attempt fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            TestSupport.pointWifiAt(closed.getLocalPort());
        }
        MainActivity activity = start(true);
        activity.findViewById(R.id.btn_menu_dtc).performClick();
        // The DTC button asks to connect, and its positive button starts the attempt. The task
        // field returns to null once the attempt has failed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the failed connection", () -> activity.connectToVehicleTask == null);
        // The latest alert after the failure is the retry dialog; its neutral button opens the
        // star-rating dialog.
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();

        retry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        // Five stars are saved as the internal rating, and submit then opens the app's store page.
        rate(5);
        assertEquals(5, settings.getInternalAppRating());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSubmit).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("details?id=com.obmeren.obd"));

        // The same retry dialog is used for a second round, in which two stars lead to the
        // feedback form instead of the store.
        retry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        rate(2);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_feedback_title), shadowOf(feedback).getTitle().toString());
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(app.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
    }

    /**
     * setRating only moves the stars. The listener is then called directly with fromUser true, the
     * way a tap would call it, so the dialog reacts to the rating.
     */
    private static void rate(int stars) {
        RatingBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.rbRateBar);
        bar.setRating(stars);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    /**
     * Emulator mode opens a screen with no adapter; on the return the free version shows the chosen ads' (Yandex)
     * interstitial. Their failed load reaches the device log through util/Log.
     */
    @Test
    public void returnFromAScreenShowsTheInterstitial() {
        Settings.getInstance(app).setIsYandexAds(true);
        TestSupport.emulatorMode();
        MainActivity activity = start(true);
        // The first log line under that tag shows the real ad load failing before the test
        // replaces the ad.
        assertTrue(ShadowLog.getLogsForTag("YandexInterstitialAdHelper").get(0).msg.contains("onAdFailedToLoad"));
        List<Activity> shownOn = new ArrayList<>();
        // interstitialAds is a private field, so it is read by reflection. Its ad is replaced with
        // one that ignores the listener and records the activity it is shown on.
        YandexInterstitialAdHelper ads = ReflectionHelpers.getField(activity, "interstitialAds");
        ads.setInterstitialAd(new InterstitialAd() {
            @Override public void setAdEventListener(InterstitialAdEventListener listener) { }
            @Override public void show(Activity on) { shownOn.add(on); }
        });

        // The DTC screen is started for a result. The ad must not show when the screen is left,
        // only when the result comes back.
        activity.findViewById(R.id.btn_menu_dtc).performClick();
        Intent dtc = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DtcActivity.class.getName(), dtc.getComponent().getClassName());
        assertTrue(shownOn.isEmpty());
        // A canceled result is enough; the ad is shown exactly once, on the main activity.
        shadowOf(activity).receiveResult(dtc, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(activity), shownOn);
    }

    @Test
    public void fullDiagnosticNoticeClosesScreen() {
        // The notice appears as soon as the activity is set up; OK finishes the screen after an
        // idle for the posted click.
        FullDiagnosticActivity activity = Robolectric.buildActivity(FullDiagnosticActivity.class).setup().get();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.full_diagnostic_dialog_message), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }
}
