/*
 * Shows live vehicle info and the stored, pending and permanent trouble codes of each ECU known to
 * the current OBD session, and clears codes on request. Once the service connects, createDtcTasks
 * builds one command entry per readout, each tied to an adapter that fills a layout, and runTasks
 * sends them to the service. A pending-id list in DtcViewModel drives a progress dialog: runTasks
 * publishes every entry's id, the message handler drops ids as done messages arrive, and the
 * observer hides the dialog when the list is empty. Clearing runs an ECU select and then a clear
 * command, and either outcome rebuilds and reruns the code readout.
 */
package com.obmeren.obd.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.elm.scan.obd.arny.R;
import com.obmeren.obd.adapter.DtcAdapter;
import com.obmeren.obd.adapter.ItemMainAdapter;
import com.obmeren.obd.adapter.OtherDtcAdapter;
import com.obmeren.obd.core.commands.ObdParameter;
import com.obmeren.obd.core.commands.control.SelectEcuCommand;
import com.obmeren.obd.core.commands.diagnostic.ClearDtcCommand;
import com.obmeren.obd.core.commands.diagnostic.DistanceWithMilCommand;
import com.obmeren.obd.core.commands.diagnostic.DtcCountCommand;
import com.obmeren.obd.core.commands.diagnostic.MilStatusCommand;
import com.obmeren.obd.core.commands.diagnostic.OtherDtcCommand;
import com.obmeren.obd.core.commands.diagnostic.PendingDtcCommand;
import com.obmeren.obd.core.commands.diagnostic.PermanentDtcCommand;
import com.obmeren.obd.core.commands.diagnostic.RpmCommand;
import com.obmeren.obd.core.commands.diagnostic.SpeedCommand;
import com.obmeren.obd.core.commands.diagnostic.StoredDtcCommand;
import com.obmeren.obd.core.enums.ObdProtocol;
import com.obmeren.obd.core.session.Ecu;
import com.obmeren.obd.core.session.ObdSessionHolder;
import com.obmeren.obd.helper.profile.ConnectionProfileSummary;
import com.obmeren.obd.helper.ui.dialog.DtcHelpDialog;
import com.obmeren.obd.service.CommandEntry;
import com.obmeren.obd.service.ObdConnection;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.ServiceStateListener;
import com.obmeren.obd.settings.AppSettings;
import com.obmeren.obd.viewmodel.DtcViewModel;

import java.util.ArrayList;
import java.util.List;

public class DtcActivity extends BaseObdActivity implements View.OnClickListener {
    private LinearLayout generalInfoLayout;
    private LinearLayout ecuContainer;
    private Button cleanButton;

