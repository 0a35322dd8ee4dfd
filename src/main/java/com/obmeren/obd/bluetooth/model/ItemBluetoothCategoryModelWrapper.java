/*
 * A title-only row: getTitle returns the text given at construction.
 */
package com.obmeren.obd.bluetooth.model;

import com.locale.language.differentchoicelist.model.commands.model.ItemCommandModel;

/**
 * A section title of the Bluetooth list ("new devices", "paired devices").
 */
public class ItemBluetoothCategoryModelWrapper implements ItemCommandModel {

    private final String title;

    public ItemBluetoothCategoryModelWrapper(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isCategory() {
        // Always true, so the adapter inflates the category layout for this row and attaches no
        // click handler.
        return true;
    }
}
