/*
 * Checked exception raised when no Bluetooth device has been chosen, so none can be connected to.
 */
package com.obmeren.obd.exceptions;

/**
 * No Bluetooth device has been chosen in the settings.
 */
public class NoBluetoothDeviceException extends Exception {

    public NoBluetoothDeviceException(String message) {
        super(message);
    }
}
