/*
 * Tests of the purchase and restore screens against a PaymentsBackend started on a local port for
 * each test. setUp writes the backend's URL into the default shared preferences under
 * PaymentRepository.BACKEND_URL_KEY so the screens reach it, and tearDown stops the backend. Both
 * screens step through one action button whose label marks the stage: choose email, pay, close.
 * The helpers press that button, answer the account chooser with an email and wait on the label.
 * After each flow the app's paid state is checked in Settings.
 */
package com.obmeren.obd.ui.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.begateway.mobilepayments.sdk.CardFormActivity;
import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.data.repository.PaymentRepository;
import com.obmeren.obd.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import paymentsbackend.PaymentsBackend;

/** The Russian purchase and restore screens against the payment backend and bePaid stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RussiaPurchaseTest {

    /**
     * The buyer's account name, used both for purchases and for the purchase the backend is given
     * in the restore test.
     */
    private static final String EMAIL = "driver@example.by";

    private Application app;
    private PaymentsBackend backend;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        backend = new PaymentsBackend();
        int port = backend.start();
        // commit writes synchronously, so the URL is stored before any screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PaymentRepository.BACKEND_URL_KEY, "http://127.0.0.1:" + port + "/").commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void purchaseGoesFromMainActivityExtrasThroughEmailToCardFormAndEndsUnpaid() throws Exception {
        RussiaPurchaseActivity activity = openPurchaseScreen();
        assertEquals(activity.getString(R.string.rus_pay_full_version_title), text(activity, R.id.tv_product_title));
        // The price extra is 199 000 000 micro-roubles, that is 199 RUB; 199 / 26 = 7.6538, shown
        // as 7.65 BYN.
        assertEquals("199 RUB at the backend's rate of 26", "7.65 BYN", text(activity, R.id.tv_price_main));

        chooseEmail(activity, EMAIL);
        assertEquals(activity.getString(R.string.rus_pay_email, EMAIL), text(activity, R.id.tv_email));
        assertEquals(activity.getString(R.string.rus_pay_btn_pay), text(activity, R.id.btn_action));

        activity.findViewById(R.id.btn_action).performClick();
        ShadowActivity shadow = shadowOf(activity);
        TestSupport.waitUntil("the card form", () -> shadow.peekNextStartedActivity() != null);
        // Pay starts the card form once the backend has answered; its intent is taken off the
        // queue here.
        Intent cardForm = shadow.getNextStartedActivity();
        assertEquals(CardFormActivity.class.getName(), cardForm.getComponent().getClassName());

        // Creating the card form from that intent without paying leaves the purchase canceled. The
        // result is a canceled status dialog, the pay label again, and an app that is still free.
        Robolectric.buildActivity(CardFormActivity.class, cardForm).create();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.rus_pay_result_status_canceled), latestDialogMessage());
        assertEquals(activity.getString(R.string.rus_pay_btn_pay), text(activity, R.id.btn_action));
        assertTrue(Settings.getInstance(app).isFree());
    }

    @Test
    public void purchaseRefusesAnInvalidEmail() throws Exception {
        RussiaPurchaseActivity activity = openPurchaseScreen();
        // The address has no @ sign, so it fails validation and the button stays at choosing an
        // email.
        chooseEmail(activity, "driver at example");
        assertEquals(activity.getString(R.string.rus_pay_email_validation_error), latestDialogMessage());
        assertEquals(activity.getString(R.string.rus_pay_btn_choose_email), text(activity, R.id.btn_action));
    }

    @Test
    public void restoreFindsNoneThenTheBackendsPurchaseAndTheAppBecomesFull() throws Exception {
        RusRestorePurchasesActivity first = restore();
        assertEquals(first.getString(R.string.rus_restore_none_title), text(first, R.id.tv_restore_title));
        assertTrue(Settings.getInstance(app).isFree());

        // The backend now holds a full_app_version purchase for the same email, which the second
        // restore finds.
        backend.addPurchase("ARNY", EMAIL, "full_app_version");
        RusRestorePurchasesActivity second = restore();
        assertEquals(second.getString(R.string.rus_pay_full_version_title), text(second, R.id.tv_restore_title));
        assertFalse(Settings.getInstance(app).isFree());
        assertEquals(EMAIL, Settings.getInstance(app).getRusPurchasesEmail());

        // Close returns to MainActivity and finishes the restore screen.
        second.findViewById(R.id.btn_action).performClick();
        TestSupport.idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    /** Opens the screen with the extras MainActivity.checkIfRussia writes and waits for the email step. */
    private RussiaPurchaseActivity openPurchaseScreen() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", "full_app_version");
        // Micro units: 199_000_000 is 199 RUB.
        bundle.putLong("price_rub_micro", 199_000_000L);
        Intent intent = new Intent(app, RussiaPurchaseActivity.class).putExtras(bundle);
        RussiaPurchaseActivity activity = Robolectric.buildActivity(RussiaPurchaseActivity.class, intent).setup().get();
        String chooseEmail = activity.getString(R.string.rus_pay_btn_choose_email);
        TestSupport.waitUntil("the email step", () -> chooseEmail.equals(text(activity, R.id.btn_action)));
        return activity;
    }

    /**
     * Builds a restore screen, chooses EMAIL and presses the button to search. It then waits until
     * the button reads close, the label shown once the backend has answered.
     */
    private RusRestorePurchasesActivity restore() throws Exception {
        RusRestorePurchasesActivity activity = Robolectric.buildActivity(RusRestorePurchasesActivity.class).setup().get();
        chooseEmail(activity, EMAIL);
        activity.findViewById(R.id.btn_action).performClick();
        String close = activity.getString(R.string.rus_pay_btn_close);
        TestSupport.waitUntil("the answer", () -> close.equals(text(activity, R.id.btn_action)));
        return activity;
    }

    /** Presses the email button and answers the account chooser it opens. */
    private static void chooseEmail(Activity activity, String email) {
        activity.findViewById(R.id.btn_action).performClick();
        TestSupport.idle();
        ShadowActivity shadow = shadowOf(activity);
        // The next started activity is the account picker the button opened. The result carries
        // the email under KEY_ACCOUNT_NAME, the way the account chooser returns it.
        Intent picker = shadow.getNextStartedActivity();
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        TestSupport.idle();
    }

    private static String latestDialogMessage() {
        // Fails if no dialog has been shown; the cast expects an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
