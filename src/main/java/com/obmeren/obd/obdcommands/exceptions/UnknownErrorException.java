/*
 * The regex is found anywhere in the normalized reply. It also hits BUSINIT:ERROR, so that reply
 * matches here as well as in BusInitException.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * Any other adapter error: "CAN ERROR", "BUS ERROR", "FB ERROR", "DATA ERROR", "<RX ERROR", "ERRnn", "BUS BUSY", "BUFFER FULL".
 */
public class UnknownErrorException extends ResponseException {

    public UnknownErrorException() {
        super("ERROR|ERR[0-9]{2}|BUSBUSY|BUFFERFULL", true, R.string.error_unknown);
    }
}
