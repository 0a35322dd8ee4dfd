package com.obmeren.obd.obdcommands.enums;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

/**
 * Wide range oxygen sensors reporting equivalence ratio and voltage, PIDs 0x24-0x2B.
 */
public enum OxygenSensor24_2B {

    SENSOR_1(0x24, R.string.obd_oxygen_sensor_1),
    SENSOR_2(0x25, R.string.obd_oxygen_sensor_2),
    SENSOR_3(0x26, R.string.obd_oxygen_sensor_3),
    SENSOR_4(0x27, R.string.obd_oxygen_sensor_4),
    SENSOR_5(0x28, R.string.obd_oxygen_sensor_5),
    SENSOR_6(0x29, R.string.obd_oxygen_sensor_6),
    SENSOR_7(0x2A, R.string.obd_oxygen_sensor_7),
    SENSOR_8(0x2B, R.string.obd_oxygen_sensor_8);

    private final int value;
    @StringRes
    private final int name;

    OxygenSensor24_2B(int value, @StringRes int name) {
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
