/*
 * Decodes both fuel system bytes of PID 0x03. calculate stores them in fields and returns the
 * first as the value. getFormattedResult then names each through getBitStatus, so formatting must
 * come after a calculation.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Fuel system status, PID 0x03: A for fuel system 1, B for fuel system 2 (0 when absent).
 */
public class FuelSystemStatusCommand extends PidCommand {

    /**
     * Set only in calculate; both stay 0 until the first run.
     */
    private int system1;
    private int system2;

    public FuelSystemStatusCommand() {
        super(0x03, AvailableCommandNames.FUEL_SYSTEM_STATUS);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        system1 = dataByte(0);
        system2 = dataByte(1);
        return system1;
    }

    @Override
    public String getFormattedResult(Context context) {
        // A second byte of 0 means the second system is absent, so only one status is shown. The
        // demo 02 00 shows just the first system.
        if (system2 == 0)
            return getStatus(context, system1);
        return context.getString(R.string.obd_fuel_system_value, 1, getStatus(context, system1)) + "; "
                + context.getString(R.string.obd_fuel_system_value, 2, getStatus(context, system2));
    }

    private static String getStatus(Context context, int status) {
        return getBitStatus(context, status, R.string.obd_fuel_system_open_loop_cold,
                R.string.obd_fuel_system_closed_loop, R.string.obd_fuel_system_open_loop_load,
                R.string.obd_fuel_system_open_loop_failure, R.string.obd_fuel_system_closed_loop_fault);
    }

    @Override
    protected String getDemoData() {
        return "02 00";
    }
}
