/*
 * SENSOR_n uses PID 0x23 plus n, so SENSOR_8 is 0x2B.
 */
package com.obmeren.obd.obdcommands.enums;

/**
 * Wide range oxygen sensors reporting equivalence ratio and voltage, PIDs 0x24-0x2B in this order.
 */
public enum OxygenSensor24_2B {

    SENSOR_1, SENSOR_2, SENSOR_3, SENSOR_4, SENSOR_5, SENSOR_6, SENSOR_7, SENSOR_8
}
