/*
 * Checked exception for a failed RFCOMM connection to the saved device, keeping the underlying
 * failure as its cause.
 */
package com.obmeren.obd.exceptions;

/**
 * The RFCOMM socket to the saved Bluetooth device could not be opened.
 */
public class CannotConnectToBluetoothDeviceException extends Exception {

    public CannotConnectToBluetoothDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
