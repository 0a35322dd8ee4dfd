/*
 * Checks that the service's command queue reports results and errors to each job's listener and
 * keeps running after a failure. job wraps one RPMCommand with a listener that appends "name: ok"
 * or "name: message" to results, and socket builds a fake ObdSocket around a given input stream.
 * Each test hands jobs to startProducer or startProducerInfinitely and then waits with
 * TestSupport.waitUntil, because the listener is called later through the main-looper Handler each
 * wrapper gets.
 */
package com.obmeren.obd.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmeren.obd.TestSupport;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObdServiceTest {

    private Context app;
    private ObdService service;
    /**
     * Shared by every job's listener; the tests check the order of its entries.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestSupport.reset();
        // Robolectric builds and creates a new service for each test.
        service = Robolectric.buildService(ObdService.class).create().get();
    }

    /** An RPM job that records its name with "ok" or its error message in results. */
    private List<UiObdCommandWrapper> job(String name) {
        return Collections.singletonList(new UiObdCommandWrapper(app, new RPMCommand(), new Handler(Looper.getMainLooper()),
                new UiObdCommandWrapper.ResultListener() {
                    @Override
                    public void onSuccess(ObdCommand obdCommand) {
                        results.add(name + ": ok");
                    }

                    @Override
                    public void onError(String message) {
                        results.add(name + ": " + message);
                    }
                }));
    }

    /**
     * A null stream makes getInputStream throw an IOException with no message. getOutputStream
     * returns a new buffer on each call, so writes are discarded, and isConnected always returns
     * true.
     */
    private static ObdSocket socket(InputStream in) {
        return new ObdSocket() {
            @Override
            public InputStream getInputStream() throws IOException {
                if (in == null) throw new IOException();
                return in;
            }

            @Override
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void close() {
            }
        };
    }

    /** Without a socket (the adapter lost, not emulator mode) a queued command reports the error to its screen. */
    @Test
    public void commandWithoutSocketReportsTheClosedSocket() throws Exception {
        // No setSocket call comes before this, so the service has no socket.
        service.startProducer(job("rpm"));

        TestSupport.waitUntil("the result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList("rpm: Can't run command on a closed socket."), results);
    }

    /** An adapter that answers only "?", and a read error without a message, each end their job and the next runs. */
    @Test
    public void adapterErrorsEndTheJobAndTheQueueGoesOn() throws Exception {
        TestSupport.session(ObdProtocol.ISO_15765_4_CAN, "7E8");
        // Reading with a modulo index means read never returns -1, so every read yields the "?"
        // reply again.
        service.setSocket(socket(new InputStream() {
            private final byte[] reply = "?\r\r>".getBytes();
            private int i;

            @Override
            public int read() {
                return reply[i++ % reply.length];
            }
        }));
        service.startProducer(job("misunderstood"));
        TestSupport.waitUntil("the misunderstood command's error", () -> results.size() == 1);

        // With the new socket, the next job's read fails with an IOException that carries no
        // message.
        service.setSocket(socket(null));
        service.startProducer(job("unreadable"));
        TestSupport.waitUntil("the read error", () -> results.size() == 2);
        // The first error names the command 01 0C and the reply; the error without a message is
        // reported as EXECUTION_ERROR.
        assertEquals(Arrays.asList("misunderstood: Error running 01 0C, response: ?", "unreadable: EXECUTION_ERROR"), results);
    }

    /** A screen's stopped endless producer gives way to the next screen's, in emulator mode. */
    @Test
    public void stoppedProducerGivesWayToTheNextOne() throws Exception {
        // In emulator mode the job runs without any socket.
        TestSupport.emulatorMode();
        service.startProducerInfinitely(job("live data"));
        // Stopping right after starting must not block the next producer; the wait below needs the
        // second job to report ok.
        service.stopProducer();
        service.startProducer(job("vehicle info"));

        TestSupport.waitUntil("the next screen's job", () -> results.contains("vehicle info: ok"));
    }
}
