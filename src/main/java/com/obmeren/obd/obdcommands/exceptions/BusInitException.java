/*
 * Regex on the normalized reply, so both BUSINIT:ERROR and BUSINITERROR match.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * Reply "BUS INIT: ...ERROR": the adapter failed to initialise the bus.
 */
public class BusInitException extends ResponseException {

    public BusInitException() {
        super("BUSINIT:?ERROR", true, R.string.error_bus_init);
    }
}
