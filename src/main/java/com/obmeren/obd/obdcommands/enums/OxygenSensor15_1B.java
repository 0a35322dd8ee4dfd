package com.obmeren.obd.obdcommands.enums;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

/**
 * Oxygen sensors reporting voltage and short term fuel trim, PIDs 0x14-0x1B (their bank and
 * position depend on PID 0x13 or 0x1D).
 */
public enum OxygenSensor15_1B {

    SENSOR_1(0x14, R.string.obd_oxygen_sensor_1),
    SENSOR_2(0x15, R.string.obd_oxygen_sensor_2),
    SENSOR_3(0x16, R.string.obd_oxygen_sensor_3),
    SENSOR_4(0x17, R.string.obd_oxygen_sensor_4),
    SENSOR_5(0x18, R.string.obd_oxygen_sensor_5),
    SENSOR_6(0x19, R.string.obd_oxygen_sensor_6),
    SENSOR_7(0x1A, R.string.obd_oxygen_sensor_7),
    SENSOR_8(0x1B, R.string.obd_oxygen_sensor_8);

    private final int value;
    @StringRes
    private final int name;

    OxygenSensor15_1B(int value, @StringRes int name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Mode 01 PID of this variant.
     */
    public final int getValue() {
        return value;
    }

    @StringRes
    public final int getName() {
        return name;
    }
}
