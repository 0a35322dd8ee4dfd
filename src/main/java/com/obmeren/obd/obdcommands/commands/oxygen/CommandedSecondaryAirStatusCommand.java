/*
 * Shows the PID 0x12 byte as a secondary air status text. The numeric value comes from the default
 * calculation.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Commanded secondary air status, PID 0x12: one bit of A set.
 */
public class CommandedSecondaryAirStatusCommand extends PidCommand {

    public CommandedSecondaryAirStatusCommand() {
        super(0x12, AvailableCommandNames.COMMANDED_SECONDARY_AIR_STATUS);
    }

    @Override
    public String getFormattedResult(Context context) {
        // getBitStatus receives four status texts for the bits of the value. The demo 0x04 has
        // only bit 2 set.
        return getBitStatus(context, (int) value, R.string.obd_secondary_air_upstream,
                R.string.obd_secondary_air_downstream, R.string.obd_secondary_air_off,
                R.string.obd_secondary_air_diagnostics);
    }

    @Override
    protected String getDemoData() {
        return "04";
    }
}
