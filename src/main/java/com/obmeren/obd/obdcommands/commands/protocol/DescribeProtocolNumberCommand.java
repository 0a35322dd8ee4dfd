/*
 * Maps the adapter's protocol number reply to an ObdProtocol and throws when it cannot. The
 * automatic-search "A" prefix is dropped before mapping. The result is available through
 * getObdProtocol once the command has run.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;

/**
 * AT DPN: the number of the protocol in use, "A6" when it was found automatically.
 */
public class DescribeProtocolNumberCommand extends ObdProtocolCommand {

    private ObdProtocol obdProtocol;

    public DescribeProtocolNumberCommand() {
        super("AT DPN", AvailableCommandNames.DESCRIBE_PROTOCOL_NUMBER);
    }

    @Override
    protected void performCalculations() {
        // For "A5", the leading A is removed and '5' is mapped. A lone "A" is kept, since
        // stripping it would leave nothing.
        String number = rawData.trim().toUpperCase();
        if (number.length() > 1 && number.charAt(0) == 'A') {
            number = number.substring(1);
        }
        // Only the first remaining character is mapped; an empty reply or an unknown character
        // leaves the protocol null.
        obdProtocol = number.isEmpty() ? null : ObdProtocol.fromValue(number.charAt(0));
        if (obdProtocol == null) {
            // The exception is stored in thrownException as well as thrown, so the failure stays
            // visible after the call.
            throw thrownException = new ReadProtocolException();
        }
    }

    public ObdProtocol getObdProtocol() {
        // Null until performCalculations has succeeded.
        return obdProtocol;
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"A" + ObdProtocol.ISO_14230_4_KWP.getValue()};
    }
}
