/*
 * Signals that a Bluetooth connection cannot start because the adapter is off or missing.
 */
package com.obmeren.obd.exceptions;

/**
 * The Bluetooth adapter is off or absent.
 */
public class BluetoothOffException extends Exception {

    public BluetoothOffException(String message) {
        super(message);
    }
}
