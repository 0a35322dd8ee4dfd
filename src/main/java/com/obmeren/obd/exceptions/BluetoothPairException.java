/*
 * Checked exception raised when the saved Bluetooth device is not paired with this phone.
 */
package com.obmeren.obd.exceptions;

/**
 * The saved Bluetooth device is not paired with this phone.
 */
public class BluetoothPairException extends Exception {

    public BluetoothPairException(String message) {
        super(message);
    }
}
