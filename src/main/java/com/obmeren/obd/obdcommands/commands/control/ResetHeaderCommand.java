/*
 * Builds one AT SH command from the protocol's default header. The header is chosen in a static
 * method because it must be ready before the super constructor call. The command is meant for use
 * after codes were cleared through other headers.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.commands.protocol.ObdProtocolCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;

/**
 * Sets the ELM327's default header of the protocol again (after the codes were cleared through
 * other headers). AT D would do it too, but it also turns the headers off.
 */
public class ResetHeaderCommand extends ObdProtocolCommand {

    public ResetHeaderCommand(ObdProtocol protocol) {
        super("AT SH " + getDefaultHeader(protocol), AvailableCommandNames.RESET_HEADER);
    }

    /**
     * CAN 29-bit gives the three low bytes: the priority byte stays 18 (AT CP), and every ELM327
     * version knows this form.
     */
    private static String getDefaultHeader(ObdProtocol protocol) {
        // A null protocol throws here, because switching on a null enum fails. The three 29-bit
        // CAN cases share one header, and any protocol not listed falls to the three-digit
        // default.
        switch (protocol) {
            case SAE_J1850_PWM:
                return "61 6A F1";
            case SAE_J1850_VPW:
            case ISO_9141_2:
                return "68 6A F1";
            case ISO_14230_4_KWP:
            case ISO_14230_4_KWP_FAST:
                return "C1 33 F1";
            case ISO_15765_4_CAN_B:
            case ISO_15765_4_CAN_D:
            case SAE_J1939_CAN:
                return "DB 33 F1";
            default:
                return "7DF";
        }
    }
}
