/*
 * Lets the service treat Bluetooth and Wi-Fi links the same way, needing only the two streams, a
 * connected check and close.
 */
package com.obmeren.obd.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to the ELM327 adapter, over Bluetooth or Wi-Fi.
 */
public interface ObdSocket {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    boolean isConnected();

    void close() throws IOException;
}
