/*
 * Maps the PID 0x51 byte to a localized fuel type name, using the byte as an index into a string
 * array.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Fuel type, PID 0x51: A is the fuel type code of SAE J1979 (1 gasoline ... 23 bifuel diesel).
 */
public class FindFuelTypeCommand extends PidCommand {

    public FindFuelTypeCommand() {
        super(0x51, AvailableCommandNames.FIND_FUEL_TYPE);
    }

    @Override
    public String getFormattedResult(Context context) {
        String[] types = context.getResources().getStringArray(R.array.obd_fuel_types);
        int type = (int) value;
        // A code past the end of the array shows the unknown-value text with the number. The demo
        // 01 picks entry 1.
        return type < types.length ? types[type] : context.getString(R.string.obd_unknown_value, type);
    }

    @Override
    protected String getDemoData() {
        return "01";
    }
}
