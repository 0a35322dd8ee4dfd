/*
 * Decodes a monitor status reply into the stored trouble code count (value) and lists of readiness
 * tests, each with availability and completion flags. A run needs only bytes A and B; the
 * non-continuous tests also need C and D, and getFormattedResult asks for them only when the
 * buffer holds them. Spark or compression ignition, read from B bit 3, picks which name table maps
 * the bits of C and D.
 */
package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the readiness monitors of a monitor status PID (A = MIL and DTC count, B = continuous
 * tests and engine type, C = non-continuous tests available, D = non-continuous tests incomplete).
 */
public abstract class BaseMonitorStatusCommand extends PidCommand {

    // B bits 0-2: available, bits 4-6: incomplete.
    @StringRes
    private static final int[] CONTINUOUS_TESTS = {
            R.string.monitor_misfire, R.string.monitor_fuel_system, R.string.monitor_components};

    // C bit n: available, D bit n: incomplete; 0 marks a reserved bit.
    @StringRes
    private static final int[] SPARK_TESTS = {
            R.string.monitor_catalyst, R.string.monitor_heated_catalyst, R.string.monitor_evap_system,
            R.string.monitor_secondary_air, R.string.monitor_ac_refrigerant, R.string.monitor_oxygen_sensor,
            R.string.monitor_oxygen_sensor_heater, R.string.monitor_egr};
    /**
     * Bits 2 and 4 are reserved here, so a diesel reply yields six tests where a spark one yields
     * eight.
     */
    @StringRes
    private static final int[] COMPRESSION_TESTS = {
            R.string.monitor_nmhc_catalyst, R.string.monitor_nox_scr, 0,
            R.string.monitor_boost_pressure, 0, R.string.monitor_exhaust_gas_sensor,
            R.string.monitor_pm_filter, R.string.monitor_egr_vvt};

    /**
     * getStatus ignores complete when the test is not available.
     */
    public static class MonitorTest {

        private final String name;
        private final boolean available;
        private final boolean complete;

        public MonitorTest(String name, boolean available, boolean complete) {
            this.name = name;
            this.available = available;
            this.complete = complete;
        }

        public String getName() {
            return name;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isComplete() {
            return complete;
        }

        /**
         * "Not available", "Complete" or "Incomplete".
         */
        public String getStatus(Context context) {
            if (!available) return context.getString(R.string.monitor_test_not_available);
            return context.getString(complete ? R.string.monitor_test_complete : R.string.monitor_test_incomplete);
        }
    }

    protected BaseMonitorStatusCommand(int pid, AvailableCommandNames commandName) {
        super(pid, commandName);
    }

    /**
     * A and B are required; C and D are checked when the non-continuous tests are read.
     */
    @Override
    protected int getDataSize() {
        return 2;
    }

    /**
     * The number of stored DTCs.
     */
    @Override
    protected float calculate() {
        // Bit 7 of A is the MIL, so it is masked off: A = 0x84 gives 4 codes.
        return dataByte(0) & 0x7F;
    }

    /**
     * B bit 3: compression ignition (diesel) instead of spark.
     */
    private boolean isCompressionIgnition() {
        return (dataByte(1) & 0x08) != 0;
    }

    public List<MonitorTest> getContinuousMonitorTests(Context context) {
        // Only A and B are needed here; the check guards calls on a buffer that lacks them.
        checkBufferSize(getDataStart() + 2);
        int b = dataByte(1);
        List<MonitorTest> tests = new ArrayList<>();
        for (int i = 0; i < CONTINUOUS_TESTS.length; i++) {
            // Bit i of B marks availability and bit 4 + i incompleteness, so B = 0x17 lists all
            // three as available with misfire incomplete.
            tests.add(new MonitorTest(context.getString(CONTINUOUS_TESTS[i]),
                    (b & (1 << i)) != 0, (b & (0x10 << i)) == 0));
        }
        return tests;
    }

    /**
     * Throws ReadProtocolException when the reply lacks bytes C and D.
     */
    public List<MonitorTest> getNonContinuousMonitorTests(Context context) {
        checkBufferSize(getDataStart() + 4);
        int c = dataByte(2);
        int d = dataByte(3);
        // Both tables map bit n of C and D to entry n.
        int[] names = isCompressionIgnition() ? COMPRESSION_TESTS : SPARK_TESTS;
        List<MonitorTest> tests = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Zero entries are reserved bits and produce no test.
            if (names[i] != 0) {
                // Example: C = 0x65 marks bits 0, 2, 5 and 6 available, and D = 0x04 leaves bit 2
                // (evaporative system on a spark engine) incomplete.
                tests.add(new MonitorTest(context.getString(names[i]), (c & (1 << i)) != 0, (d & (1 << i)) == 0));
            }
        }
        return tests;
    }

    /**
     * "n of m tests complete" over the available tests; empty before a successful run.
     */
    @Override
    public String getFormattedResult(Context context) {
        // A buffer without A and B gives "" here instead of letting the check in
        // getContinuousMonitorTests throw.
        if (buffer.size() < getDataStart() + getDataSize()) {
            return "";
        }
        List<MonitorTest> tests = getContinuousMonitorTests(context);
        // C and D are read only when present, so a two-byte reply still gets a summary of the
        // continuous tests.
        if (buffer.size() >= getDataStart() + 4) {
            tests.addAll(getNonContinuousMonitorTests(context));
        }
        int available = 0;
        int complete = 0;
        // Only available tests count. Example: B = 0x07 with C = 0x65 and D = 0x04 gives 7
        // available, 6 complete.
        for (MonitorTest test : tests) {
            if (test.isAvailable()) {
                available++;
                if (test.isComplete()) complete++;
            }
        }
        // The format takes the complete count first, then the available count.
        return context.getString(R.string.monitor_tests_summary, complete, available);
    }
}
