/*
 * Wraps a BluetoothDevice as a selectable list row, titled by the device name or address.
 */
package com.obmeren.obd.bluetooth.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.locale.language.differentchoicelist.model.commands.model.ItemCommandModel;

/**
 * A device row of the Bluetooth list. Two wrappers are equal when they hold the same device, so
 * a fresh wrapper finds the device's row with indexOf.
 */
public class ItemBluetoothModelWrapper implements ItemCommandModel {

    private final BluetoothDevice device;

    public ItemBluetoothModelWrapper(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The device name, or its address when the device has no name.
     */
    @SuppressLint("MissingPermission")
    @Override
    public String getTitle() {
        String name = device.getName();
        // A null or empty name falls back to the address, so a row never shows a blank title.
        return name == null || name.isEmpty() ? device.getAddress() : name;
    }

    @Override
    public boolean isCategory() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemBluetoothModelWrapper)) return false;
        // Delegates to BluetoothDevice.equals, so lookups like indexOf and contains find a row by
        // its device, not by wrapper instance.
        return device.equals(((ItemBluetoothModelWrapper) o).device);
    }

    @Override
    public int hashCode() {
        // Matches equals, so wrappers of one device also land together in hash sets and maps.
        return device.hashCode();
    }
}
