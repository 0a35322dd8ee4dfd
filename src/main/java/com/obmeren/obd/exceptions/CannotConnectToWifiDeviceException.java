/*
 * Checked exception for a failed TCP connection to the Wi-Fi adapter, keeping the underlying
 * failure as its cause.
 */
package com.obmeren.obd.exceptions;

/**
 * The TCP socket to the configured Wi-Fi adapter could not be opened.
 */
public class CannotConnectToWifiDeviceException extends Exception {

    public CannotConnectToWifiDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
