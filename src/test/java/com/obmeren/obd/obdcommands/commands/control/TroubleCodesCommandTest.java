/*
 * Checks the trouble-code, monitor-status and VIN commands against the emulator under several
 * protocols, and against canned replies. connect stops any earlier emulator, starts a new one with
 * the car protocol and an optional second ECU, opens an adapter on that protocol and sets up the
 * session with the given ECU ids, so a test may call it more than once to switch protocol.
 * Code-reading commands take the id of the ECU whose answer they decode. getResultStatus reads 1
 * after a parsed reply and 0 after a failure. Canned-reply tests skip the emulator and feed
 * ByteArrayInputStream replies that end with the ">" prompt.
 */
package com.obmeren.obd.obdcommands.commands.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obmeren.obd.TestSupport;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.commands.protocol.ResetTroubleCodeByHeadersMultiCommand;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import elm327.Elm327Emulator;

/**
 * The trouble-code, monitor and VIN commands against the ELM327 emulator (headers on), and their
 * demo answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TroubleCodesCommandTest {

    private Context context;
    /**
     * Null until connect runs; tearDown checks it because some tests use only canned replies.
     */
    private Elm327Emulator emulator;
    private Socket socket;

    @Before
    public void setUp() {
        context = TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (socket != null) socket.close();
        if (emulator != null) emulator.stop();
    }

    private void connect(char carProtocol, ObdProtocol protocol, boolean secondEcu, String... ecuIds) throws Exception {
        // Closes the previous socket and emulator first, so a second connect within one test does
        // not leave the first emulator running.
        tearDown();
        emulator = new Elm327Emulator();
        emulator.setProtocol(carProtocol);
        emulator.setSecondEcu(secondEcu);
        socket = TestSupport.adapter(emulator, carProtocol);
        TestSupport.session(protocol, ecuIds);
    }

    private <T extends ObdCommand> T run(T command) throws Exception {
        command.run(socket.getInputStream(), socket.getOutputStream());
        return command;
    }

    @Test
    public void readsCodesOfTheGivenEcuFromMultiFrameCan() throws Exception {
        connect('6', ObdProtocol.ISO_15765_4_CAN, true, "7E8", "7E9");

        // 4 stored codes need a first and a consecutive frame; the second ECU answers "43 00".
        assertEquals(Arrays.asList("P0301", "P0420", "C0035", "U0100"), run(new TroubleCodesCommand("7E8")).getCodes());
        // Pending and permanent codes are compared with the emulator's own lists, so these checks
        // don't depend on which codes it stores.
        assertEquals(emulator.getPendingCodes(), run(new PendingTroubleCodesCommand("7E8")).getCodes());
        assertEquals(emulator.getPermanentCodes(), run(new PermanentTroubleCodesCommand("7E8")).getCodes());
        // 7E9 answers with an empty list, which counts as a successful read and not as an error.
        TroubleCodesCommand none = run(new TroubleCodesCommand("7E9"));
        assertEquals(1, none.getResultStatus());
        assertEquals("No trouble codes", none.getCommandResult(context));
        // The freeze-frame result maps the ECU id to the code that stored the frame.
        assertEquals(Collections.singletonMap("7E8", "P0301"), run(new FreezeTroubleCodeCommand("7E8")).getCodesMap());
        assertEquals("ON", run(new DtcMilStatusCommand()).getFormattedResult(context));
        // The count matches the four stored codes read above.
        assertEquals(4, run(new DtcNumberCommand()).getNumericResult(), 0);
        // Neither KWP nor UDS code reads are known to the emulator's ECUs.
        CustomTroubleCodesMultiCommand other = run(new CustomTroubleCodesMultiCommand());
        // Status 0 with an empty list: no answer counts as a failed read, not as "no codes".
        assertEquals(0, other.getResultStatus());
        assertTrue(other.getCodes().isEmpty());
    }

    @Test
    public void readsCodesFromNonCanLinesAnd29BitCan() throws Exception {
        // KWP: three codes per line, so two lines for four codes.
        connect('4', ObdProtocol.ISO_14230_4_KWP, false, "10");
        assertEquals(emulator.getStoredCodes(), run(new TroubleCodesCommand("10")).getCodes());
        assertEquals(emulator.getPendingCodes(), run(new PendingTroubleCodesCommand("10")).getCodes());

        // On 29-bit CAN the full header 18DAF110 serves as the ECU id.
        connect('7', ObdProtocol.ISO_15765_4_CAN_B, false, "18DAF110");
        assertEquals(emulator.getStoredCodes(), run(new TroubleCodesCommand("18DAF110")).getCodes());
        // An ECU id that did not answer is a protocol error, not "no codes".
        TroubleCodesCommand missing = new TroubleCodesCommand("18DAF118");
        assertThrows(ReadProtocolException.class, () -> run(missing));
        // The status stays 0 after the exception, so callers can tell the failure from an empty
        // result.
        assertEquals(0, missing.getResultStatus());
    }

    @Test
    public void decodesMonitorStatusOfSparkAndCompressionEngines() throws Exception {
        connect('6', ObdProtocol.ISO_15765_4_CAN, false, "7E8");

        // Spark: B = 07, C = E5, D = 04 (evap incomplete).
        MonitorStatusCommand spark = run(new MonitorStatusCommand());
        // B = 07 marks all three continuous tests available, and its clear upper bits mark them
        // complete.
        for (BaseMonitorStatusCommand.MonitorTest test : spark.getContinuousMonitorTests(context)) {
            assertTrue(test.isAvailable() && test.isComplete());
        }
        // C = E5 sets bits 0, 2, 5, 6 and 7; bit 1 is clear, so the second test reads "Not
        // available".
        List<BaseMonitorStatusCommand.MonitorTest> tests = spark.getNonContinuousMonitorTests(context);
        assertEquals(8, tests.size());
        assertEquals("Catalyst", tests.get(0).getName());
        assertEquals("Not available", tests.get(1).getStatus(context));
        assertEquals("Evaporative system", tests.get(2).getName());
        assertEquals("Incomplete", tests.get(2).getStatus(context));
        assertEquals("Complete", tests.get(7).getStatus(context));
        // Only bit 2 of D is set, so one test is incomplete and the other 7 of the 8 listed count
        // as complete, the unavailable one included.
        assertEquals("7 of 8 tests complete", spark.getFormattedResult(context));

        // Compression: C = EB, D = 40 (PM filter incomplete); bits 2 and 4 are reserved.
        emulator.setCompressionIgnition(true);
        // A new command is used after the engine type changes, so no earlier results carry over.
        tests = run(new MonitorStatusCommand()).getNonContinuousMonitorTests(context);
        // C = EB sets bits 0, 1, 3, 5, 6 and 7; with the two reserved bits dropped, six tests
        // remain.
        assertEquals(6, tests.size());
        assertEquals("NMHC catalyst", tests.get(0).getName());
        assertEquals("PM filter", tests.get(4).getName());
        // The PM filter is the fifth test listed, and D = 40 sets bit 6, which marks it
        // incomplete.
        assertFalse(tests.get(4).isComplete());

        // A reply without C and D still gives the continuous tests.
        MonitorStatusCommand shortReply = new MonitorStatusCommand();
        // Only bytes A and B follow the PID here.
        shortReply.run(new ByteArrayInputStream("01 01\r7E8 04 41 01 00 07\r\r>".getBytes()), new ByteArrayOutputStream());
        assertEquals(3, shortReply.getContinuousMonitorTests(context).size());
        // The missing C and D bytes show up only when the non-continuous tests are asked for, not
        // during run.
        assertThrows(ReadProtocolException.class, () -> shortReply.getNonContinuousMonitorTests(context));
    }

    /** Clearing that no ECU confirms, here a refusal with the engine running, fails instead of passing as done. */
    @Test
    public void clearingThatNoEcuConfirmsFails() throws Exception {
        TestSupport.session(ObdProtocol.ISO_15765_4_CAN, "7E8");
        // Three canned exchanges, one per clear request, each answered by 7E8 with a negative 7F
        // response.
        String refusals = "04\r7E8 03 7F 04 22\r\r>14 FF 00\r7E8 03 7F 14 22\r\r>14 FF FF FF\r7E8 03 7F 14 22\r\r>";
        // Even with an empty header array, the command sends the requests that the canned replies
        // answer.
        ResetTroubleCodeByHeadersMultiCommand clear = new ResetTroubleCodeByHeadersMultiCommand(new String[0]);
        assertThrows(ResponseException.class,
                () -> clear.run(new ByteArrayInputStream(refusals.getBytes()), new ByteArrayOutputStream()));
        assertEquals(0, clear.getResultStatus());
    }

    /** On 11-bit CAN the vehicle-info screen reads it (CodesScreensTest); a second ECU's frames may come between. */
    @Test
    public void readsVinOn29BitCanAndAmongASecondEcusFrames() throws Exception {
        connect('7', ObdProtocol.ISO_15765_4_CAN_B, false, "18DAF110");
        assertEquals("1HGCM82633A004352", run(new VinCommand()).getFormattedResult(context));

        TestSupport.session(ObdProtocol.ISO_15765_4_CAN, "7E8", "7E9");
        VinCommand vin = new VinCommand();
        // The first frame's length 14 hex announces 20 bytes, 49 02 01 plus 17 VIN characters,
        // spread over the first frame and two consecutive frames.
        vin.run(new ByteArrayInputStream(("09 02\r7E8 10 14 49 02 01 31 48 47\r7E9 10 14 49 02 01 31 48 47\r"
                + "7E8 21 43 4D 38 32 36 33 33\r7E9 21 43 4D 38 32 36 33 33\r7E8 22 41 30 30 34 33 35 32\r"
                + "7E9 22 41 30 30 34 33 35 32\r\r>").getBytes()), new ByteArrayOutputStream());
        // Both ECUs send identical frames interleaved; getting one 17-character VIN shows their
        // payloads were not joined.
        assertEquals("1HGCM82633A004352", vin.getFormattedResult(context));
    }

    @Test
    public void demoAnswersParse() throws Exception {
        // The emulator-mode session of the app: KWP, ECU 10.
        TestSupport.session(ObdProtocol.ISO_14230_4_KWP, "10");
        ObdCommand[] commands = {new TroubleCodesCommand("10"), new PendingTroubleCodesCommand("10"),
                new PermanentTroubleCodesCommand("10"), new FreezeTroubleCodeCommand("10"),
                new CustomTroubleCodesMultiCommand(), new DtcMilStatusCommand(), new DtcNumberCommand(),
                new DistanceMILOnCommand(), new DistanceSinceCCCommand(), new WarmUpsSinceCCCommand(),
                new MonitorStatusCommand(), new ResetHeaderCommand(ObdProtocol.ISO_14230_4_KWP), new VinCommand()};
        for (ObdCommand command : commands) {
            command.run(command.getDemoStream(0), new ByteArrayOutputStream());
            assertEquals(command.getName(), 1, command.getResultStatus());
        }
        // The demo answer for stored codes holds four codes, decoded in order.
        assertEquals(Arrays.asList("P0133", "P0234", "U0158", "P0420"), ((TroubleCodesCommand) commands[0]).getCodes());
        // The demo answer for permanent codes holds none, so it reads as "No trouble codes".
        assertEquals("No trouble codes", commands[2].getFormattedResult(context));
        assertEquals(Arrays.asList("P1234", "U0123"), ((CustomTroubleCodesMultiCommand) commands[4]).getCodes());
        assertEquals("42 km", commands[7].getFormattedResult(context));
        // The demo monitor reply yields seven non-continuous tests, one of them incomplete.
        assertEquals("6 of 7 tests complete", commands[10].getFormattedResult(context));
    }
}
