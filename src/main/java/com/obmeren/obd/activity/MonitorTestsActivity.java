/*
 * Runs the OBD monitor tests once the service is bound and lists their results in two layouts.
 * onServiceConnected makes both layouts visible through the base class and gives the service a
 * single CommandEntry for a MonitorTestRequest, whose listener receives the outcome. Continuous
 * results are rendered into one layout and non-continuous results into the other, each row built
 * by MonitorTestViewFactory. A failure while reading non-continuous results, or an error reported
 * by the entry, replaces the scroll view with an error message.
 */
package com.obmeren.obd.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.elm.scan.obd.arny.R;
import com.obmeren.obd.adapter.MonitorTestViewFactory;
import com.obmeren.obd.core.command.ObdParameter;
import com.obmeren.obd.core.command.diagnostic.MonitorTestItem;
import com.obmeren.obd.core.command.diagnostic.MonitorTestRequest;
import com.obmeren.obd.core.exceptions.ProtocolReadException;
import com.obmeren.obd.logging.AppLog;
import com.obmeren.obd.service.CommandEntry;
import com.obmeren.obd.service.ObdService;

import java.util.ArrayList;
import java.util.List;

public class MonitorTestsActivity extends BaseObdActivity {

    private LinearLayout continuousTestsLayout;
    private LinearLayout nonContinuousTestsLayout;
    private CommandEntry.PidResultListener testResultListener = new CommandEntry.PidResultListener() {
        @Override
        public void onResult(ObdParameter testItem) {
            AppLog.log("MonitorTestsActivity", testItem.getDescription(MonitorTestsActivity.this));
            // The cast relies on this listener being attached only to the MonitorTestRequest
            // entry, whose result must be a MonitorTestItem.
            MonitorTestItem item = (MonitorTestItem) testItem;
            List<MonitorTestItem.Result> continuousResult = item.getContinuousResults(getApplicationContext());
            for (MonitorTestItem.Result result : continuousResult) {
                View view = new MonitorTestViewFactory(getApplicationContext(), R.layout.item_main,
                        continuousTestsLayout).createView(result);
                continuousTestsLayout.addView(view);
            }
            // Continuous rows are already added by this point, so if the non-continuous read
            // throws ProtocolReadException those rows stay in their layout but are hidden with the
            // whole scroll view.
            try {
                List<MonitorTestItem.Result> nonContinuousResult = item.getNonContinuousResults(getApplicationContext());
                for (MonitorTestItem.Result result : nonContinuousResult) {
                    View view = new MonitorTestViewFactory(getApplicationContext(), R.layout.item_main,
                            nonContinuousTestsLayout).createView(result);
                    nonContinuousTestsLayout.addView(view);
                }
            } catch (ProtocolReadException e) {
                AppLog.logError("MonitorTestsActivity", "Read protocol exception.", e);
                findViewById(R.id.parent_scroll_view).setVisibility(View.GONE);
                findViewById(R.id.tv_tests_error).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(String error) {
            // Same error display as the ProtocolReadException path in onResult.
            findViewById(R.id.parent_scroll_view).setVisibility(View.GONE);
            findViewById(R.id.tv_tests_error).setVisibility(View.VISIBLE);
        }
    };

    private List<CommandEntry> createTestPollers() {
        List<CommandEntry> commands = new ArrayList<>();
        // A new Handler is made on each call, bound to the calling thread's looper.
        commands.add(new CommandEntry(this, new MonitorTestRequest(), new Handler(), testResultListener));
        return commands;
    }

    private void findTestLayouts() {
        continuousTestsLayout = findViewById(R.id.ll_continuous_tests);
        nonContinuousTestsLayout = findViewById(R.id.ll_noncontinuous_tests);
    }

    @Override
    protected void onServiceConnected(ObdService obdService) {
        // The layouts are shown before the request is handed to the service.
        showTestLayouts(continuousTestsLayout, nonContinuousTestsLayout);
        obdService.setCommands(createTestPollers());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_tests);
        findTestLayouts();
        initTests();
    }

    @Override
    protected void onStop() {
        if (serviceBound) {
            obdService.stopPolling();
        }
        super.onStop();
    }
}
