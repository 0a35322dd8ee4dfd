/*
 * Reuses the MIL-on distance decoding and unit handling for PID 0x31, changing only the demo
 * bytes.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Distance traveled since the codes were cleared, PID 0x31: 256A + B km, shown like the distance
 * with the MIL on.
 */
public class DistanceSinceCCCommand extends DistanceMILOnCommand {

    public DistanceSinceCCCommand() {
        super(0x31, AvailableCommandNames.DISTANCE_SINCE_CC);
    }

    @Override
    protected String getDemoData() {
        // 0x04 0xD2 is 1234 km, shown as 767 in miles.
        return "04 D2";
    }
}
