/*
 * SENSOR_n uses PID 0x33 plus n, so SENSOR_3 is 0x36.
 */
package com.obmeren.obd.obdcommands.enums;

/**
 * Wide range oxygen sensors reporting equivalence ratio and current, PIDs 0x34-0x3B in this order.
 */
public enum OxygenSensor34_3B {

    SENSOR_1, SENSOR_2, SENSOR_3, SENSOR_4, SENSOR_5, SENSOR_6, SENSOR_7, SENSOR_8
}
