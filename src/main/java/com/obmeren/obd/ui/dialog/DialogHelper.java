/*
 * Static helpers that show the app's shared dialogs and the main popup menu. Every dialog is a
 * DefaultDialog shown through the given fragment manager under the same tag. Button texts come
 * from the application instance's resources, so these helpers need no activity for them. The popup
 * menu handles the informational entries itself and hands every other id to the caller's
 * MenuClickListener.
 */
package com.obmeren.obd.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.obmeren.obd.App;
import com.obmeren.obd.R;
import com.obmeren.obd.model.menu.MainMenuList;
import com.obmeren.obd.model.menu.MenuListItem;
import com.obmeren.obd.model.menu.UserGuideMenu;
import com.obmeren.obd.ui.activity.ContactDeveloperActivity;
import com.promo.dialog.IntentHelper;

public final class DialogHelper {

    private static final String TAG = "DialogHelper";
    // the maker's site, whose public offer page RussiaPurchaseActivity opens too
    private static final String OUR_APPS_URL = "https://scanner-app.example/";
    private static final String PUBLIC_OFFER_URL = "https://scanner-app.example/ru/oferta_bepaid/";

    private DialogHelper() {
    }

    /**
     * Receives the ids of the menu items this class does not handle itself.
     */
    public interface MenuClickListener {
        void onMenuClick(int menuId);
    }

    /**
     * Shows MainMenuList under the menu button. Settings and exit go to the listener; the other
     * items are handled here.
     */
    public static void showMainPopupMenu(final Activity activity, final MenuClickListener listener) {
        // The popup is anchored to btn_menu_menu, so the calling activity's layout must contain
        // that view.
        PopupMenu popupMenu = new PopupMenu(activity, activity.findViewById(R.id.btn_menu_menu));
        int order = 0;
        for (MenuListItem item : new MainMenuList()) {
            // An increasing order value keeps the items in MainMenuList's iteration order. Each
            // item's id is what onMainMenuClick compares against.
            popupMenu.getMenu().add(Menu.NONE, item.getId(), order++, item.getTitle());
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            onMainMenuClick(activity, menuItem.getItemId(), listener);
            // Returning true marks every click as consumed, including clicks passed on to the
            // listener.
            return true;
        });
        popupMenu.show();
    }

    /**
     * Any id not matched here, whatever it is, goes to the listener.
     */
    private static void onMainMenuClick(Activity activity, int menuId, MenuClickListener listener) {
        if (menuId == R.id.main_menu_our_apps) {
            openWebPage(activity, OUR_APPS_URL);
        } else if (menuId == R.id.main_menu_write_to_developer) {
            activity.startActivity(ContactDeveloperActivity.getStartIntent(activity, ""));
        } else if (menuId == R.id.main_menu_rate_app) {
            activity.startActivity(IntentHelper.createIntentForGooglePlay(activity));
        } else if (menuId == R.id.main_menu_user_guide) {
            new UserGuideDialog(activity, new UserGuideMenu(activity), 0).show();
        } else if (menuId == R.id.main_menu_rus_bepaid_oferta) {
            openWebPage(activity, PUBLIC_OFFER_URL);
        } else if (menuId == R.id.main_menu_about_app) {
            // The cast requires an AppCompatActivity to reach its support fragment manager. The
            // about dialog uses the app name as its title and has no listener.
            showOkDialog(((AppCompatActivity) activity).getSupportFragmentManager(),
                    activity.getString(R.string.app_name), activity.getString(R.string.about_app_message), null);
        } else {
            listener.onMenuClick(menuId);
        }
    }

    private static void openWebPage(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Yes/No dialog, tagged {@link DefaultDialog#TAG}.
     */
    public static void showDefaultDialog(String title, String message, FragmentManager fragmentManager,
                                         @Nullable DialogInterface.OnClickListener positiveListener,
                                         @Nullable DialogInterface.OnClickListener negativeListener) {
        // The Yes and No texts are fixed. A null listener makes its button only close the dialog.
        DefaultDialog.newInstance(title, message, str(R.string.txt_btn_yes),
                        str(R.string.txt_btn_no), positiveListener, negativeListener)
                .show(fragmentManager, DefaultDialog.TAG);
    }

    public static void showOkDialog(FragmentManager fragmentManager, @Nullable String title, String message,
                                    @Nullable DialogInterface.OnClickListener listener) {
        // Passing null as the negative text leaves OK as the only button. A null title shows no
        // title.
        DefaultDialog.newInstance(title, message, str(android.R.string.ok),
                null, listener, null).show(fragmentManager, DefaultDialog.TAG);
    }

    /**
     * Tells a free-version user about the full version's limits.
     */
    public static void showBuyAppDialog(String message, FragmentManager fragmentManager) {
        // The OK button has no listener, so it only closes the dialog.
        DefaultDialog.newInstance(str(R.string.buy_app_dialog_title), message,
                str(android.R.string.ok), null, null, null)
                .show(fragmentManager, DefaultDialog.TAG);
    }

    /**
     * Offers to open a settings screen, which the positive listener starts.
     */
    public static void showSettingsDialog(FragmentManager fragmentManager, String message,
                                          DialogInterface.OnClickListener positiveListener) {
        // The Cancel button has no listener and only closes the dialog. Only the positive button
        // does anything.
        DefaultDialog.newInstance(null, message, str(R.string.settings_dialog_btn_settings),
                str(android.R.string.cancel), positiveListener, null)
                .show(fragmentManager, DefaultDialog.TAG);
    }

    private static String str(int resId) {
        // Strings are read through the application instance, so the callers need only a
        // FragmentManager and no context.
        return App.getInstance().getString(resId);
    }
}
