/*
 * The ordinal is the PID offset: LONG_TERM_BANK_2, ordinal 3, is 0x09.
 */
package com.obmeren.obd.obdcommands.enums;

/**
 * Fuel trims, PIDs 0x06-0x09 in this order.
 */
public enum FuelTrim {

    SHORT_TERM_BANK_1,
    LONG_TERM_BANK_1,
    SHORT_TERM_BANK_2,
    LONG_TERM_BANK_2
}
