/*
 * Reads only bit 7 of data byte A and reports the warning lamp as on or off.
 */
package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * The malfunction indicator lamp, PID 0x01: bit A7 (1 = on).
 */
public class DtcMilStatusCommand extends PidCommand {

    public DtcMilStatusCommand() {
        super(0x01, AvailableCommandNames.DTC_MIL_STATUS);
    }

    @Override
    protected float calculate() {
        // Demo A = 0x84 has bit 7 set, giving 1 (on); the later demo bytes are not read, since one
        // data byte is required.
        return (dataByte(0) & 0x80) != 0 ? 1 : 0;
    }

    public boolean isMilOn() {
        // value starts at 0, so before a successful run the lamp reads as off.
        return value == 1;
    }

    @Override
    public String getFormattedResult(Context context) {
        return context.getString(isMilOn() ? R.string.dtc_mil_on : R.string.dtc_mil_off);
    }

    @Override
    protected String getDemoData() {
        return "84 07 65 04";
    }
}
