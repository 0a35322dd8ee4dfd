/*
 * Shows the car's diagnostic trouble codes: general MIL and distance data, stored, pending and
 * permanent codes for each ECU in the session, and a final group of other codes, and lets the user
 * clear them after confirming. Once the OBD service is bound, a list of command wrappers is built
 * and handed to the service's producer, and their names are stored in the view model. As each
 * command finishes, the handler removes its name from that list, and the observer shows the
 * progress dialog while names remain. Clearing runs its own command list, and its result listener
 * reloads the codes whether clearing succeeds or fails.
 */
package com.obmeren.obd.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.model.profile.AutoProfile;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.control.CustomTroubleCodesMultiCommand;
import com.obmeren.obd.obdcommands.commands.control.DistanceMILOnCommand;
import com.obmeren.obd.obdcommands.commands.control.DistanceSinceCCCommand;
import com.obmeren.obd.obdcommands.commands.control.DtcMilStatusCommand;
import com.obmeren.obd.obdcommands.commands.control.DtcNumberCommand;
import com.obmeren.obd.obdcommands.commands.control.PendingTroubleCodesCommand;
import com.obmeren.obd.obdcommands.commands.control.PermanentTroubleCodesCommand;
import com.obmeren.obd.obdcommands.commands.control.ResetHeaderCommand;
import com.obmeren.obd.obdcommands.commands.control.TroubleCodesCommand;
import com.obmeren.obd.obdcommands.commands.control.WarmUpsSinceCCCommand;
import com.obmeren.obd.obdcommands.commands.protocol.ResetTroubleCodeByHeadersMultiCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.session.Ecu;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.ObdSocket;
import com.obmeren.obd.service.ProducerCallbackListener;
import com.obmeren.obd.service.UiObdCommandWrapper;
import com.obmeren.obd.ui.adapter.CustomDtcItemAdapter;
import com.obmeren.obd.ui.adapter.DtcItemAdapter;
import com.obmeren.obd.ui.adapter.MainItemAdapter;
import com.obmeren.obd.ui.viewmodel.DtcCommandListViewModel;

import java.util.ArrayList;
import java.util.List;

public class DtcActivity extends BaseObdServiceActivity implements View.OnClickListener {

    private LinearLayout dtcGeneralInfoLayout;
    private LinearLayout dtcContainer;
    private Button btnCleanDtc;

    private DtcCommandListViewModel dtcCommandListViewModel;
    private ProducerCallbackListener producerCallbackListener;

