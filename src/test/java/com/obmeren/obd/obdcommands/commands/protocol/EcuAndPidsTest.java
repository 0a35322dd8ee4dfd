/*
 * Checks how replies are split by ECU: RPM parsing picks the line of the session's active ECU
 * under three header layouts, and the supported-PID commands build merged and per-ECU maps from
 * the emulator's two ECUs. Each test sets the session through TestSupport.session before running
 * any command, since the protocol and ECU list used for parsing come from there; setUp resets that
 * state.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obmeren.obd.TestSupport;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.session.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import elm327.Elm327Emulator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EcuAndPidsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Feeds a canned reply to a fresh RPMCommand and discards its output, so no adapter is needed.
     */
    private static RPMCommand runRpm(String reply) throws Exception {
        RPMCommand rpm = new RPMCommand();
        rpm.run(new ByteArrayInputStream(reply.getBytes()), new ByteArrayOutputStream());
        return rpm;
    }

    /** The active ECU's line is taken from a two-ECU reply, whatever the header layout. */
    @Test
    public void choosesTheActiveEcuLine() throws Exception {
        // Each row holds a protocol, the first and second ECU id, and a reply. The ISO 9141-2
        // lines carry a three-byte header with the ECU id in its third byte, plus a checksum byte
        // at the end.
        Object[][] cases = {
                {ObdProtocol.ISO_15765_4_CAN, "7E8", "7E9",
                        "01 0C\r7E8 04 41 0C 1A F8\r7E9 04 41 0C 0F A0\r\r>"},
                {ObdProtocol.ISO_15765_4_CAN_B, "18DAF110", "18DAF118",
                        "01 0C\r18DAF110 04 41 0C 1A F8\r18DAF118 04 41 0C 0F A0\r\r>"},
                {ObdProtocol.ISO_9141_2, "10", "18",
                        "01 0C\r48 6B 10 41 0C 1A F8 C2\r48 6B 18 41 0C 0F A0 B1\r\r>"},
        };
        for (Object[] c : cases) {
            TestSupport.session((ObdProtocol) c[0], (String) c[1], (String) c[2]);
            // The position indexes the ids given to session, so 1 selects the second ECU's line:
            // 0F A0 = 4000, and 4000 / 4 = 1000 rpm.
            Session.getInstance().setActiveEcuPosition(1);
            assertEquals(c[0].toString(), 1000f, runRpm((String) c[3]).getNumericResult(), 0.01f);
            Session.getInstance().setActiveEcuPosition(0);
            // Position 0 selects the first line: 1A F8 = 6904, and 6904 / 4 = 1726 rpm.
            assertEquals(c[0].toString(), 1726f, runRpm((String) c[3]).getNumericResult(), 0.01f);
        }
        // Several lines and none of the active ECU: the reply can't be read
        TestSupport.session(ObdProtocol.ISO_15765_4_CAN, "7EA");
        assertThrows(ReadProtocolException.class,
                () -> runRpm("01 0C\r7E8 04 41 0C 1A F8\r7E9 04 41 0C 0F A0\r\r>"));
    }

    /** The supported-PID map of the emulator's two ECUs, merged and per ECU. */
    @Test
    public void readsSupportedPidsFromTheEmulator() throws Exception {
        Elm327Emulator emulator = new Elm327Emulator();
        emulator.setSecondEcu(true);
        try (Socket socket = new Socket("127.0.0.1", emulator.start())) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Reset, protocol selection and headers on must come first; with headers on, each line
            // carries the ECU id that the per-ECU map needs.
            new ObdResetCommand().run(in, out);
            new SelectProtocolCommand(ObdProtocol.ISO_15765_4_CAN).run(in, out);
            new HeadersOnCommand().run(in, out);
            TestSupport.session(ObdProtocol.ISO_15765_4_CAN, "7E8", "7E9");

            AvailablePidsCommand[] commands = {new AvailablePidsCommand_01_20(),
                    new AvailablePidsCommand_21_40(), new AvailablePidsCommand_41_60()};
            // Each command requests one block of 32 PIDs, all over the same stream in turn.
            for (AvailablePidsCommand command : commands) command.run(in, out);

            Map<String, Boolean> first = commands[0].getAvailablePids();
            assertTrue(first.get("C"));
            assertTrue(first.get("1C"));
            // Map keys are hex PID numbers without leading zeros; the first byte BE = 1011 1110
            // sets PID 1 and clears PID 2.
            assertFalse(first.get("2"));
            assertTrue(first.get("20"));
            assertTrue(commands[1].getAvailablePids().get("3C"));
            assertFalse(commands[1].getAvailablePids().get("36"));
            assertTrue(commands[2].getAvailablePids().get("5C"));
            assertFalse(commands[2].getAvailablePids().get("5D"));

            Map<String, Boolean> engine = commands[0].getAvailablePidsByEcu("7E8");
            Map<String, Boolean> gearbox = commands[0].getAvailablePidsByEcu("7E9");
            assertTrue(engine.get("C"));
            assertFalse(gearbox.get("C"));
            assertTrue(gearbox.get("D"));
            // An ECU that did not answer gives null, not an empty map.
            assertNull(commands[0].getAvailablePidsByEcu("7EA"));

            // Two rows of one ECU are merged into one bitmap of 32 PIDs.
            AvailablePidsCommand twoRows = new AvailablePidsCommand_01_20();
            twoRows.run(new ByteArrayInputStream("01 00\r7E8 06 41 00 BE 1F A8 13\r7E8 06 41 00 80 00 00 01\r\r>".getBytes()),
                    new ByteArrayOutputStream());
            assertEquals(32, twoRows.getAvailablePids().size());
            // The last bytes 13 and 01 both set the lowest bit, so PID 20 stays true after
            // merging.
            assertTrue(twoRows.getAvailablePids().get("20"));
        } finally {
            emulator.stop();
        }
    }
}
