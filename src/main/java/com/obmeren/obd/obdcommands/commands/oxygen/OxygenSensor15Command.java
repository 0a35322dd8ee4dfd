/*
 * One class serves the oxygen sensors of PIDs 0x14-0x1B. calculate splits the two-byte reply into
 * a voltage and a trim, keeps both in fields and returns the voltage as the main value.
 * getFormattedResult reads those fields, so it must follow a calculation. The protected
 * constructor lets a subclass reuse the decoding under another command name.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor15_1B;

/**
 * Oxygen sensor, PIDs 0x14-0x1B: voltage A / 200 V and short term fuel trim (B - 128) * 100 / 128 %
 * (B = 0xFF: the sensor is not used for trim).
 */
public class OxygenSensor15Command extends PidCommand {

    protected float voltage;
    protected float shortTermFuelTrim;
    /**
     * False when B is 0xFF; the trim is then 0 and left out of the formatted result.
     */
    protected boolean usedForTrim;

    public OxygenSensor15Command(OxygenSensor15_1B sensor) {
        this(sensor, AvailableCommandNames.OXYGEN_SENSOR_15);
    }

    protected OxygenSensor15Command(OxygenSensor15_1B sensor, AvailableCommandNames commandName) {
        super(0x14, commandName, sensor, R.array.obd_oxygen_sensors);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        voltage = dataByte(0) / 200f;
        usedForTrim = dataByte(1) != 0xFF;
        // For the demo 73 85, 0x73 = 115 gives 115 / 200 = 0.575 V. 0x85 = 133 gives (133 - 128) *
        // 100 / 128, about 3.9 %.
        shortTermFuelTrim = usedForTrim ? signedPercentage(dataByte(1)) : 0;
        return voltage;
    }

    @Override
    protected String getValueFormat() {
        return "%.3f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_volt);
    }

    @Override
    public String getFormattedResult(Context context) {
        String result = formatValue(voltage, "%.3f", context.getString(R.string.unit_volt));
        // The trim part is appended only when the sensor is used for trim.
        return usedForTrim ? result + "; " + formatValue(shortTermFuelTrim, "%.1f", context.getString(R.string.unit_percent)) : result;
    }

    @Override
    protected String getDemoData() {
        return "73 85";
    }
}
