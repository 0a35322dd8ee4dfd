package com.obmeren.obd.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.session.Ecu;
import com.obmeren.obd.obdcommands.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import elm327.Elm327Emulator;

@RunWith(RobolectricTestRunner.class)
public class ObdServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private UiObdCommandWrapper wrapper(ObdCommand command) {
        return new UiObdCommandWrapper(app, command, new Handler(Looper.getMainLooper()),
                new UiObdCommandWrapper.ResultListener() {
                    @Override
                    public void onSuccess(ObdCommand obdCommand) {
                        results.add(obdCommand.getFormattedResult(app));
                    }

                    @Override
                    public void onError(String message) {
                        results.add("error: " + message);
                    }
                });
    }

    private void awaitResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, results.size());
    }

    @Test
    public void queueRunsCommandOnAdapterAndReportsValueThenClosedSocketError() throws Exception {
        Elm327Emulator emulator = new Elm327Emulator();
        emulator.setTime(30.0);
        final Socket tcp = new Socket("127.0.0.1", emulator.start());
        for (String at : new String[]{"AT Z", "AT SP 6", "AT H1"}) {
            tcp.getOutputStream().write((at + "\r").getBytes());
            while (tcp.getInputStream().read() != '>') ;
        }
        Session.init(app, "test", ObdProtocol.ISO_15765_4_CAN, new Ecu[]{new Ecu("7E8", "ECU-7E8")}, false);
        ObdService service = Robolectric.buildService(ObdService.class).create().get();
        service.setSocket(new ObdSocket() {
            public InputStream getInputStream() throws IOException { return tcp.getInputStream(); }
            public OutputStream getOutputStream() throws IOException { return tcp.getOutputStream(); }
            public boolean isConnected() { return tcp.isConnected(); }
            public void close() throws IOException { tcp.close(); }
        });
        try {
            service.startProducer(Collections.singletonList(wrapper(new RPMCommand())));
            awaitResults(1);
            assertEquals("2790 rpm", results.get(0));

            service.closeBluetoothConnection();
            service.startProducer(Collections.singletonList(wrapper(new RPMCommand())));
            awaitResults(2);
            assertEquals("error: Can't run command on a closed socket.", results.get(1));
        } finally {
            emulator.stop();
            Session.clean();
        }
    }
}
