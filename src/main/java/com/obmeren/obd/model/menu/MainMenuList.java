/*
 * Builds the main-menu entries in display order, each pairing a view id with a string resource,
 * all added once in the constructor.
 */
package com.obmeren.obd.model.menu;

import com.obmeren.obd.App;
import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;

import java.util.ArrayList;

public class MainMenuList extends ArrayList<MenuListItem> {

    public MainMenuList() {
        add(new MenuListItem(R.id.main_menu_settings, R.string.main_menu_settings));
        add(new MenuListItem(R.id.main_menu_our_apps, R.string.main_menu_our_apps));
        add(new MenuListItem(R.id.main_menu_write_to_developer, R.string.main_menu_write_to_developer));
        add(new MenuListItem(R.id.main_menu_rate_app, R.string.main_menu_rate_app));
        add(new MenuListItem(R.id.main_menu_user_guide, R.string.main_menu_user_guide));

        // This entry is added only when the stored settings flag isRusFree is false, between the
        // user guide and about entries, so the list holds seven or eight items.
        if (!Settings.getInstance(App.getInstance()).isRusFree()) {
            add(new MenuListItem(R.id.main_menu_rus_bepaid_oferta, R.string.rus_pay_public_offer_title));
        }

        add(new MenuListItem(R.id.main_menu_about_app, R.string.main_menu_about_app));
        add(new MenuListItem(R.id.main_menu_exit, R.string.main_menu_exit));
    }
}
