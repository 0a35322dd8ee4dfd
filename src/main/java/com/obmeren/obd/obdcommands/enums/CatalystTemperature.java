/*
 * The declared order sets the PID: BANK_1_SENSOR_2, ordinal 2, is 0x3E.
 */
package com.obmeren.obd.obdcommands.enums;

/**
 * Catalyst temperature sensors, PIDs 0x3C-0x3F in this order.
 */
public enum CatalystTemperature {

    BANK_1_SENSOR_1,
    BANK_2_SENSOR_1,
    BANK_1_SENSOR_2,
    BANK_2_SENSOR_2
}
