/*
 * Reads the PID 0x32 word as a signed pressure in pascals, printed with two decimals.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.pressure.PressureCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Evaporative system vapor pressure, PID 0x32: signed (256A + B) / 4 Pa.
 */
public class EvapSystemVaporPressureCommand extends PressureCommand {

    public EvapSystemVaporPressureCommand() {
        super(0x32, AvailableCommandNames.EVAP_SYSTEM_VAPOR_PRESSURE);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The short cast makes words from 0x8000 upward negative. The demo 0xFFE0 becomes -32, and
        // -32 / 4 gives -8.00 Pa.
        return ((short) dataWord(0)) / 4f;
    }

    @Override
    protected String getValueFormat() {
        return "%.2f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_pa);
    }

    @Override
    protected String getDemoData() {
        return "FF E0";
    }
}