    /**
     * Holds the pending command ids; its observer in onCreate shows or hides the progress dialog.
     */
    private DtcViewModel dtcViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtc);

        initViews();
        bindObdService();

        AppSettings.getInstance(this).setDtcScreenOpened(true);
        // Only the false case acts: a lost service clears the view model, and true does nothing
        // here.
        setServiceListener(new ServiceStateListener() {
            @Override
            public void onServiceStateChanged(boolean connected) {
               if (!connected) dtcViewModel.clear();
            }
        });

        // Scoped to this activity through ViewModelProviders.
        dtcViewModel = ViewModelProviders.of(this).get(DtcViewModel.class);
        dtcViewModel.observePendingCommands(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> updatedList) {
                // Progress shows only while ids remain and tasks can run; a null or empty list
                // hides it. In emulator mode canRunTasks restarts the emulator session on each
                // call, so every change seen here does that too.
                boolean processInProgress = canRunTasks() && updatedList != null && !updatedList.isEmpty();
                showProgress(processInProgress);
            }
        });

    }

    /**
     * Returns an empty list when there is no session or protocol, so runTasks then publishes no
     * ids. Otherwise the select command, built from the ECU ids of the profile loaded for the
     * paired device address, is queued before the clear command.
     */
    private List<CommandEntry> createEcuTasks(CommandEntry.PidResultListener listener) {
        List<CommandEntry> ecuTaskList = new ArrayList<>();
        if (ObdSessionHolder.getInstance() != null && ObdSessionHolder.getInstance().getProtocol() != null) {
            ObdProtocol protocol = ObdSessionHolder.getInstance().getProtocol();
            String pairedDeviceAddress = AppSettings.getInstance(this).getPairedDeviceAddress();
            String networkDeviceAddress = AppSettings.getInstance(this).getNetworkDeviceAddress();
            ConnectionProfileSummary connectionProfileSummary = new ConnectionProfileSummary(pairedDeviceAddress, networkDeviceAddress);
            connectionProfileSummary.load(this, pairedDeviceAddress);
            String[] ecuCanIds = connectionProfileSummary.getEcuIds();
            // Only the clear command reports to the listener, so the codes are reloaded once.
            ecuTaskList.add(new CommandEntry(this, new SelectEcuCommand(ecuCanIds), messageHandler, new CommandEntry.PidResultListener() {
                @Override
                public void onError(String errorMessage) {
                }

                @Override
                public void onSuccess(ObdParameter result) {
                }
            }));
            // The clear command is built for the session's protocol, and the caller's listener
            // decides what follows it.
            ecuTaskList.add(new CommandEntry(this, new ClearDtcCommand(protocol), messageHandler, listener));
        }
        return ecuTaskList;
    }

    /**
     * Always starts with five general readouts that share generalInfoLayout, each with its own
     * adapter. When the session lists ECUs, it adds three code commands per ECU plus one
     * other-codes command: two ECUs give 5 + 6 + 1 = 12 entries, and no session gives 5.
     */
    private List<CommandEntry> createDtcTasks() {
        List<CommandEntry> dtcTaskList = new ArrayList<>();

        dtcTaskList.add(new CommandEntry(this, new SpeedCommand(), messageHandler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, generalInfoLayout)));
        dtcTaskList.add(new CommandEntry(this, new RpmCommand(), messageHandler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, generalInfoLayout)));
        dtcTaskList.add(new CommandEntry(this, new MilStatusCommand(), messageHandler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, generalInfoLayout)));
        dtcTaskList.add(new CommandEntry(this, new DtcCountCommand(), messageHandler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, generalInfoLayout)));
        dtcTaskList.add(new CommandEntry(this, new DistanceWithMilCommand(), messageHandler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, generalInfoLayout)));

        if (ObdSessionHolder.getInstance() != null && ObdSessionHolder.getInstance().getEcus() != null) {
            // Drops views from an earlier build so ECU sections are not repeated on a rerun.
            ecuContainer.removeAllViewsInLayout();

            int ecuIndex = 0;
            for (Ecu ecu : ObdSessionHolder.getInstance().getEcus()) {
                // Incremented before use, so the titles number from 1.
                ecuIndex++;
                View dtcItemView = LayoutInflater.from(this).inflate(R.layout.view_troubles, ecuContainer, false);
                LinearLayout storedDtcLayout = dtcItemView.findViewById(R.id.ll_dtc);
                LinearLayout pendingDtcLayout = dtcItemView.findViewById(R.id.ll_dtc_pending);
                LinearLayout permanentDtcLayout = dtcItemView.findViewById(R.id.ll_dtc_permanent);
                TextView ecuTitleView = dtcItemView.findViewById(R.id.tv_ecu_title);
                TextView dtcHelpSubmitView = dtcItemView.findViewById(R.id.tv_dtc_link);
                TextView dtcDescription = dtcItemView.findViewById(R.id.tv_dtc_for_search);

                ecuTitleView.setText(ecuIndex + ". " + getResources().getString(R.string.txt_ecu, ecu.getId()));
                dtcDescription.setText("[".concat(getResources().getString(R.string.click_dtc_for_search).concat("]")));

                // The link in every ECU section opens the help dialog with the same bracketed
                // not-found text.
                dtcHelpSubmitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String dtcNotReportedText = getString(R.string.dtc_not_find_error);
                        new DtcHelpDialog().show(DtcActivity.this, "[".concat(dtcNotReportedText).concat("]"));
                    }
                });

                // The section is added before its commands are queued, so the three code layouts
                // are already in the container when their adapters are created.
                ecuContainer.addView(dtcItemView);

                // Stored, pending and permanent codes are read per ECU id, each into its own
                // layout with its own DtcAdapter.
                dtcTaskList.add(new CommandEntry(this, new StoredDtcCommand(ecu.getId()), messageHandler, new DtcAdapter(this, R.layout.item_dtc_container, storedDtcLayout)));
                dtcTaskList.add(new CommandEntry(this, new PendingDtcCommand(ecu.getId()), messageHandler, new DtcAdapter(this, R.layout.item_dtc_container, pendingDtcLayout)));
                dtcTaskList.add(new CommandEntry(this, new PermanentDtcCommand(ecu.getId()), messageHandler, new DtcAdapter(this, R.layout.item_dtc_container, permanentDtcLayout)));
            }

            // A single other-codes section follows all ECU sections, read by one command that
            // takes no ECU id.
            View otherTroublesView = LayoutInflater.from(this).inflate(R.layout.view_other_troubles, ecuContainer, false);

            LinearLayout otherDtcLayout = otherTroublesView.findViewById(R.id.ll_other_dtc);
            ecuContainer.addView(otherTroublesView);
            dtcTaskList.add(new CommandEntry(this, new OtherDtcCommand(), messageHandler, new OtherDtcAdapter(this, R.layout.item_dtc_container, otherDtcLayout)));
        }

        return dtcTaskList;
    }

    private void initViews() {
        generalInfoLayout = findViewById(R.id.ll_dtc_general_info);
        ecuContainer = findViewById(R.id.ll_dtc_ecu_container);
        cleanButton = findViewById(R.id.btn_clean_dtc);
        cleanButton.setOnClickListener(this);
    }

    /**
     * Forwards to the listener set in onCreate, and does nothing until one is set.
     */
    private void setServiceRunning(boolean running) {
        if (serviceListener == null) return;

        serviceListener.onServiceStateChanged(running);
    }

    @Override
    protected void onServiceStopped() {
        super.onServiceStopped();
        // Reports the loss so the listener clears the view model.
        setServiceRunning(false);
    }

    @Override
    protected void onServiceConnected(ObdService service) {
        super.onServiceConnected(service);
        // Then wipes both layouts and queues the full readout, so each connect starts from an
        // empty screen.
        setServiceRunning(true);
        clearLayouts(generalInfoLayout, ecuContainer);
        runTasks(createDtcTasks());
    }

    @Override
    protected void onStop() {
        // Clears the pending ids and stops commands before the base onStop runs.
        clearDtcViewModel();
        super.onStop();
    }

    @Override
    protected void showProgress(boolean show) {
        // The dialog is created on first show and thrown away on hide, so each show after a hide
        // builds a new one. It is not cancelable, so only showProgress(false) closes it.
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.txt_loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public boolean canRunTasks() {
        // Emulator mode replaces the session on every call, with one ECU "10" on KWP, and returns
        // true without checking the service; this happens each time runTasks or the pending-list
        // observer asks.
        if (SettingsActivity.isEmulatorModeEnabled(getApplicationContext())) {
            ObdSessionHolder.reset();
            Ecu[] ecuArray = new Ecu[]{
                    new Ecu("10", "ECU-10")
            };
            ObdSessionHolder.start(getApplicationContext(), "session_emulator_id", ObdProtocol.ISO_14230_4_KWP, ecuArray, false);

            return true;
        }

        // Outside emulator mode, a bound service with a live connection is needed; a null
        // connection counts as not connected.
        if (!isServiceBound) return false;

        ObdConnection connection = obdService.getConnection();
        return connection != null && connection.isConnected();
    }

    protected void setServiceListener(ServiceStateListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /**
     * Set in onCreate and called by setServiceRunning.
     */
    private ServiceStateListener serviceListener;

    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages that arrive while the activity is not active are ignored, and their ids
            // stay in the pending list.
            if (!isActive) return false;
            if (msg.what == CommandEntry.MSG_COMMAND_DONE) {
                String cmdId = (String) msg.obj;
                List<String> pendingCommands = dtcViewModel.getPendingCommands();
                // List.remove(Object) drops only the first match and returns false when the id is
                // absent, so a repeated or unknown done message publishes nothing. Removing the
                // last id publishes an empty list, which hides the progress dialog.
                if (pendingCommands.remove(cmdId))
                    dtcViewModel.setPendingCommands(pendingCommands);
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clean_dtc:
                showCleanConfirmDialog();
                break;
        }
    }

    /**
     * Clearing runs only from the positive button; the negative button only dismisses the dialog.
     */
    private void showCleanConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.before_clean_dtc_dialog_title)
                .setMessage(R.string.before_clean_dtc_dialog_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cleanDtcs();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void cleanDtcs() {
        // Both outcomes show a toast, wipe the layouts and rerun the readout, so the screen shows
        // the codes as they are after the attempt.
        runTasks(createEcuTasks(new CommandEntry.PidResultListener() {
            @Override
            public void onError(String errorMessage) {
                Toast.makeText(getApplicationContext(), R.string.toast_dtc_did_not_clean, Toast.LENGTH_LONG).show();
                clearLayouts(generalInfoLayout, ecuContainer);
                runTasks(createDtcTasks());
            }

            @Override
            public void onSuccess(ObdParameter result) {
                Toast.makeText(getApplicationContext(), R.string.toast_dtc_cleaned_success, Toast.LENGTH_LONG).show();
                clearLayouts(generalInfoLayout, ecuContainer);
                runTasks(createDtcTasks());
            }
        }));
    }

    private void updatePendingCommands(List<CommandEntry> commandEntries) {
        // One id per entry in task order, with duplicates kept.
        List<String> commandNames = new ArrayList<>(commandEntries.size());
        for (CommandEntry command : commandEntries)
            commandNames.add(command.getCommand().getId());

        dtcViewModel.setPendingCommands(commandNames);
    }

    private void runTasks(List<CommandEntry> tasks) {
        // Nothing is published or sent when tasks cannot run, so no progress dialog appears.
        if (canRunTasks()) {
            // Ids are published before the commands are sent, so the observer shows progress for
            // the whole run.
            updatePendingCommands(tasks);
            obdService.runCommands(tasks);
        }
    }

    private void clearDtcViewModel() {
        // Cleared first; commands stop only if the service is still bound.
        dtcViewModel.clear();

        if (isServiceBound)
            obdService.stopCommands();
    }
}
