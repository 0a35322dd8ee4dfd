/*
 * Implemented by values that can give an imperial-unit float.
 */
package com.obmeren.obd.obdcommands.commands;

public interface SystemOfUnits {

    public float getImperialUnit();

}
