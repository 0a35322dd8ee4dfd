/*
 * Supplies only PID 0x01 and a demo reply. Decoding and formatting of the status bytes are left to
 * BaseMonitorStatusCommand.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Monitor status since the DTCs were cleared, PID 0x01.
 */
public class MonitorStatusCommand extends BaseMonitorStatusCommand {

    public MonitorStatusCommand() {
        super(0x01, AvailableCommandNames.MONITOR_STATUS);
    }

    /**
     * MIL on with 4 codes; spark engine, continuous tests complete; catalyst, evap, O2 sensor and
     * heater available, evap incomplete.
     */
    @Override
    protected String getDemoData() {
        // These are the same bytes as the DTC count demo, so the two commands agree on the demo
        // vehicle.
        return "84 07 65 04";
    }
}
