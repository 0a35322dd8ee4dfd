/*
 * Selects the adapter protocol by sending "AT SP " followed by the protocol's value, the same
 * value that DescribeProtocolNumberCommand maps back.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;

/**
 * AT SP n: selects the protocol the adapter talks to the car with.
 */
public class SelectProtocolCommand extends ObdProtocolCommand {

    public SelectProtocolCommand(ObdProtocol protocol) {
        super("AT SP " + protocol.getValue(), AvailableCommandNames.SELECT_PROTOCOL);
    }
}
