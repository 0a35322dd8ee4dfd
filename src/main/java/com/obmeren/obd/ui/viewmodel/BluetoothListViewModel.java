/*
 * Holds the Bluetooth device lists, selected device and connection progress for a device-picking
 * screen. Bonded devices are read straight from the default adapter. Discovered devices are
 * gathered by a broadcast receiver under key 2 of the devices map, and each change is published as
 * a new map. The progress LiveData is handed to BluetoothConnector at construction. The screen
 * must call getBluetoothDeviceList(2) to register the receiver, and add getBluetoothReceiver as a
 * lifecycle observer so the receiver is unregistered on destroy.
 */
package com.obmeren.obd.ui.viewmodel;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.obmeren.obd.bluetooth.BluetoothConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothListViewModel extends AndroidViewModel {
    /**
     * Keyed by list type; this class only ever writes key 2 (discovered devices), always inside a
     * new map so observers see a changed value.
     */
    private MutableLiveData<Map<Integer, List<BluetoothDevice>>> devices = new MutableLiveData<>();
    private MutableLiveData<String> actionEvent = new MutableLiveData<>(); // observe bt related events
    private MutableLiveData<Boolean> progress = new MutableLiveData<>(); // observe progress
    /**
     * Last device given to setDevice or startBluetoothConnection; null until then.
     */
    private BluetoothDevice selectedDevice = null;
    private final BluetoothConnector connector;
    private final BluetoothReceiver receiver = new BluetoothReceiver();

    /**
     * Wraps the broadcast receiver so a lifecycle owner can unregister it on ON_DESTROY.
     */
    public class BluetoothReceiver implements LifecycleObserver {
        private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action == null) return;

                // Every non-null action is published before the switch, including
                // DISCOVERY_FINISHED, which is not handled below.
                actionEvent.setValue(action);

                Map<Integer, List<BluetoothDevice>> deviceMap = new HashMap<>();

                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        // Restarting a scan keeps devices already found, copied into a new list.
                        // Otherwise an empty list is created so later ACTION_FOUND events have a
                        // list to add to.
                        deviceMap.clear();
                        /** if we are already in the process of scanning we may already have found some */
                        if (devices != null && devices.getValue() != null &&
                                devices.getValue().containsKey(2)) {
                            List<BluetoothDevice> list = new ArrayList<>( devices.getValue().get(2) );
                            deviceMap.put(2, list);
                        } else {
                            deviceMap.put(2, new ArrayList<BluetoothDevice>());
                        }
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        deviceMap.clear();
                        BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (devices != null && devices.getValue() != null &&
                                devices.getValue().containsKey(2)) {
                            List<BluetoothDevice> foundDevices = new ArrayList<>(devices.getValue().get(2));

                            // Relies on BluetoothDevice equality, so a device reported twice in
                            // one scan is listed once.
                            if (!foundDevices.contains(foundDevice)) {
                                foundDevices.add(foundDevice);
                            }
                            deviceMap.put(2, foundDevices);
                        } else {
                            // A found event that arrives before any DISCOVERY_STARTED has no list
                            // and is dropped without publishing.
                            return;
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A bond entering BONDING is forwarded to the connector; the device list
                        // is not changed.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                            connector.onBondingStarted();
                        }
                        return;
                    default:
                        return;
                }

                // Reached only for DISCOVERY_STARTED and ACTION_FOUND; the other branches return
                // before this line.
                devices.setValue(deviceMap);
            }
        };

        BluetoothReceiver() {}

        /**
         * Registered on the application context, so it stays active after the screen goes away
         * until disconnect runs.
         */
        private void registerReceiver(IntentFilter intentFilter) {
            BluetoothListViewModel.this.getApplication().getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void disconnect() {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered (for example when only type 1 was requested). The exception is caught and
            // only printed.
            try {
                BluetoothListViewModel.this.getApplication().getApplicationContext().unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private List<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        return new ArrayList<>(bondedDevices);
    }

    /**
     * Type 1 returns a fresh copy of the bonded set. Type 2 registers the receiver for scan and
     * bond broadcasts and returns what has been found so far.
     */
    public List<BluetoothDevice> getBluetoothDeviceList(int type) {
        if (type == 1) {
            return getBondedDevices();
        }

        if (type == 2) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            receiver.registerReceiver(intentFilter);
        }

        return devices.getValue() == null ||
                !devices.getValue().containsKey(2) ||
                devices.getValue().get(2) == null ? new ArrayList<BluetoothDevice>() : devices.getValue().get(type);
    }

    public BluetoothReceiver getBluetoothReceiver() {
        return receiver;
    }

    public BluetoothDevice getDevice() {
        return selectedDevice;
    }

    public void setDevice(BluetoothDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public BluetoothListViewModel(Application application) {
        super(application);
        connector = new BluetoothConnector(progress);
    }

    public void setHandler(Handler handler) {
        if (connector != null) {
            connector.setHandler(handler);
        }
    }

    /**
     * False while progress has never been set.
     */
    public boolean isProgress() {
        return progress != null && progress.getValue() != null && progress.getValue();
    }

    public void setObserverActionData(LifecycleOwner owner, Observer<? super String> callback) {
        // LiveData.observe must run on the main thread, so a call from any other thread is
        // silently ignored.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            actionEvent.observe(owner, callback);
        }
    }

    public void setObserverBluetoothDeviceData(LifecycleOwner owner, Observer<? super Map<Integer, List<BluetoothDevice>>> callback) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            devices.observe(owner, callback);
        }
    }

    /**
     * The device is stored before connecting, so getDevice already returns it while the connection
     * is under way.
     */
    public void startBluetoothConnection(BluetoothDevice device) {
        if (connector != null) {
            setDevice(device);
            connector.connect(device);
        }
    }

    public void setObserverProgress(LifecycleOwner owner, Observer<? super Boolean> observer) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            progress.observe(owner, observer);
        }
    }
}
