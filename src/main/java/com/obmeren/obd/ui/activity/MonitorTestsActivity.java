/*
 * Shows the vehicle's monitor test results, read by a single MonitorStatusCommand that ObdService
 * runs once the service is bound. Each bind clears the two sections, shows the results area and
 * starts the producer with a one-wrapper list. resultListener fills the continuous and
 * non-continuous sections with one row per test. On an error or a ReadProtocolException it swaps
 * the results for an error text. onStop stops the producer when bound.
 */
package com.obmeren.obd.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.obmeren.obd.R;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.control.BaseMonitorStatusCommand;
import com.obmeren.obd.obdcommands.commands.control.MonitorStatusCommand;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.UiObdCommandWrapper;
import com.obmeren.obd.ui.adapter.MonitorTestAdapter;
import com.obmeren.obd.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MonitorTestsActivity extends BaseObdServiceActivity {

    private static final String TAG = "MonitorTestsActivity";

    private LinearLayout llContinuousTests;
    private LinearLayout llNonContinuousTests;

    /**
     * On success a fresh MonitorTestAdapter builds one row per continuous test, then one per
     * non-continuous test. Continuous rows are added before the try, so if the non-continuous read
     * throws, those rows are already in place but hidden along with the whole scroll view.
     */
    private UiObdCommandWrapper.ResultListener resultListener = new UiObdCommandWrapper.ResultListener() {
        @Override
        public void onSuccess(ObdCommand cmd) {
            Log.d(TAG, cmd.getFormattedResult(MonitorTestsActivity.this));
            // The cast holds because MonitorStatusCommand is the only command handed to this
            // listener, in getUiObdCommandWrapperList.
            BaseMonitorStatusCommand monitorStatusCommand = (BaseMonitorStatusCommand) cmd;
            List<BaseMonitorStatusCommand.MonitorTest>
                    continuousTests = monitorStatusCommand.getContinuousMonitorTests(getApplicationContext());
            for (BaseMonitorStatusCommand.MonitorTest t : continuousTests) {
                View item = new MonitorTestAdapter(getApplicationContext(), R.layout.item_main, llContinuousTests)
                        .createItemView(t);
                llContinuousTests.addView(item);
            }

            List<BaseMonitorStatusCommand.MonitorTest> nonContinuousTests;
            try {
                nonContinuousTests = monitorStatusCommand.getNonContinuousMonitorTests(getApplicationContext());
                for (BaseMonitorStatusCommand.MonitorTest t : nonContinuousTests) {
                    View item = new MonitorTestAdapter(getApplicationContext(), R.layout.item_main, llNonContinuousTests)
                            .createItemView(t);
                    llNonContinuousTests.addView(item);
                }
            } catch (ReadProtocolException e) {
                Log.e(TAG, "Read protocol exception.", e);
                findViewById(R.id.parent_scroll_view).setVisibility(View.GONE);
                findViewById(R.id.tv_tests_error).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(String text) {
            // Any error hides the results and shows tv_tests_error; onServiceBound reverses both
            // on the next start.
            findViewById(R.id.parent_scroll_view).setVisibility(View.GONE);
            findViewById(R.id.tv_tests_error).setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitor_tests);

        // initViews must follow setContentView, since its findViewById lookups need the inflated
        // layout.
        initViews();
        initAdBanner();
    }

    @Override
    protected void onServiceBound(ObdService service) {
        // Both sections are cleared and shown again before each start, so binding again does not
        // append a second set of rows or keep an earlier error.
        cleanLayoutsWithTitle(llContinuousTests, llNonContinuousTests);
        findViewById(R.id.parent_scroll_view).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_tests_error).setVisibility(View.GONE);
        service.startProducer(getUiObdCommandWrapperList());
    }

    @Override
    protected void onStop() {
        // stopProducer is called only while bound, so service is used only when a connection
        // exists.
        if (isServiceBound) {
            service.stopProducer();
        }
        super.onStop();
    }

    private void initViews() {
        llContinuousTests = findViewById(R.id.ll_continuous_tests);
        llNonContinuousTests = findViewById(R.id.ll_noncontinuous_tests);
    }

    private List<UiObdCommandWrapper> getUiObdCommandWrapperList() {
        List<UiObdCommandWrapper> wrapperList = new ArrayList<>();
        // Only one command is queued, so the producer reports through resultListener alone.
        wrapperList.add(new UiObdCommandWrapper(this, new MonitorStatusCommand(), new Handler(), resultListener));

        return wrapperList;
    }
}
