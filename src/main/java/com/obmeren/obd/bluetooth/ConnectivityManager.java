/*
 * connect reads the connection type from the settings and takes the Wi-Fi or Bluetooth path. Both
 * paths wrap the opened socket's streams in a StreamObdSocket, which closes the underlying socket.
 * Progress is published at fixed steps: 5, then 10, then 20 for Bluetooth only, and 30 once
 * connected. Every failure becomes one of the declared exceptions, and a half-opened socket is
 * closed before the exception is thrown. An InterruptedException from the listener's
 * publishProgress passes straight through, which lets the caller stop the attempt between steps.
 */
package com.obmeren.obd.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.obmeren.obd.exceptions.BluetoothOffException;
import com.obmeren.obd.exceptions.BluetoothPairException;
import com.obmeren.obd.exceptions.CannotConnectToBluetoothDeviceException;
import com.obmeren.obd.exceptions.CannotConnectToWifiDeviceException;
import com.obmeren.obd.exceptions.NoBluetoothDeviceException;
import com.obmeren.obd.service.ObdSocket;
import com.obmeren.obd.ui.activity.SettingsActivity;
import com.obmeren.obd.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * Opens the socket to the ELM327 adapter chosen in the settings: the saved Bluetooth device's
 * RFCOMM (SPP) channel or a TCP connection to the Wi-Fi address and port. Progress stays below 40,
 * where the caller goes on with the adapter set-up.
 */
public class ConnectivityManager {

    private static final String TAG = "ConnectivityManager";

    /** Serial Port Profile, the service ELM327 Bluetooth adapters offer. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Applies to the TCP connect only; no read timeout is set here.
     */
    private static final int WIFI_CONNECT_TIMEOUT_MS = 10000;

    public interface ConnectionListener {
        /**
         * Throwing InterruptedException here ends the connect call at that step.
         */
        void publishProgress(int progress) throws InterruptedException;
    }

    public static ObdSocket connect(Context context, ConnectionListener listener)
            throws BluetoothOffException, NoBluetoothDeviceException, BluetoothPairException,
            CannotConnectToBluetoothDeviceException, CannotConnectToWifiDeviceException, InterruptedException {
        listener.publishProgress(5);
        // Any stored type other than the Wi-Fi one, including none, falls through to Bluetooth.
        if (SettingsActivity.CONNECTION_TYPE_WIFI.equals(SettingsActivity.getConnectionType(context))) {
            return connectWifi(context, listener);
        }
        return connectBluetooth(context, listener);
    }

    private static ObdSocket connectWifi(Context context, ConnectionListener listener)
            throws CannotConnectToWifiDeviceException, InterruptedException {
        String ip = SettingsActivity.getWifiIp(context);
        String port = SettingsActivity.getWifiPort(context);
        Log.d(TAG, "Connecting to Wi-Fi adapter " + ip + ":" + port);
        listener.publishProgress(10);

        Socket socket = new Socket();
        ObdSocket obdSocket;
        try {
            // The port text is parsed here. A value outside 0 to 65535 makes InetSocketAddress
            // throw IllegalArgumentException, which is caught below together with I/O failures.
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), WIFI_CONNECT_TIMEOUT_MS);
            obdSocket = new StreamObdSocket(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            // NumberFormatException (a bad port) is an IllegalArgumentException too.
            closeQuietly(socket);
            throw new CannotConnectToWifiDeviceException(ip + ":" + port + " " + e.getMessage(), e);
        }
        listener.publishProgress(30);
        return obdSocket;
    }

    @SuppressLint("MissingPermission")
    private static ObdSocket connectBluetooth(Context context, ConnectionListener listener)
            throws BluetoothOffException, NoBluetoothDeviceException, BluetoothPairException,
            CannotConnectToBluetoothDeviceException, InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new BluetoothOffException("Bluetooth is off");
        }

        String address = SettingsActivity.getBluetoothDeviceName(context);
        // checkBluetoothAddress rejects null and any address not in upper-case XX:XX:XX:XX:XX:XX
        // form, so an unset preference fails here.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new NoBluetoothDeviceException("No Bluetooth device has been selected: " + address);
        }
        listener.publishProgress(10);

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // This path never pairs; an unpaired device fails at once.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new BluetoothPairException("Bluetooth device is not paired: " + address);
        }

        // A running discovery slows the RFCOMM connection down a lot.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        listener.publishProgress(20);

        BluetoothSocket socket = null;
        ObdSocket obdSocket;
        try {
            // If creating the socket throws, socket is still null, which closeQuietly accepts.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            obdSocket = new StreamObdSocket(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            closeQuietly(socket);
            throw new CannotConnectToBluetoothDeviceException(address + " " + e.getMessage(), e);
        }
        listener.publishProgress(30);
        return obdSocket;
    }

    /**
     * A null-tolerant close used on failure paths. A failing close is only logged, so the original
     * error is the one that gets thrown.
     */
    private static void closeQuietly(Closeable socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * The streams of a connected Bluetooth or TCP socket; connected until closed.
     */
    private static class StreamObdSocket implements ObdSocket {
        private final Closeable socket;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean closed;

        StreamObdSocket(Closeable socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public boolean isConnected() {
            // Reflects only whether close was called here, not whether the remote end is still
            // there.
            return !closed;
        }

        @Override
        public void close() throws IOException {
            // Marked closed before closing, so isConnected is false even if socket.close throws.
            closed = true;
            socket.close();
        }
    }
}
