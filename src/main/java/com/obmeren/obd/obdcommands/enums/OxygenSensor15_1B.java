/*
 * The ordinal is the offset from PID 0x14, so SENSOR_8, ordinal 7, is 0x1B.
 */
package com.obmeren.obd.obdcommands.enums;

/**
 * Oxygen sensors reporting voltage and short term fuel trim, PIDs 0x14-0x1B in this order (their
 * bank and position depend on PID 0x13 or 0x1D).
 */
public enum OxygenSensor15_1B {

    SENSOR_1, SENSOR_2, SENSOR_3, SENSOR_4, SENSOR_5, SENSOR_6, SENSOR_7, SENSOR_8
}
