package com.obmeren.obd.obdcommands.enums;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

/**
 * Wide range oxygen sensors reporting equivalence ratio and current, PIDs 0x34-0x3B.
 */
public enum OxygenSensor34_3B {

    SENSOR_1(0x34, R.string.obd_oxygen_sensor_1),
    SENSOR_2(0x35, R.string.obd_oxygen_sensor_2),
    SENSOR_3(0x36, R.string.obd_oxygen_sensor_3),
    SENSOR_4(0x37, R.string.obd_oxygen_sensor_4),
    SENSOR_5(0x38, R.string.obd_oxygen_sensor_5),
    SENSOR_6(0x39, R.string.obd_oxygen_sensor_6),
    SENSOR_7(0x3A, R.string.obd_oxygen_sensor_7),
    SENSOR_8(0x3B, R.string.obd_oxygen_sensor_8);

    private final int value;
    @StringRes
    private final int name;

    OxygenSensor34_3B(int value, @StringRes int name) {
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
