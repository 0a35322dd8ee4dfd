/*
 * Base screen for live OBD readings: it asks the car which PIDs it supports, lets the user pick
 * commands in a multi-select dialog, persists the picks and has the bound ObdService poll them
 * without end. Once the service is bound, loader id 1 runs the query, the subclass turns its
 * result into command lists, the category managers are rebuilt, and then either the picker opens
 * (nothing saved) or the producer starts. checkedItemPositions is shared state: in the dialog it
 * indexes whichever list adapterList shows, but it is written out in allCommands terms, converted
 * when the car-supported list is on. A one-off migration path queries the active ECU under id 3
 * and rewrites saved positions before the normal flow resumes. The producer is stopped in onStop
 * and while the dialog is shown, and restarted when the dialog closes.
 */
package com.obmeren.obd.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.locale.language.differentchoicelist.model.commands.model.CommandSortByCategoryManager;
import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.data.loader.AvailablePidsLoader;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.UiObdCommandWrapper;
import com.obmeren.obd.ui.adapter.LiveDataParamsAdapter;
import com.obmeren.obd.ui.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BaseCommandListActivity
        extends BaseObdServiceActivity {
    private static final String TAG = "BaseCommandListActivity";

    /**
     * Category manager over allCommands; createCommandCategoryManagers rebuilds it together with
     * supportedByCarCommandsSortManager, and the dialog's item click handler keeps the two in
     * step.
     */
    private CommandSortByCategoryManager allCommandsSortManager;

    private CommandSortByCategoryManager supportedByCarCommandsSortManager;

    /**
     * Becomes true only on the normal loader id 1 path; onServiceBound uses it to choose between
     * starting the producer and querying PIDs again.
     */
    protected boolean
            availablePidsGotten;

    /**
     * Indices of the checked commands within the list adapterList currently shows, not command
     * ids, so they must be remapped whenever that list changes.
     */
    protected List<Integer> checkedItemPositions;

    /**
     * This exact instance is handed to the dialog adapter, so it is cleared and refilled in place
     * and then notifyDataSetChanged is called, never reassigned.
     */
    protected List<ObdCommand> adapterList = new ArrayList<>(100);

    protected List<ObdCommand> allCommands = new ArrayList<>(100);

    protected List<ObdCommand> supportedByCarCommands = new ArrayList<>(30);

    protected List<ObdCommand> obdAdapterCommands = new ArrayList<>(10);

    /**
     * Emptied by cleanCurrentInfo before each producer start; a null value is tolerated.
     */
    protected ViewGroup viewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
        // Keeps the display on while readings stream in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        checkedItemPositions = getTheSavedCheckedItemPositions();
        availablePidsGotten = false;

        // The command lists are still empty here, so these managers are built again once the PID
        // query has delivered.
        createCommandCategoryManagers();
        initViews();

        initAdBanner();
    }

    @Override
    protected void onServiceBound(ObdService service) {
        // A rebind after the PIDs are known goes straight to polling; otherwise the query runs
        // first.
        if (availablePidsGotten) {
            startServiceProducer();
        }
        else {
            startAvailablePidsLoader();
        }
    }

    /**
     * A screen that stays bound while stopped (charts) gets no new bind, so the query that onStop
     * dropped is started again here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isServiceBound && !availablePidsGotten) {
            startAvailablePidsLoader();
        }
    }

    @Override
    protected void onStop() {
        showProgressDialog(false);
        // Drops any pending PID query so its result cannot arrive while the screen is stopped;
        // onStart starts it again when the service is still bound.
        getSupportLoaderManager().destroyLoader(
                1
        );
        stopServiceProducer();

        super.onStop();
    }

    // Loader id 1 requests the available PIDs, id 3 is used for the command list migration.
    private void startAvailablePidsLoader() {
        showProgressDialog(true);
        // initLoader reuses an existing loader with the same id, which is why onLoadFinished
        // destroys each loader before anything else.
        getSupportLoaderManager().initLoader(1, null,
                new LoaderManager.LoaderCallbacks<Map<String, Boolean>>() {
                    @Override
                    public Loader<Map<String, Boolean>> onCreateLoader(int id, Bundle args) {
                        // Serves both ids: args is null for id 1 and carries the active ECU id for
                        // id 3.
                        return new AvailablePidsLoader(BaseCommandListActivity.this,
                                service.getSocket(), args);
                    }

                    @Override
                    public void onLoadFinished(Loader<Map<String, Boolean>> loader,
                                               Map<String, Boolean> availablePids) {
                        // Destroying it lets the next initLoader with this id run a fresh query
                        // instead of redelivering the old result.
                        getSupportLoaderManager().destroyLoader(loader.getId());

                        // When neither the car-supported setting nor the migration state flag is
                        // set, the saved positions already index allCommands, so the migration is
                        // simply marked done.
                        if (
                                loader.getId() == 1
                                        && !Settings.getInstance(BaseCommandListActivity.this).isCommandListMigrated()
                                        && !Settings.getInstance(BaseCommandListActivity.this).isPidListSupportedByCar()
                                        && !Settings.getInstance(BaseCommandListActivity.this).isStatePidListSupportedByCarForCommandListMigrationPosition()
                        ) {
                            Settings.getInstance(BaseCommandListActivity.this).setCommandListMigrated(true);
                        }

                        // Migration is still pending for this screen's id while the car-supported
                        // list is, or was, in use, so the flag is recorded and the query is run
                        // again for the active ECU under id 3.
                        if (
                                loader.getId() == 1
                                        && !Settings.getInstance(BaseCommandListActivity.this).isCommandListMigrated()
                                        && !Settings.getInstance(BaseCommandListActivity.this).isCommandListMigrationPosition(getIdForCommandListMigrationPosition())
                                        && (Settings.getInstance(BaseCommandListActivity.this).isPidListSupportedByCar()
                                        || Settings.getInstance(BaseCommandListActivity.this).isStatePidListSupportedByCarForCommandListMigrationPosition())
                        ) {
                            Settings.getInstance(BaseCommandListActivity.this).setStatePidListSupportedByCarForCommandListMigrationPosition(true);

                            Bundle args = new Bundle();
                            args.putString(
                                    AvailablePidsLoader.AVAILABLE_PIDS_ECU_ARG,
                                    Session.getInstance().getActiveEcu().getId()
                            );
                            // Passing this same callbacks object routes the id 3 result back into
                            // this onLoadFinished.
                            getSupportLoaderManager().initLoader(
                                    3,
                                    args,
                                    this
                            );
                        }
                        else {
                            // The subclass rebuilds the displayed list from the map, which the id
                            // 3 check below treats as possibly null.
                            adapterList.clear();
                            createLiveDataCommandList(availablePids);

                            if (loader.getId() == 3) {
                                if (
                                        !Settings.getInstance(BaseCommandListActivity.this).isCommandListMigrationPosition(getIdForCommandListMigrationPosition())
                                                && Settings.getInstance(BaseCommandListActivity.this).isStatePidListSupportedByCarForCommandListMigrationPosition()
                                                && availablePids != null
                                ) {
                                    // Reloads the raw saved positions and saves them with true, so
                                    // they pass through the supported-to-all conversion before
                                    // this screen's migration flag is set.
                                    checkedItemPositions = getTheSavedCheckedItemPositions();
                                    saveCheckedItemPositions(true);

                                    Settings.getInstance(BaseCommandListActivity.this).setCommandListMigrationPosition(true, getIdForCommandListMigrationPosition());

                                    // The lists are emptied so the rerun below starts from
                                    // nothing.
                                    allCommands.clear();
                                    supportedByCarCommands.clear();
                                    obdAdapterCommands.clear();

                                    // On the rerun this screen's migration flag is now set, so the
                                    // second condition fails and the id 1 normal branch runs.
                                    startAvailablePidsLoader();
                                }
                            }
                            else if (loader.getId() == 1) {
                                showProgressDialog(false);
                                availablePidsGotten = true;

                                // Rebuilt now that the lists are filled; this also reloads
                                // checkedItemPositions from storage.
                                createCommandCategoryManagers();
                                // An empty saved selection means nothing to poll, so the user is
                                // asked to choose first.
                                if (checkedItemPositions.isEmpty()) {
                                    showCommandListDialog();
                                }
                                else {
                                    startServiceProducer();
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Map<String, Boolean>> loader) {

                    }
                });
    }

    /**
     * Saved positions index allCommands; the car-supported manager gets them converted from
     * allCommands to supportedByCarCommands, and with the car-supported setting on
     * checkedItemPositions takes that converted form so it matches the supported list.
     */
    private void createCommandCategoryManagers() {
        checkedItemPositions = getTheSavedCheckedItemPositions();

        allCommandsSortManager = new CommandSortByCategoryManager(
                allCommands,
                checkedItemPositions
        );
        supportedByCarCommandsSortManager = new CommandSortByCategoryManager(
                supportedByCarCommands,
                CommandSortByCategoryManager.customCheckedItemPositionsForList(
                        checkedItemPositions,
                        allCommands,
                        supportedByCarCommands
                )
        );

        if (Settings.getInstance(BaseCommandListActivity.this).isPidListSupportedByCar()) {
            checkedItemPositions = supportedByCarCommandsSortManager.getCheckedItemPositionsForCommands();
        }
    }

    /**
     * Managers are rebuilt first so the dialog opens from the persisted selection, not from
     * unsaved edits of an earlier dialog.
     */
    protected void showCommandListDialog() {
        createCommandCategoryManagers();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_live_data_params);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.show_dynamic_indexes_dialog_title);

        final AppCompatCheckBox chbIsCarSupportedPidList =
                dialog.findViewById(R.id.chb_list_type);
        if (Settings.getInstance(getApplicationContext()).isPidListSupportedByCar()) {
            chbIsCarSupportedPidList.setChecked(true);
            chbIsCarSupportedPidList.setText(R.string.txt_parameters_supported_by_car);
        }
        else {
            chbIsCarSupportedPidList.setChecked(false);
            chbIsCarSupportedPidList.setText(R.string.txt_all_params);
        }
        final ListView listView = dialog.findViewById(R.id.lv_params);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final LiveDataParamsAdapter adapter =
                new LiveDataParamsAdapter(BaseCommandListActivity.this, adapterList);
        listView.setAdapter(adapter);
        // Marks the rows in checkedItemPositions; adapterList must already hold the list those
        // positions refer to.
        changeItemsSelection(listView, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read as the state this tap has just given the row, since the branch below undoes
                // a check that would break the limit.
                boolean checked = ((CheckedTextView) view).isChecked();

                int maxCheckedItemsMessageRes;
                int maxCheckedItems;
                String maxCheckedItemsMessage;
                // The free build applies its own limit, but the message in both cases quotes the
                // full-version limit.
                if (isFreeApp()) {
                    maxCheckedItems = getMaxCheckedItemsFree();
                    maxCheckedItemsMessageRes = R.string.toast_limit_checked_commands_in_full_version;
                    maxCheckedItemsMessage = String.format(
                            Locale.US,
                            getString(maxCheckedItemsMessageRes),
                            getMaxCheckedItemsFull()
                    );
                }
                else {
                    maxCheckedItems = getMaxCheckedItemsFull();
                    maxCheckedItemsMessageRes = R.string.toast_limit_checked_commands;
                    maxCheckedItemsMessage = String.format(
                            Locale.US,
                            getString(maxCheckedItemsMessageRes),
                            getMaxCheckedItemsFull()
                    );
                }

                // Example: with a limit of 5 and five rows checked, a sixth tap unchecks that row
                // again and returns before checkedItemPositions or the managers change.
                if (checked && checkedItemPositions.size() >= maxCheckedItems) {
                    listView.setItemChecked(position, false);
                    if (isFreeApp()) {
                        DialogHelper.showBuyAppDialog(
                                maxCheckedItemsMessage,
                                getSupportFragmentManager()
                        );
                    }
                    else {
                        DialogHelper.showOkDialog(
                                getSupportFragmentManager(),
                                null, maxCheckedItemsMessage, null
                        );
                    }
                    return;
                }

                if (checked) {
                    checkedItemPositions.add(position);
                }
                else {
                    // The cast selects remove(Object); remove(int) would treat the position as a
                    // list index, so removing 7 from [2, 7] would throw instead of removing the
                    // value.
                    checkedItemPositions.remove((Integer) position);
                }

                // The current list's positions are converted to the other list's indices so that
                // both managers hold the same selection whichever list is saved or shown next.
                List<Integer> newPositions;
                if (Settings.getInstance(BaseCommandListActivity.this).isPidListSupportedByCar()) {
                    newPositions = CommandSortByCategoryManager.customCheckedItemPositionsForList(
                            checkedItemPositions,
                            supportedByCarCommands,
                            allCommands
                    );

                    supportedByCarCommandsSortManager.setCheckedItemPositionsForCommands(checkedItemPositions);
                    allCommandsSortManager.setCheckedItemPositionsForCommands(newPositions);
                }
                else {
                    newPositions = CommandSortByCategoryManager.customCheckedItemPositionsForList(
                            checkedItemPositions,
                            allCommands,
                            supportedByCarCommands
                    );

                    allCommandsSortManager.setCheckedItemPositionsForCommands(checkedItemPositions);
                    supportedByCarCommandsSortManager.setCheckedItemPositionsForCommands(newPositions);
                }
            }
        });

        // Toggling persists the list choice at once and swaps the dialog's contents to the other
        // command list.
        chbIsCarSupportedPidList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chbIsCarSupportedPidList.isChecked()) {
                    chbIsCarSupportedPidList.setText(R.string.txt_parameters_supported_by_car);
                    Settings.getInstance(getApplicationContext()).setCarSupportedPidList(true);

                    // Old check marks are cleared while checkedItemPositions still refers to the
                    // old list; afterwards those indices would point at other rows.
                    changeItemsSelection(listView, false);
                    // Has to run before adapterList is replaced, because it looks up each command
                    // through the old adapterList contents.
                    updateCheckedItemPositions(supportedByCarCommands);

                    adapterList.clear();
                    adapterList.addAll(supportedByCarCommands);
                    // The manager's stored positions for this list become the active selection,
                    // replacing the value set two steps above.
                    checkedItemPositions = supportedByCarCommandsSortManager.getCheckedItemPositionsForCommands();

                    changeItemsSelection(listView, true);
                    adapter.notifyDataSetChanged();
                }
                else {
                    chbIsCarSupportedPidList.setText(R.string.txt_all_params);
                    Settings.getInstance(getApplicationContext()).setCarSupportedPidList(false);

                    changeItemsSelection(listView, false);
                    updateCheckedItemPositions(allCommands);

                    adapterList.clear();
                    adapterList.addAll(allCommands);
                    checkedItemPositions = allCommandsSortManager.getCheckedItemPositionsForCommands();

                    changeItemsSelection(listView, true);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        final View button = dialog.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also fires the dismiss listener, which saves again and starts the
                // producer, so this path does both twice.
                dialog.dismiss();
                saveCheckedItemPositions(Settings.getInstance(BaseCommandListActivity.this).isPidListSupportedByCar());
                startServiceProducer();
            }
        });

        // Back, touch outside and the OK button all end here, so every way of closing saves the
        // selection and resumes polling.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startServiceProducer();
                saveCheckedItemPositions(Settings.getInstance(BaseCommandListActivity.this).isPidListSupportedByCar());
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Polling pauses while the user edits the selection.
                stopServiceProducer();

                // Lay the list out again once the dialog is shown
                listView.requestLayout();
            }
        });

        dialog.show();
    }

    protected void startServiceProducer() {
        // The subclass turns the checked positions into command wrappers; the old readings' views
        // are removed before polling restarts.
        List<UiObdCommandWrapper> commands = getUiObdCommandWrapperList(checkedItemPositions);

        cleanCurrentInfo();

        startServiceProducer(commands);
    }

    protected void startServiceProducer(List<UiObdCommandWrapper> commands) {
        // Unlike stopServiceProducer, this does not tolerate an unbound service, so callers must
        // start it only after binding.
        if (!isServiceBound) {
            throw new IllegalStateException("ObdService is not bound");
        }

        service.startProducerInfinitely(commands);
    }

    private void stopServiceProducer() {
        if (isServiceBound) {
            service.stopProducer();
        }
    }

    /**
     * Parses the persisted "p,p," form; for example "3,7," gives [3, 7], since split drops
     * trailing empty pieces and empty items are skipped, while a non-numeric piece throws
     * NumberFormatException. The result is a mutable ArrayList, which the click handler relies on
     * when adding.
     */
    protected ArrayList<Integer> getTheSavedCheckedItemPositions() {
        String listString = getSelectedParamPositions();
        ArrayList<Integer> intListItems = new ArrayList<>();

        for (String stringItem : listString.split(",")) {
            if (!stringItem.isEmpty()) {
                int positionItem = Integer.valueOf(stringItem);
                intListItems.add(positionItem);
            }
        }

        return intListItems;
    }

    /**
     * With the car-supported list on, positions are converted to allCommands indices first, so
     * what is stored always uses allCommands terms.
     */
    protected void saveCheckedItemPositions(boolean isPidListSupportedByCar) {
        List<Integer> allCheckedItemPositions = new ArrayList<>(checkedItemPositions);
        List<Integer> selectedItems = (isPidListSupportedByCar
                ? CommandSortByCategoryManager.customCheckedItemPositionsForList(checkedItemPositions, supportedByCarCommands, allCommands)
                : allCheckedItemPositions
        );
        // LinkedHashSet removes repeats but keeps first-seen order, so [4, 2, 4] is stored as
        // "4,2,".
        List<Integer> listWithoutDuplicateItems = new ArrayList<>(new LinkedHashSet(selectedItems));

        StringBuilder checkedPositions = new StringBuilder();
        for (Integer item : listWithoutDuplicateItems) {
            checkedPositions.append(item);
            checkedPositions.append(",");
        }

        setSelectedParamPositions(checkedPositions.toString());
    }

    private List<Integer> getSelectedItemsPositionsForCategory(CommandSortByCategoryManager manager) {
        List<ObdCommand> commands = getCommandsByCategory(manager);
        return manager.getSelectedItemsPositions(
                manager.getCheckedItemPositionsForCommands(),
                commands
        );
    }

    private List<Integer> getNewSelectedItemsPositionsWithCategory(
            List<Integer> selectedItemPositionsNonCategory,
            CommandSortByCategoryManager manager
    ) {
        List<ObdCommand> commands = getCommandsByCategory(manager);
        return manager.getNewSelectedItemsPositions(
                selectedItemPositionsNonCategory,
                manager.getCheckedItemPositionsForCommands(),
                commands
        );
    }

    private List<ObdCommand> getCommandListByCategory(CommandSortByCategoryManager manager) {
        return getCommandsByCategory(manager);
    }

    /**
     * A null manager yields null rather than an exception.
     */
    private List<ObdCommand> getCommandsByCategory(CommandSortByCategoryManager manager) {
        if (manager == null) {
            return null;
        }

        return manager.getCommandListByCategoryStandard();
    }

    /**
     * Maps each checked index in adapterList to where the same command sits in newItemsList, using
     * equals; indices past the end and commands missing from the new list are dropped. Example:
     * adapterList [A, B, C], checked [2], new list [C, A] gives [0].
     */
    private void updateCheckedItemPositions(List<ObdCommand> newItemsList) {
        List<Integer> newSelectedItemPositions = new ArrayList<>();

        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int selectedItemPosition = checkedItemPositions.get(i);

            if (selectedItemPosition < adapterList.size()) {
                ObdCommand obdCommand = adapterList.get(selectedItemPosition);

                if (newItemsList.contains(obdCommand)) {
                    int selectedItemPositionNew = newItemsList.indexOf(obdCommand);
                    newSelectedItemPositions.add(selectedItemPositionNew);
                }
            }
        }

        checkedItemPositions = newSelectedItemPositions;
    }

    /**
     * Applies one check state to every row in checkedItemPositions.
     */
    private void changeItemsSelection(ListView listView, boolean isChecked) {
        for (int position : checkedItemPositions) {
            listView.setItemChecked(position, isChecked);
        }
    }

    protected void cleanCurrentInfo() {
        if (viewContainer != null) {
            viewContainer.removeAllViews();
        }
    }

    /**
     * Key for the per-screen migration flag in Settings, so each subclass migrates its saved
     * positions once.
     */
    abstract String getIdForCommandListMigrationPosition();

    @LayoutRes
    abstract int getLayoutResId();

    abstract void initViews();

    /**
     * Receives positions as held in checkedItemPositions and returns the commands the producer
     * will poll.
     */
    abstract List<UiObdCommandWrapper> getUiObdCommandWrapperList(List<Integer> paramPositions);

    protected abstract boolean isFreeApp();

    /**
     * Fills the command lists from the PID-support map, which may be null.
     */
    protected abstract void createLiveDataCommandList(
            Map<String, Boolean> supportedPidsFromECU
    );

    /**
     * Persists the "p,p," string written by saveCheckedItemPositions.
     */
    public abstract void setSelectedParamPositions(String paramPositions);

    public abstract String getSelectedParamPositions();

    /**
     * Maximum number of checked commands in the full version; it is also the number quoted in the
     * limit message.
     */
    public abstract int getMaxCheckedItemsFull();

    public abstract int getMaxCheckedItemsFree();
}
