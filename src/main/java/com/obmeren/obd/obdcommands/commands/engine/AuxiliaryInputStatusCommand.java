/*
 * Reads the PTO bit of the PID 0x1E reply and shows an active or inactive text instead of a
 * number.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Auxiliary input status, PID 0x1E: bit A0 is the power take off (PTO) status.
 */
public class AuxiliaryInputStatusCommand extends PidCommand {

    public AuxiliaryInputStatusCommand() {
        super(0x1E, AvailableCommandNames.AUXILIARY_INPUT_STATUS);
    }

    @Override
    protected float calculate() {
        // Only bit 0 counts, so value is always 0 or 1; for example, 0x03 still gives 1.
        return dataByte(0) & 0x01;
    }

    @Override
    public String getFormattedResult(Context context) {
        return context.getString(value != 0 ? R.string.obd_pto_active : R.string.obd_pto_inactive);
    }

    @Override
    protected String getDemoData() {
        return "00";
    }
}
