/*
 * Runs the app's protocol search against the emulator over a raw socket, then checks how many
 * protocols it went through and which one the adapter ended on. The plain Application keeps the
 * app's own start-up out of the way, and reset() clears static state before each test.
 */
package com.obmeren.obd.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obmeren.obd.TestSupport;
import com.obmeren.obd.obdcommands.commands.protocol.DescribeProtocolNumberCommand;
import com.obmeren.obd.obdcommands.commands.protocol.ObdResetCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import elm327.Elm327Emulator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolChooserTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a new emulator, and tearDown
     * stops it.
     */
    private final Elm327Emulator emulator = new Elm327Emulator();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        emulator.stop();
    }

    /** The search refuses 1-5 (NO DATA, BUS INIT: ...ERROR) and stops at the car's CAN 11/500. */
    @Test
    public void findsTheCarProtocolAfterRefusals() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", emulator.start())) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            new ObdResetCommand().run(in, out);

            List<Integer> tried = new ArrayList<>();
            assertTrue(ProtocolChooser.find(in, out, tried::add, "test"));
            // There is one progress report per protocol tried, from the first in the enum through
            // CAN, so the count is CAN's ordinal plus one.
            assertEquals(ObdProtocol.ISO_15765_4_CAN.ordinal() + 1, tried.size());

            DescribeProtocolNumberCommand dpn = new DescribeProtocolNumberCommand();
            // Asks the adapter which protocol it kept after the search.
            dpn.run(in, out);
            assertEquals(ObdProtocol.ISO_15765_4_CAN, dpn.getObdProtocol());
        }
    }
}
