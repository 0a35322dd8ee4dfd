package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obmeren.obd.R;
import com.obmeren.obd.activity.FullDiagnosticActivity;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.ui.activity.purchase.RusRestorePurchasesActivity;
import com.obmeren.obd.ui.dialog.DefaultDialog;
import com.obmeren.obd.ui.dialog.UserGuideDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        ObdService service = Robolectric.buildService(ObdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObdService.class), service.onBind(new Intent()));
    }

    private MainActivity start(boolean introShowed) {
        Settings.getInstance(app).setIntroShowed(introShowed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(ObdService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotificationChannel(MainActivity.CONNECT_CHANNEL_ID));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof UserGuideDialog && guide.isShowing());
        assertEquals(app.getString(R.string.user_guide_title_1), text(guide, R.id.tv_title));
        guide.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.user_guide_title_2), text(ShadowDialog.getLatestDialog(), R.id.tv_title));
        assertTrue(Settings.getInstance(app).isIntroShowed());
    }

    @Test
    public void dataButtonWhileNotConnectedAsksToConnect() {
        MainActivity activity = start(true);

        activity.findViewById(R.id.btn_menu_dynamic_data).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_to_car_dialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.connectToVehicleTask);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buyWithoutBillingOpensRestorePurchases() {
        MainActivity activity = start(true);

        activity.findViewById(R.id.btn_buy).performClick();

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
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());

        menu.performIdentifierAction(R.id.main_menu_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.main_menu_write_to_developer, 0);
        assertEquals(ContactDeveloperActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.main_menu_rate_app, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("details?id=com.obmeren.obd"));
        menu.performIdentifierAction(R.id.main_menu_our_apps, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        menu.performIdentifierAction(R.id.main_menu_user_guide, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserGuideDialog);
        menu.performIdentifierAction(R.id.main_menu_about_app, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DefaultDialog about = (DefaultDialog) activity.getSupportFragmentManager().findFragmentByTag(DefaultDialog.TAG);
        assertEquals(app.getString(R.string.about_app_message), shadowOf((AlertDialog) about.getDialog()).getMessage().toString());
        menu.performIdentifierAction(R.id.main_menu_exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsExitDialogAndYesExits() {
        MainActivity activity = start(true);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        DefaultDialog exit = (DefaultDialog) activity.getSupportFragmentManager().findFragmentByTag(DefaultDialog.TAG);
        AlertDialog dialog = (AlertDialog) exit.getDialog();
        assertEquals(app.getString(R.string.dialog_message_exit_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons answer through a posted message
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullDiagnosticNoticeClosesScreen() {
        FullDiagnosticActivity activity = Robolectric.buildActivity(FullDiagnosticActivity.class).setup().get();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.full_diagnostic_dialog_message), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
