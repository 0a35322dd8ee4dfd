package com.obmeren.obd.obdcommands.enums;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

/**
 * Fuel trims, PIDs 0x06-0x09.
 */
public enum FuelTrim {

    SHORT_TERM_BANK_1(0x06, R.string.obd_short_term_bank_1),
    LONG_TERM_BANK_1(0x07, R.string.obd_long_term_bank_1),
    SHORT_TERM_BANK_2(0x08, R.string.obd_short_term_bank_2),
    LONG_TERM_BANK_2(0x09, R.string.obd_long_term_bank_2);

    private final int value;
    @StringRes
    private final int name;

    FuelTrim(int value, @StringRes int name) {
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
