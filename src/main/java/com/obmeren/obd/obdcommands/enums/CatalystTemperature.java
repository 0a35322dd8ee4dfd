package com.obmeren.obd.obdcommands.enums;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

/**
 * Catalyst temperature sensors, PIDs 0x3C-0x3F.
 */
public enum CatalystTemperature {

    BANK_1_SENSOR_1(0x3C, R.string.obd_bank_1_sensor_1),
    BANK_2_SENSOR_1(0x3D, R.string.obd_bank_2_sensor_1),
    BANK_1_SENSOR_2(0x3E, R.string.obd_bank_1_sensor_2),
    BANK_2_SENSOR_2(0x3F, R.string.obd_bank_2_sensor_2);

    private final int value;
    @StringRes
    private final int name;

    CatalystTemperature(int value, @StringRes int name) {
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
