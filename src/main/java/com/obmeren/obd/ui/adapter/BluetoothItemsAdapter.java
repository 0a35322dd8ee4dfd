/*
 * Binds the rows of the shared commands list adapter to Bluetooth devices. The overrides fill a
 * device row (name, address, chosen mark) and a section title row. The base adapter decides which
 * positions are items or categories and which are checked, and it passes that flag in.
 */
package com.obmeren.obd.ui.adapter;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.locale.language.differentchoicelist.adapter.CommandsRecyclerViewAdapter;
import com.locale.language.differentchoicelist.model.commands.listcreator.OnItemCallBackListener;
import com.locale.language.differentchoicelist.model.commands.model.ItemCommandModel;
import com.obmeren.obd.R;
import com.obmeren.obd.bluetooth.model.ItemBluetoothModelWrapper;

import java.util.List;

/**
 * Bluetooth devices (name, address, chosen mark) under the "new" and "paired" titles.
 */
public class BluetoothItemsAdapter extends CommandsRecyclerViewAdapter {

    public BluetoothItemsAdapter(int itemLayout, List<ItemCommandModel> itemCommandModelList,
                                 int categoryLayout, OnItemCallBackListener listener,
                                 List<Integer> checkedPositions) {
        super(itemLayout, itemCommandModelList, categoryLayout, listener, checkedPositions);
    }

    /**
     * Item models must be ItemBluetoothModelWrapper, since the cast reads the device address from
     * them; any other model type throws ClassCastException. The radio button is set from the
     * checked flag on every bind, so a reused row view never keeps an old mark.
     */
    @Override
    protected void onBindItem(View itemView, ItemCommandModel item, boolean checked) {
        ((TextView) itemView.findViewById(R.id.tv_bluetooth_name)).setText(item.getTitle());
        ((TextView) itemView.findViewById(R.id.tv_bluetooth_address))
                .setText(((ItemBluetoothModelWrapper) item).getDevice().getAddress());
        ((RadioButton) itemView.findViewById(R.id.rb_bluetooth_selected)).setChecked(checked);
    }

    @Override
    protected void onBindCategory(View itemView, ItemCommandModel category) {
        ((TextView) itemView.findViewById(R.id.tv_bluetooth_category_title)).setText(category.getTitle());
    }
}
