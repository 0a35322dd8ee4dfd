/*
 * Decodes a four-byte reply of PIDs 0x34-0x3B into an equivalence ratio and a sensor current. The
 * base computes the ratio from A and B, and this class supplies the current from C and D. With the
 * demo reply 80 00 80 40, the ratio is 1.000. The current is 0x8040 = 32832 / 256 - 128 = 0.25 mA.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor34_3B;

/**
 * Wide range oxygen sensor, PIDs 0x34-0x3B: equivalence ratio (256A + B) * 2 / 65536 and current (256C + D) / 256 - 128 mA.
 */
public class OxygenSensor34Command extends WideRangeOxygenSensorCommand {

    public OxygenSensor34Command(OxygenSensor34_3B sensor) {
        this(sensor, AvailableCommandNames.OXYGEN_SENSOR_34);
    }

    protected OxygenSensor34Command(OxygenSensor34_3B sensor, AvailableCommandNames commandName) {
        super(0x34, commandName, sensor, R.array.obd_oxygen_sensors);
    }

    @Override
    protected float calculateSecondary() {
        // The offset of 128 centres the range, so a word of 0 gives -128 mA and 0xFFFF gives just
        // under +128 mA.
        return dataWord(2) / 256f - 128;
    }

    @Override
    protected String getSecondaryUnit(Context context) {
        return context.getString(R.string.unit_milliampere);
    }

    @Override
    protected String getDemoData() {
        return "80 00 80 40";
    }
}