    /**
     * Counts finished commands. Each FINISHED_COMMAND_NAME message carries a command name, and
     * removing it from the started list and storing the list again makes the observer recheck the
     * progress dialog. List.remove drops only the first match, so two commands with the same name
     * each need their own message. Messages that arrive while the activity is inactive are
     * ignored, and returning false lets the Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (!isActive) {
                return false;
            }
            if (msg.what == UiObdCommandWrapper.FINISHED_COMMAND_NAME) {
                String value = (String) msg.obj;
                List<String> commands = dtcCommandListViewModel.getStartedCommand();
                if (commands.remove(value)) {
                    dtcCommandListViewModel.setStartedCommand(commands);
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtc);

        initViews();

        initAdBanner();

        // With this listener, only a false progress has an effect: it empties the started list,
        // which hides the dialog. The true value sent from onServiceBound does nothing here.
        setProducerCallbackListener(new ProducerCallbackListener() {
            @Override
            public void isProgress(boolean isProgress) {
                if (!isProgress) dtcCommandListViewModel.clearCommands();
            }
        });

        // The observer is registered against this activity's lifecycle. It shows the dialog only
        // when the list is non-empty and a connection exists, so a null or empty list, or no
        // connection, hides it.
        dtcCommandListViewModel = ViewModelProviders.of(this).get(DtcCommandListViewModel.class);
        dtcCommandListViewModel.setObserverStartedCommand(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> commands) {
                if (isConnected()){
                    boolean show = commands != null && !commands.isEmpty();
                    showProgressDialog(show);
                } else {
                    showProgressDialog(false);
                }
            }
        });
    }

    @Override
    protected void onServiceBound(ObdService service) {
        super.onServiceBound(service);
        notifyProducerProgress(true);
        cleanLayoutsWithTitle(dtcGeneralInfoLayout, dtcContainer);

        List<UiObdCommandWrapper> commands = getDTCCommandList();
        startProducer(commands);
    }

    @Override
    protected void doUnbindService() {
        super.doUnbindService();
        notifyProducerProgress(false);
    }

    @Override
    protected void onStop() {
        stopProducer();
        super.onStop();
    }

    private void initViews() {
        dtcGeneralInfoLayout = findViewById(R.id.ll_dtc_general_info);
        dtcContainer = findViewById(R.id.ll_dtc_ecu_container);
        btnCleanDtc = findViewById(R.id.btn_clean_dtc);
        btnCleanDtc.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clean_dtc:
                showBeforeCleanDtcDialog();
                break;
        }
    }

    /**
     * Clearing codes changes the vehicle's stored data, so a yes/no dialog comes first. Only "yes"
     * starts the commands.
     */
    private void showBeforeCleanDtcDialog () {
        new AlertDialog.Builder(this)
            .setTitle(R.string.before_clean_dtc_dialog_title)
            .setMessage(R.string.before_clean_dtc_dialog_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startDtcCleanCommand();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    /**
     * Either result shows a toast, clears the shown results and reads the codes again, so the
     * screen always shows the state after the attempt. If the session has no protocol, the list is
     * empty: nothing runs, and the empty started list hides the dialog.
     */
    private void startDtcCleanCommand() {
        List<UiObdCommandWrapper> commands = getDTCClearCommandList(new UiObdCommandWrapper.ResultListener() {
            @Override
            public void onSuccess(final ObdCommand command) {
                Toast.makeText(getApplicationContext(), R.string.toast_dtc_cleaned_success, Toast.LENGTH_LONG ).show();
                cleanLayoutsWithTitle(dtcGeneralInfoLayout, dtcContainer);
                startProducer(getDTCCommandList());
            }

            @Override
            public void onError(final String error) {
                Toast.makeText(getApplicationContext(), R.string.toast_dtc_did_not_clean, Toast.LENGTH_LONG ).show();
                cleanLayoutsWithTitle(dtcGeneralInfoLayout, dtcContainer);
                startProducer(getDTCCommandList());
            }
        });
        startProducer(commands);
    }

    private List<UiObdCommandWrapper> getDTCClearCommandList(UiObdCommandWrapper.ResultListener resultListener) {
        List<UiObdCommandWrapper> commands = new ArrayList<>();
        // Without a session or protocol, neither the header reset nor the profile headers can be
        // built, so an empty list is returned.
        if (Session.getInstance() == null || Session.getInstance().getProtocol() == null) return commands;

        ObdProtocol protocol = Session.getInstance().getProtocol();

        // The headers come from the saved brand and profile, so the codes are cleared for each
        // header of the chosen car profile.
        final String brand = Settings.getInstance(this).getBrand();
        final String model = Settings.getInstance(this).getProfile();
        AutoProfile autoProfile = new AutoProfile(brand, model);
        autoProfile.initHeaders(this, brand);
        String[] autoProfileHeaders = autoProfile.getHeadersCommand();

        // First the codes are reset for each profile header, then the header is reset for the
        // protocol. The resultListener is attached to the first wrapper.
        ResetTroubleCodeByHeadersMultiCommand command = new ResetTroubleCodeByHeadersMultiCommand(autoProfileHeaders);
        commands.add(new UiObdCommandWrapper(this, command, mHandler, resultListener));
        // Only the clearing reports: a second report would show the codes twice.
        commands.add(new UiObdCommandWrapper(this, new ResetHeaderCommand(protocol), mHandler, new UiObdCommandWrapper.ResultListener() {
            @Override
            public void onSuccess(ObdCommand command) {
            }

            @Override
            public void onError(String error) {
            }
        }));
        return commands;
    }

    /**
     * Builds the read list in a fixed order. Five general commands fill the general-info layout,
     * then three commands per ECU, then one custom multi-command. For example, 2 ECUs give 5 + 2×3
     * + 1 = 12 wrappers. Each wrapper gets its own adapter, which writes its result into its own
     * layout.
     */
    private List<UiObdCommandWrapper> getDTCCommandList() {

        List<UiObdCommandWrapper> tmpCommands = new ArrayList<>();

        tmpCommands.add(new UiObdCommandWrapper(this, new DtcMilStatusCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcGeneralInfoLayout)));
        tmpCommands.add(new UiObdCommandWrapper(this, new DtcNumberCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcGeneralInfoLayout)));
        tmpCommands.add(new UiObdCommandWrapper(this, new DistanceMILOnCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcGeneralInfoLayout)));
        tmpCommands.add(new UiObdCommandWrapper(this, new DistanceSinceCCCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcGeneralInfoLayout)));
        tmpCommands.add(new UiObdCommandWrapper(this, new WarmUpsSinceCCCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcGeneralInfoLayout)));

        // With no session or ECU array, only the five general commands are returned. The ECU
        // container is then left as it was, and the other-codes section is not added.
        if (Session.getInstance() == null || Session.getInstance().getEcuArray() == null) return tmpCommands;


        // Old ECU sections are removed first, because every call inflates new ones and they would
        // otherwise pile up after a clear-and-reload.
        dtcContainer.removeAllViewsInLayout();
        int index = 0;
        for (Ecu ecu: Session.getInstance().getEcuArray()) {
            // The counter is increased before use, so the titles are numbered from 1, for example
            // "1. " for the first ECU.
            index++;
            // Passing false for attachToRoot inflates the view with the container's layout params
            // without adding it. It is added once, below, after its texts and listener are set.
            View ecuLayout = LayoutInflater.from(this).inflate(R.layout.view_troubles, dtcContainer, false);
            LinearLayout dtcLayout = ecuLayout.findViewById(R.id.ll_dtc);
            LinearLayout pendingDtcLayout = ecuLayout.findViewById(R.id.ll_dtc_pending);
            LinearLayout permanentDtcLayout = ecuLayout.findViewById(R.id.ll_dtc_permanent);

            TextView tvTitle = ecuLayout.findViewById(R.id.tv_ecu_title);
            TextView tvDtcLink = ecuLayout.findViewById(R.id.tv_dtc_link);
            TextView tvDtcForSearch = ecuLayout.findViewById(R.id.tv_dtc_for_search);
            tvTitle.setText(index + ". " + getResources().getString(R.string.txt_ecu, ecu.getId()));
            String tmpDtcForSearchTitle = getResources().getString(R.string.click_dtc_for_search);
            tvDtcForSearch.setText("[".concat(tmpDtcForSearchTitle).concat("]"));
            // The link opens the contact screen with a preset message about a code that could not
            // be found.
            tvDtcLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message = getString(R.string.dtc_not_find_error);
                    Intent intent = ContactDeveloperActivity.getStartIntent(DtcActivity.this, message);
                    startActivity(intent);
                }
            });

            dtcContainer.addView(ecuLayout);


            // All three code types are read with the same ECU id, and each writes into its own
            // sub-layout of this ECU's section.
            tmpCommands.add(new UiObdCommandWrapper(this, new TroubleCodesCommand(ecu.getId()), mHandler, new DtcItemAdapter(this, R.layout.item_dtc_container, dtcLayout)));
            tmpCommands.add(new UiObdCommandWrapper(this, new PendingTroubleCodesCommand(ecu.getId()), mHandler, new DtcItemAdapter(this, R.layout.item_dtc_container, pendingDtcLayout)));
            tmpCommands.add(new UiObdCommandWrapper(this, new PermanentTroubleCodesCommand(ecu.getId()), mHandler, new DtcItemAdapter(this, R.layout.item_dtc_container, permanentDtcLayout)));
        }

        // Added after every ECU section, so the other-codes group is always the last entry in the
        // container.
        View otherDtcLayout = LayoutInflater.from(this).inflate(R.layout.view_other_troubles, dtcContainer, false);
        LinearLayout otherDtcContainerLayout = otherDtcLayout.findViewById(R.id.ll_other_dtc);
        dtcContainer.addView(otherDtcLayout);
        tmpCommands.add(new UiObdCommandWrapper(this, new CustomTroubleCodesMultiCommand(), mHandler, new CustomDtcItemAdapter(this, R.layout.item_dtc_container, otherDtcContainerLayout)));

        return tmpCommands;
    }

    /**
     * Does nothing when not connected. The names are stored before the service starts, so the
     * dialog is already showing when the first finish message comes in.
     */
    private void startProducer(List<UiObdCommandWrapper> tempCommands) {
        if (!isConnected()) return;
        setStartedCommand(tempCommands);
        service.startProducer(tempCommands);
    }

    private void stopProducer() {
        // The started list is emptied even when no service is bound, so the dialog is hidden in
        // every case.
        dtcCommandListViewModel.clearCommands();
        if (isServiceBound) {
            service.stopProducer();
        }
    }

    private void setStartedCommand(List<UiObdCommandWrapper> tempCommands) {
        // Each wrapper adds one name, in the same order as the list, so the dialog stays up until
        // every wrapper's finish message has removed its name.
        List<String> commandNames = new ArrayList<>(tempCommands.size());
        for (UiObdCommandWrapper uiObdCommandWrapper : tempCommands) {
            commandNames.add(uiObdCommandWrapper.getCommand().getName());
        }
        dtcCommandListViewModel.setStartedCommand(commandNames);
    }

    /**
     * Each emulator-mode call cleans and rebuilds the session with one ECU with id "10" on the ISO
     * 14230-4 KWP protocol. Every later Session.getInstance() call then sees that single ECU, and
     * this path never needs a bound service.
     */
    public boolean isConnected() {
        // In emulator mode a fake session with a single ECU is set up and treated as connected
        if (SettingsActivity.isEmulatorModeEnabled(getApplicationContext())) {
            Session.clean();
            Ecu[] ecus = new Ecu[1];
            ecus[0] = new Ecu("10", "ECU-10");
            Session.init(getApplicationContext(), "session_emulator_id", ObdProtocol.ISO_14230_4_KWP, ecus, false);
            return true;
        }

        if (!isServiceBound) {
            return false;
        }
        ObdSocket socket = service.getSocket();
        // When bound, the result depends only on the socket: a null socket counts as disconnected.
        return socket != null && socket.isConnected();
    }

    /**
     * Does nothing until a listener is set. onCreate sets it before the service can bind.
     */
    private void notifyProducerProgress(boolean isProgress) {
        if (producerCallbackListener == null) return;
        producerCallbackListener.isProgress(isProgress);
    }

    protected void setProducerCallbackListener(ProducerCallbackListener producerCallbackListener) {
        this.producerCallbackListener = producerCallbackListener;
    }
}
