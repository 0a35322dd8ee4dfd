/*
 * Runs pairing and then a test connection on a new thread for each connect call, reporting through
 * progress and the handler. pair waits for the bond by polling the bond state. Only when pairing
 * succeeds does testConnection open an SPP socket and close it at once. onBondingStarted may be
 * called from another thread, so bondingStarted is volatile.
 */
package com.obmeren.obd.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;

import com.obmeren.obd.util.Log;

import java.io.IOException;

/**
 * Pairs with a device picked in the Bluetooth list and makes a test connection to its SPP channel.
 * The result goes to the handler: what 2 (connected) or 1 (failed), with the device as obj.
 * progress is true while this runs.
 */
public class BluetoothConnector {

    private static final String TAG = "BluetoothConnector";

    private static final int MSG_CONNECTION_FAILED = 1;
    private static final int MSG_CONNECTED = 2;

    private static final long BOND_TIMEOUT_MS = 60000;
    private static final long BOND_POLL_MS = 300;

    private final MutableLiveData<Boolean> progress;
    private Handler handler;
    private volatile boolean bondingStarted;

    public BluetoothConnector(MutableLiveData<Boolean> progress) {
        this.progress = progress;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Called when the system reports that pairing has begun: from then on an unpaired state means
     * the user or the device refused.
     */
    public void onBondingStarted() {
        bondingStarted = true;
    }

    public void connect(BluetoothDevice device) {
        progress.postValue(true);
        // Reset before the thread starts, so that only pairing signals from this attempt can turn
        // an unpaired state into a refusal.
        bondingStarted = false;
        new Thread(() -> {
            boolean connected = false;
            try {
                connected = pair(device) && testConnection(device);
            } catch (SecurityException | InterruptedException e) {
                Log.w(TAG, "Connection to " + device.getAddress() + " failed: " + e.getMessage());
            }
            progress.postValue(false);
            if (handler != null) {
                // The result is sent even after a caught exception, as failed; with no handler
                // set, nothing is sent.
                handler.obtainMessage(connected ? MSG_CONNECTED : MSG_CONNECTION_FAILED, device).sendToTarget();
            }
        }, TAG).start();
    }

    @SuppressLint("MissingPermission")
    private boolean pair(BluetoothDevice device) throws InterruptedException {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) return true;
        // A device that is already bonding gets no second createBond and goes straight to the wait
        // below.
        if (device.getBondState() == BluetoothDevice.BOND_NONE && !device.createBond()) return false;

        long deadline = SystemClock.elapsedRealtime() + BOND_TIMEOUT_MS;
        // Waits at most 60 s, checking every 300 ms, which is about 200 polls. Before pairing is
        // seen to start, BOND_NONE only means the system has not begun yet, so the wait goes on.
        // Once pairing has started, a fall back to BOND_NONE ends the wait as failed.
        while (SystemClock.elapsedRealtime() < deadline) {
            int state = device.getBondState();
            if (state == BluetoothDevice.BOND_BONDED) return true;
            if (state == BluetoothDevice.BOND_BONDING) {
                bondingStarted = true;
            } else if (bondingStarted) {
                return false;
            }
            Thread.sleep(BOND_POLL_MS);
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private boolean testConnection(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A running discovery is stopped before connecting, as ConnectivityManager also does.
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(ConnectivityManager.SPP_UUID);
            socket.connect();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Test connection to " + device.getAddress() + " failed: " + e.getMessage());
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }
}
