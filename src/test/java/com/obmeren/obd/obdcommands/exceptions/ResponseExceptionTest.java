/*
 * Feeds ELM327 error replies and normal replies through an ObdRawCommand's cleanResponse and
 * checkForErrors, and checks which ResponseException subclass each one raises, if any. A new
 * command is built for every reply, so no earlier response carries over.
 */
package com.obmeren.obd.obdcommands.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obmeren.obd.obdcommands.commands.protocol.ObdRawCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseExceptionTest {

    /** Real ELM327 error replies, through the command's own cleaning and error check. */
    @Test
    public void eachErrorReplyThrowsItsExceptionAndNormalRepliesNone() {
        // Pairs of a raw reply and the exception class it must raise.
        Object[][] errors = {
                {"0100\rSEARCHING...\rUNABLE TO CONNECT\r\r", UnableToConnectException.class},
                {"0100\rBUS INIT: ...ERROR\r\r", BusInitException.class},
                {"?\r\r", MisunderstoodCommandException.class},
                {"0100\rNO DATA\r\r", NoDataException.class},
                {"0100\rSTOPPED\r\r", StoppedException.class},
                {"0100\rCAN ERROR\r\r", UnknownErrorException.class},
                {"0100\r<RX ERROR\r\r", UnknownErrorException.class},
                {"0100\r7F 01 12\r\r", UnsupportedCommandException.class},
                {"0100\r7E8 03 7F 01 31\r\r", UnsupportedCommandException.class},
                {"0100\r48 6B 10 7F 01 12 5A\r\r", UnsupportedCommandException.class},
                {"\r\r", EmptyResponseException.class},
        };
        for (Object[] error : errors) {
            ObdRawCommand command = new ObdRawCommand("0100");
            command.cleanResponse((String) error[0]);
            try {
                command.checkForErrors();
                fail("No exception for " + error[0]);
            } catch (ResponseException e) {
                // The reply serves as the failure message, so a mismatch names its case.
                assertEquals((String) error[0], error[1], e.getClass());
                assertNotNull(e.getMessage());
            }
        }

        // Every one of these must pass checkForErrors without an exception; the last two hold 7F
        // after 41 and a PID, where it is a data byte, so the check must look where the service
        // byte sits and not for 7F anywhere.
        String[] normal = {
                "ELM327 v1.5\r\r",
                "OK\r\r",
                "AUTO, ISO 15765-4 (CAN 11/500)\r\r",
                "BUS INIT: ...OK\r48 6B 10 41 00 BE 3F A8 13 C4\r\r",
                "7E8 06 41 00 BE 3F A8 13\r7E9 06 41 00 98 18 80 11\r\r",
                // data bytes that look like a negative reply
                "7E8 06 41 24 7F 01 12 00\r\r",
                "18DAF110 04 41 0C 7F 12\r\r",
        };
        for (String reply : normal) {
            ObdRawCommand command = new ObdRawCommand("0100");
            command.cleanResponse(reply);
            command.checkForErrors();
        }
    }
}
