package com.obmeren.obd.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmeren.obd.TestSupport;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObdServiceTest {

    /** Without a socket (the adapter lost, not emulator mode) a queued command reports the error to its screen. */
    @Test
    public void commandWithoutSocketReportsTheClosedSocket() throws Exception {
        Context app = TestSupport.reset();
        List<String> errors = new ArrayList<>();
        UiObdCommandWrapper wrapper = new UiObdCommandWrapper(app, new RPMCommand(), new Handler(Looper.getMainLooper()),
                new UiObdCommandWrapper.ResultListener() {
                    @Override
                    public void onSuccess(ObdCommand obdCommand) {
                        errors.add("no error");
                    }

                    @Override
                    public void onError(String message) {
                        errors.add(message);
                    }
                });
        ObdService service = Robolectric.buildService(ObdService.class).create().get();

        service.startProducer(Collections.singletonList(wrapper));

        TestSupport.waitUntil("the result", () -> !errors.isEmpty());
        assertEquals(Collections.singletonList("Can't run command on a closed socket."), errors);
    }
}
