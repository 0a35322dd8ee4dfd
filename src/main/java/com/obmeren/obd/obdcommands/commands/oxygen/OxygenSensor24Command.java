/*
 * Decodes a four-byte reply of PIDs 0x24-0x2B into an equivalence ratio and a sensor voltage. The
 * shared base computes the ratio from A and B, then asks this class for the voltage from C and D.
 * With the demo reply 80 00 0E 66, the ratio is 0x8000 = 32768 * 2 / 65536 = 1.000. The voltage is
 * 0x0E66 = 3686 * 8 / 65536 ≈ 0.450 V.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor24_2B;

/**
 * Wide range oxygen sensor, PIDs 0x24-0x2B: equivalence ratio (256A + B) * 2 / 65536 and voltage (256C + D) * 8 / 65536 V.
 */
public class OxygenSensor24Command extends WideRangeOxygenSensorCommand {

    public OxygenSensor24Command(OxygenSensor24_2B sensor) {
        this(sensor, AvailableCommandNames.OXYGEN_SENSOR_24);
    }

    /**
     * Lets the chart subclasses reuse the decoding under their own command name, with 0x24 as the
     * first PID of the sensor range.
     */
    protected OxygenSensor24Command(OxygenSensor24_2B sensor, AvailableCommandNames commandName) {
        super(0x24, commandName, sensor, R.array.obd_oxygen_sensors);
    }

    @Override
    protected float calculateSecondary() {
        // dataWord(2) reads C and D as one unsigned 16-bit number, so the result spans 0 to just
        // under 8 V.
        return dataWord(2) * 8f / 65536f;
    }

    @Override
    protected String getSecondaryUnit(Context context) {
        return context.getString(R.string.unit_volt);
    }

    @Override
    protected String getDemoData() {
        return "80 00 0E 66";
    }
}
