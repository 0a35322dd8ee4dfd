/*
 * Lets the user pick a Bluetooth device from a two-section list, saves the chosen address through
 * SettingsActivity, and keeps that choice in BluetoothListViewModel. Startup first gets runtime
 * permissions (scan and connect from API 31, fine location below it), then startActivityLogic
 * wires the view model's observers, its Handler and its receiver to this activity, builds the
 * adapter and starts discovery. Device lists 1 and 2 from the view model are merged into a map of
 * device to "new" flag and rendered under a new-devices heading and a paired-devices heading. Row
 * clicks either select or clear a device directly or ask the view model to connect, whose outcome
 * comes back as Handler messages.
 */
package com.obmeren.obd.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.locale.language.differentchoicelist.adapter.CommandsRecyclerViewAdapter;
import com.locale.language.differentchoicelist.model.commands.listcreator.OnItemCallBackListener;
import com.locale.language.differentchoicelist.model.commands.model.ItemCommandModel;
import com.obmeren.obd.R;
import com.obmeren.obd.bluetooth.model.ItemBluetoothCategoryModelWrapper;
import com.obmeren.obd.bluetooth.model.ItemBluetoothModelWrapper;
import com.obmeren.obd.ui.adapter.BluetoothItemsAdapter;
import com.obmeren.obd.ui.dialog.DialogHelper;
import com.obmeren.obd.ui.view.GrantPermissionMessageView;
import com.obmeren.obd.ui.viewmodel.BluetoothListViewModel;
import com.obmeren.obd.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothConnectionActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothConnectionActi";

    private RecyclerView rvDevices;
    private ProgressBar pbConnection;
    private GrantPermissionMessageView topMessage;

    private BluetoothItemsAdapter mAdapter;
    private BluetoothListViewModel bluetoothListViewModel;

    private ProgressDialog progressDialog;

    /**
     * Built during construction on the main thread, so messages are handled on its Looper; the
     * view model receives it in startActivityLogic and posts a BluetoothDevice in msg.obj, with
     * what 2 selecting the device and 1 clearing it and showing a toast.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @SuppressLint("MissingPermission")
        @Override
        public boolean handleMessage(Message msg) {


            BluetoothDevice device = null;
            int index = -1;

            if (msg.obj instanceof BluetoothDevice) {
                device = (BluetoothDevice) msg.obj;

                ItemCommandModel deviceItem =
                        new ItemBluetoothModelWrapper(device);

                // A throwaway wrapper is used only as a search key, so the row is found only when
                // an adapter item equals it; otherwise index stays -1.
                index = mAdapter.getItemCommandModelList().indexOf(deviceItem);
            }

            switch (msg.what) {
                // Connected, select the device
                case 2: {
                    if (device != null) {
                        selectDevice(device, index);
                    }
                    break;
                }
                // Connection failed
                case 1: {

                    // Without the -1 check, resetSelectionDevice would pass an invalid position to
                    // the adapter; the toast is still shown when the device has no row.
                    if (device != null && index != -1) {
                        resetSelectionDevice(index);
                    }

                    Toast.makeText(BluetoothConnectionActivity.this,
                            R.string.bluetooth_can_not_pair_device_message,
                            Toast.LENGTH_SHORT).show();

                    break;
                }
            }

            // Returning false leaves the message unmarked, so the Handler's own handleMessage also
            // runs; it does nothing by default.
            return false;
        }
    });

    /**
     * Launchers are registered in field initializers because registerForActivityResult must be
     * called before the activity is started.
     */
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Log.d(TAG, "RequestMultiplePermissions -> ActivityResultCallback");
                // A permission missing from the result map gives null, which Boolean.TRUE.equals
                // treats as not granted, so both must come back true before the list logic starts.
                if (Boolean.TRUE.equals(result.get(android.Manifest.permission.BLUETOOTH_SCAN)) &&
                        Boolean.TRUE.equals(result.get(android.Manifest.permission.BLUETOOTH_CONNECT))) {
                    topMessage.setVisibility(View.GONE);
                    startActivityLogic();
                } else // Not all requested permissions have been granted.
                {
                    showGrantBtNearbyDevicesTopMessage();
                }
            });

    /**
     * Only used below API 31; a denial does nothing here, and the location banner set by
     * showGrantFineLocationPermissionTopMessage stays visible with its retry callback.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                Log.d(TAG, "RequestPermission -> ActivityResultCallback");
                if (isGranted) {
                    Log.d(TAG, "Permission granted: " + android.Manifest.permission.ACCESS_FINE_LOCATION);
                    findBluetoothDevices();
                }
            });

    /**
     * Result of the enable-Bluetooth request: after the user turns the adapter on, the saved
     * device is looked up again among paired devices and the list and discovery are rebuilt.
     */
    private final ActivityResultLauncher<Intent> startActivityIntent =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    setRemoteDevice();
                    findBluetoothDevices();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothe_connection);

        initView();

        // From API 31 nothing is set up until both scan and connect are granted; the banner is
        // shown at once so a denial still leaves a way to retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isBtScanAndConnectPermissionsGranted()) {
                topMessage.setVisibility(View.GONE);
                startActivityLogic();
            } else // Check for denied and not granted scan and connect permissions.
            {
                showGrantBtNearbyDevicesTopMessage();
                requestBtScanAndConnectPermissions();
            }
        } else {
            startActivityLogic();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isBtScanAndConnectPermissionsGranted()) {
                // A null view model means onCreate skipped setup for lack of permissions; if they
                // were granted elsewhere since, setup runs now, and only once.
                if (bluetoothListViewModel == null) {
                    startActivityLogic();
                }
            } else // Check for denied and not granted scan and connect permissions.
            {
                showGrantBtNearbyDevicesTopMessage();
            }
        } else if (isFineLocationPermissionGranted() && checkLocation()) {
            // Below API 31 every return to the foreground refreshes the list, but only when
            // location permission is granted and, where checkLocation applies, location is on.
            findBluetoothDevices();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.title_pref_bluetooth));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_bar_bluetooth_connection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_ok) {
            // The OK item just leaves the screen; the choice is already saved by selectDevice when
            // a row is picked.
            onBackPressed();
        } else if (itemId == R.id.ac_bar_menu_refresh) {
            // Проверяем допустимо ли обновить список устройств. Если версия ниже 31 (только Bluetooth), то можно.
            // Если версия на 31 или выше (Bluetooth Scan и Bluetooth Connect), можно если разрешения предоставлены.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isBtScanAndConnectPermissionsGranted()) {
                findBluetoothDevices();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Отменяем поиск устройств, если версия ниже 31
        // или разрешения Bluetooth Scan и Bluetooth Connect предоставлены.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                isBtScanAndConnectPermissionsGranted()) {
            // The same permission test as the refresh menu guards this, since from API 31 the
            // discovery calls need the scan permission.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();
        }
        // The dialog's window must not outlive the activity; a recreated one shows it again.
        showProgressDialog(false);

        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    private void startActivityLogic() {

        Log.d(TAG, "#startActivityLogic");

        // ViewModelProvider returns the same instance across configuration changes, so its device
        // lists and progress state survive recreation while observers, Handler and adapter are
        // attached anew.
        bluetoothListViewModel = new ViewModelProvider(this).get(BluetoothListViewModel.class);

        bluetoothListViewModel.setHandler(handler);

        // Обозреватель отображения списка устройств
        bluetoothListViewModel.setObserverBluetoothDeviceData(this, bluetoothDeviceData -> {

            Map<BluetoothDevice, Boolean> devices = new HashMap<>();

            // putAll from list 1 runs second, so a device present in both lists ends up flagged
            // false; for example a device in list 2 that is also in list 1 is shown only under the
            // paired heading.
            if (bluetoothDeviceData != null) {

                // Сначала найденные устройства
                devices.putAll(getDevicesMap(bluetoothDeviceData.get(2), true));

                // Затем подключенные
                devices.putAll(getDevicesMap(bluetoothListViewModel.getBluetoothDeviceList(1), false));

                updateDeviceList(devices);
            }
        });

        bluetoothListViewModel.setObserverActionData(this, action -> {
            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:

                    pbConnection.setVisibility(View.VISIBLE);

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    pbConnection.setVisibility(View.GONE);
                    break;
            }
        });

        // Restores the dialog immediately when the view model is already in progress, since the
        // observer below only reacts to later changes.
        showProgressDialog(bluetoothListViewModel.isProgress());

        bluetoothListViewModel.setObserverProgress(this, this::showProgressDialog);

        // Жизненный цикл обозревателя ресивера
        getLifecycle().addObserver(bluetoothListViewModel.getBluetoothReceiver());

        // Must run before the adapter is built and the first list is drawn, so updateDeviceList
        // can highlight the saved device.
        setRemoteDevice();

        // Item click handling reads rows back from the adapter by position, so positions include
        // the two heading rows.
        mAdapter = new BluetoothItemsAdapter(R.layout.item_bluetooth_category,
                new ArrayList<>(), R.layout.item_bluetooth_category_title,
                new OnItemCallBackListener() {
                    @Override
                    public void itemClickListener(int pos) {

                        ItemCommandModel item =
                                mAdapter.getItemCommandModelList().get(pos);

                        if (item instanceof ItemBluetoothModelWrapper) {

                            BluetoothDevice device = ((ItemBluetoothModelWrapper) item).getDevice();

                            List<BluetoothDevice> deviceBondedList =
                                    bluetoothListViewModel.getBluetoothDeviceList(1);

                            List<BluetoothDevice> deviceNewList =
                                    bluetoothListViewModel.getBluetoothDeviceList(2);

                            // When the device is in list 1, or no paired devices are known and
                            // Bluetooth is off, the choice is made locally: a device also in list
                            // 2 is deselected, any other is selected.
                            if (deviceBondedList.contains(device) ||
                                    (deviceBondedList.isEmpty() && isBluetoothOff())) {

                                if (deviceNewList.contains(device)) {
                                    resetSelectionDevice(pos);
                                } else {
                                    selectDevice(device, pos);
                                }
                            } else {
                                // Other devices go through the view model's connection path, and
                                // the Handler's what 2 or 1 message later selects or clears the
                                // row.
                                bluetoothListViewModel.startBluetoothConnection(device);
                            }

                        }
                    }

                    @Override
                    public boolean changeSelectionItem(boolean checked, int pos) {
                        return false;
                    }
                }, null);

        // Single choice means setSinglePosition moves the only highlight, which is how
        // selectDevice and updateDeviceList mark the chosen row.
        mAdapter.setChooseType(CommandsRecyclerViewAdapter.ChoiceType.SINGLE_CHOICE);
        rvDevices.setAdapter(mAdapter);

        findBluetoothDevices();
    }

    private void showGrantBtNearbyDevicesTopMessage() {
        topMessage.setVisibility(View.VISIBLE);
        topMessage.setText(R.string.bluetooth_grant_scan_permission_message);
        // The banner's button re-runs the same permission request, so a user who denied once can
        // retry from the screen.
        topMessage.setRequestPermissionCallback(this::requestBtScanAndConnectPermissions);
    }

    private void requestBtScanAndConnectPermissions() {
        requestPermissionsLauncher.launch(new String[]{
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT});
    }

    private boolean isBtScanAndConnectPermissionsGranted() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void requestFineLocationPermission() {
        if (!isFineLocationPermissionGranted())
            requestPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean isFineLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void showGrantFineLocationPermissionTopMessage() {
        topMessage.setVisibility(View.VISIBLE);
        topMessage.setText(R.string.bluetooth_access_device_location_permission_message);
        topMessage.setRequestPermissionCallback(this::requestFineLocationPermission);
    }

    private boolean checkLocation() {
        // Location services are only checked on API 23 to 30; the false result just means the
        // settings dialog has been shown.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 30) {
            if (!isLocationEnabled(BluetoothConnectionActivity.this)) {
                showSettingDialog();
                return false;
            }
        }
        return true;
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    private void showSettingDialog() {
        String message = getResources().getString(R.string.location_dialog_message);
        DialogHelper.showSettingsDialog(getSupportFragmentManager(), message,
                (dialog, which) -> startActivity(
                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

    }

    /**
     * A device with no Bluetooth adapter counts as off, which also feeds the click rule for an
     * empty paired list.
     */
    private boolean isBluetoothOff() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled();
    }

    private void findBluetoothDevices() {

        Log.d(TAG, "#findBluetoothDevices");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The enable request is launched without waiting; the code below runs right away, and the
        // launcher's callback refreshes the list again once the user enables Bluetooth.
        if (isBluetoothOff()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityIntent.launch(enableBtIntent);
        }

        // Если bluetoothAdapter в процессе поиска устройств, то перезапускаем
        // При запуске поиска отправляется broadcast ACTION_DISCOVERY_STARTED
        if (bluetoothAdapter != null) {

            // Cancelling first restarts discovery from scratch, which sends a fresh
            // ACTION_DISCOVERY_STARTED and makes the progress bar reappear through the action
            // observer.
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();

            bluetoothAdapter.startDiscovery();
        }

        // Если версия ниже 31 (только Bluetooth), то нужно проверить разрешения на доступ к местоположению
        // Если версия на 31 или выше (Bluetooth Scan и Bluetooth Connect),
        // то разрешение на доступ к местоположению не нужно.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The result of checkLocation is not used here; its only effect is showing the
            // settings dialog when location is off.
            if (isFineLocationPermissionGranted()) {
                topMessage.setVisibility(View.GONE);
                checkLocation();
            } else {
                showGrantFineLocationPermissionTopMessage();
            }
        }

        // Draws the lists the view model already holds, without waiting for discovery; the
        // device-data observer redraws the list as that data changes, with the same paired-wins
        // merge.
        Map<BluetoothDevice, Boolean> devices = new HashMap<>();

        // Сначала найденные устройства
        devices.putAll(getDevicesMap(bluetoothListViewModel.getBluetoothDeviceList(2), true));

        // Потом подключенные устройства
        devices.putAll(getDevicesMap(bluetoothListViewModel.getBluetoothDeviceList(1), false));

        updateDeviceList(devices);
    }

    private void resetSelectionDevice(int position) {
        // An empty string is saved as the address, so setRemoteDevice later finds no match and
        // leaves the view model with no device.
        SettingsActivity.setBluetoothDeviceKey(this, "");
        mAdapter.resetSelection(position);
        bluetoothListViewModel.setDevice(null);
    }

    private void selectDevice(BluetoothDevice device, int position) {
        // The address is persisted first so the choice survives leaving the screen, then the row
        // and the view model are updated to match.
        SettingsActivity.setBluetoothDeviceKey(this, device.getAddress());
        mAdapter.setSinglePosition(position);
        bluetoothListViewModel.setDevice(device);
    }

    private void setRemoteDevice() {

        // The value read is compared with getAddress below, so it must hold what selectDevice
        // saved.
        String address = SettingsActivity.getBluetoothDeviceName(this);

        BluetoothDevice remoteDevice = null;

        // If several devices in list 1 share the address, the last one wins; with no match,
        // remoteDevice stays null and the view model's device is cleared.
        for (BluetoothDevice device :
                bluetoothListViewModel.getBluetoothDeviceList(1)) {

            if (device.getAddress().equals(address)) {
                remoteDevice = device;
            }
        }

        bluetoothListViewModel.setDevice(remoteDevice);
    }

    private void initView() {

        topMessage = findViewById(R.id.top_message);
        pbConnection = findViewById(R.id.pb_connection);
        rvDevices = findViewById(R.id.rv_devices);

        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        rvDevices.setHasFixedSize(true);
    }

    private void updateDeviceList(Map<BluetoothDevice, Boolean> updateDeviceList) {

        // An empty map gives an empty list with no headings, while any device yields both headings
        // even if one section is empty.
        if (updateDeviceList == null || updateDeviceList.isEmpty()) {
            mAdapter.updateItems(new ArrayList<>());
        } else {
            mAdapter.updateItems(getItemCommandModelList(updateDeviceList));
        }

        BluetoothDevice device = bluetoothListViewModel.getDevice();

        int pos = -1;

        if (device != null) {
            ItemCommandModel deviceItem =
                    new ItemBluetoothModelWrapper(device);

            // Reselects the view model's device after each redraw, for example one paired device
            // and no new ones gives rows [new heading, paired heading, device], so pos is 2.
            pos = mAdapter.getItemCommandModelList().indexOf(deviceItem);
        }

        if (pos != -1) {
            mAdapter.setSinglePosition(pos);
        }
    }

    private List<ItemCommandModel> getItemCommandModelList(Map<BluetoothDevice, Boolean> deviceMap) {
        List<ItemCommandModel> mItemCommandModelList = new ArrayList<>();

        List<ItemCommandModel> mNewDeviceList = new ArrayList<>();
        List<ItemCommandModel> mBondedDeviceList = new ArrayList<>();

        // Row order within each section follows HashMap iteration, not discovery order, and can
        // change between redraws.
        for (Map.Entry<BluetoothDevice, Boolean> mEntry : deviceMap.entrySet()) {

            if (mEntry.getValue()) {
                mNewDeviceList.add(new ItemBluetoothModelWrapper(mEntry.getKey()));
            } else {
                mBondedDeviceList.add(new ItemBluetoothModelWrapper(mEntry.getKey()));
            }
        }

        // Headings go in fixed order, new devices first, so positions of paired rows shift as new
        // devices appear.
        mItemCommandModelList.add(new ItemBluetoothCategoryModelWrapper(
                getResources().getString(R.string.bluetooth_new_devices_title)));
        mItemCommandModelList.addAll(mNewDeviceList);

        mItemCommandModelList.add(new ItemBluetoothCategoryModelWrapper(
                getResources().getString(R.string.bluetooth_paired_devices_title)));
        mItemCommandModelList.addAll(mBondedDeviceList);

        return mItemCommandModelList;
    }

    protected void showProgressDialog(boolean show) {

        if (show) {
            // One dialog is reused while it exists; repeated show calls only show it again.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.txt_loading));
                progressDialog.setCancelable(false);
            }

            progressDialog.show();
        } else {
            // Nulling after dismiss lets the next show build a fresh dialog for the current
            // activity window.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private Map<BluetoothDevice, Boolean> getDevicesMap(List<BluetoothDevice> deviceList,
                                                        boolean isNew) {
        // A null list gives an empty map, so callers may merge results without null checks.
        Map<BluetoothDevice, Boolean> devices = new HashMap<>();

        if (deviceList != null) {
            for (BluetoothDevice device : deviceList) {
                devices.put(device, isNew);
            }
        }

        return devices;
    }
}
