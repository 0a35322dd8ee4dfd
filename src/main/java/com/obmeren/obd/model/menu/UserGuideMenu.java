/*
 * Builds the user guide as a list of four pages, in reading order, with each page's id equal to
 * its position, so an id doubles as its index in the list.
 */
package com.obmeren.obd.model.menu;

import android.content.Context;

import com.obmeren.obd.R;

import java.util.ArrayList;

/**
 * The pages of the user guide, in order.
 */
public class UserGuideMenu extends ArrayList<MenuListItem> {

    public UserGuideMenu(Context context) {
        add(new MenuListItem(0, R.string.user_guide_title_1, R.string.user_guide_description_1));
        add(new MenuListItem(1, R.string.user_guide_title_2, R.string.user_guide_description_2));
        add(new MenuListItem(2, R.string.user_guide_title_3, R.string.user_guide_description_3));
        add(new MenuListItem(3, R.string.user_guide_title_4, R.string.user_guide_description_4));
    }
}
