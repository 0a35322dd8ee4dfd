/*
 * Holds an immutable menu or user guide entry: an integer id plus string resource ids for a title
 * and an optional description, which callers resolve to text themselves.
 */
package com.obmeren.obd.model.menu;

import androidx.annotation.StringRes;

/**
 * A menu entry, or a user guide page: an id, a title and a description (string resources).
 */
public class MenuListItem {

    private final int id;
    @StringRes
    private final int title;
    @StringRes
    private final int description;

    public MenuListItem(int id, @StringRes int title) {
        // A title-only entry gets description 0, which no string resource has, so callers can
        // treat it as having none.
        this(id, title, 0);
    }

    public MenuListItem(int id, @StringRes int title, @StringRes int description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    @StringRes
    public int getDescription() {
        return description;
    }
}
