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
    protected int getDataSize() {
        return 1;
    }

    @Override
    protected float calculate() {
        return dataByte(0);
    }

    @Override
    public String getFormattedResult(Context context) {
        int status = (int) value;
        switch (status) {
            case 0:
                return "";
            case 1:
                return context.getString(R.string.obd_secondary_air_upstream);
            case 2:
                return context.getString(R.string.obd_secondary_air_downstream);
            case 4:
                return context.getString(R.string.obd_secondary_air_off);
            case 8:
                return context.getString(R.string.obd_secondary_air_diagnostics);
            default:
                return context.getString(R.string.obd_unknown_value, status);
        }
    }

    @Override
    protected String getDemoData() {
        return "04";
    }
}
