/*
 * Shared set-up for Robolectric tests that talk to the ELM327 emulator: it resets static state,
 * points the app's preferences at the emulator, and binds or connects a service the way the
 * activities do. Preferences are written with commit(), so the next read sees them at once.
 * Closing sockets and stopping the emulator are left to the caller.
 */
package com.obmeren.obd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obmeren.obd.bluetooth.ConnectivityManager;
import com.obmeren.obd.bluetooth.ProtocolChooser;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.protocol.DescribeProtocolNumberCommand;
import com.obmeren.obd.obdcommands.commands.protocol.HeadersOnCommand;
import com.obmeren.obd.obdcommands.commands.protocol.ObdResetCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.session.Ecu;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.obdcommands.utils.CmdLogger;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.ObdSocket;
import com.obmeren.obd.ui.activity.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import elm327.Elm327Emulator;

/** The set-up the tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the static state that outlives a test in Robolectric's sandbox: the Settings singleton (it keeps the
     * preferences of the test that made it), the session, the response delay a connection leaves and the command log
     * switch. Returns the test's application.
     */
    public static Application reset() {
        // Nulling the static field means a fresh Settings object is made on next use.
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        Session.clean();
        ObdCommand.setResponseTimeDelay(0);
        CmdLogger.setWriteCmdLog(false);
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A new ObdService that the activities started next bind, as the system would. */
    public static ObdService bindObdService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate. The binder from onBind is what later bindService
        // calls for this component receive.
        ObdService service = Robolectric.buildService(ObdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObdService.class), service.onBind(new Intent()));
        return service;
    }

    /** The Wi-Fi connection type, at the emulator on 127.0.0.1. */
    public static void pointWifiAt(int port) {
        // commit() writes synchronously, so a connection opened right after this reads the new
        // address and port.
        prefs().edit().putString(SettingsActivity.CONNECTION_LIST_KEY, SettingsActivity.CONNECTION_TYPE_WIFI)
                .putString(SettingsActivity.PREF_WIFI_IP_KEY, "127.0.0.1")
                .putString(SettingsActivity.PREF_WIFI_PORT_KEY, String.valueOf(port)).commit();
    }

    /** Emulator mode on, with the single-ECU session MainActivity makes for it. */
    public static void emulatorMode() {
        prefs().edit().putBoolean(SettingsActivity.ENABLE_EMULATOR_MODE_KEY, true).commit();
        Session.init(RuntimeEnvironment.getApplication(), "session_emulator_id", ObdProtocol.ISO_14230_4_KWP,
                new Ecu[]{new Ecu("10", "ECU-10")}, false);
    }

    /**
     * Builds one Ecu per id, named ECU- plus the id (7E8 gives ECU-7E8), and starts a session
     * named test.
     */
    public static void session(ObdProtocol protocol, String... ecuIds) {
        Ecu[] ecus = new Ecu[ecuIds.length];
        for (int i = 0; i < ecuIds.length; i++) ecus[i] = new Ecu(ecuIds[i], "ECU-" + ecuIds[i]);
        Session.init(RuntimeEnvironment.getApplication(), "test", protocol, ecus, false);
    }

    /** A bare adapter connection to the emulator: reset, the car's protocol, headers on. */
    public static Socket adapter(Elm327Emulator emulator, char protocol) throws Exception {
        Socket socket = new Socket("127.0.0.1", emulator.start());
        // Each command ends with a carriage return. Its reply is read and thrown away up to the >
        // prompt, so the next command goes to an adapter that is ready for it.
        for (String at : new String[]{"AT Z", "AT SP " + protocol, "AT H1"}) {
            socket.getOutputStream().write((at + "\r").getBytes());
            while (socket.getInputStream().read() != '>') ;
        }
        return socket;
    }

    /**
     * Connects the service to the emulator over the app's Wi-Fi socket as MainActivity does: reset, protocol search,
     * headers on, the session with the given ECUs.
     */
    public static ObdSocket connect(ObdService service, Elm327Emulator emulator, String... ecuIds) throws Exception {
        // Points the Wi-Fi settings at the port emulator.start() returns, then opens the app's own
        // connection through those settings; progress reports are ignored.
        pointWifiAt(emulator.start());
        ObdSocket socket = ConnectivityManager.connect(RuntimeEnvironment.getApplication(), progress -> { });
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        new ObdResetCommand().run(in, out);
        // The test fails here if the search finds no protocol.
        assertTrue(ProtocolChooser.find(in, out, progress -> { }, "test"));
        new HeadersOnCommand().run(in, out);
        // The session is built from the protocol the adapter reports after the search, not from a
        // fixed one.
        DescribeProtocolNumberCommand dpn = new DescribeProtocolNumberCommand();
        dpn.run(in, out);
        session(dpn.getObdProtocol(), ecuIds);
        // The service gets the socket last, once the adapter is set up and the session exists.
        service.setSocket(socket);
        return socket;
    }

    /** The adapter behind the socket, answering the given command a second late. */
    public static ObdSocket slowToAnswer(ObdSocket socket, String command) {
        // Every stream the wrapper hands out shares this flag: a matching write sets it, and the
        // next read clears it.
        AtomicBoolean asked = new AtomicBoolean();
        return new ObdSocket() {
            @Override
            public InputStream getInputStream() throws IOException {
                InputStream in = socket.getInputStream();
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        // getAndSet clears the flag, so only the first byte of the answer waits a
                        // second and the rest arrive at normal speed.
                        if (asked.getAndSet(false)) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt surfaces as an IOException, the only checked
                                // exception read() may throw.
                                throw new IOException(e);
                            }
                        }
                        return in.read();
                    }
                };
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                OutputStream out = socket.getOutputStream();
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        out.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Only array writes are checked, so a command written byte by byte through
                        // write(int) is never delayed. The bytes are decoded with the default
                        // charset.
                        if (new String(b, off, len).startsWith(command)) asked.set(true);
                        out.write(b, off, len);
                    }
                };
            }

            @Override
            public boolean isConnected() {
                return socket.isConnected();
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }

    public static void idle() {
        // Runs the tasks that are due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile). */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is thirty seconds from now. The condition is checked before the deadline,
        // so a condition that turns true on the last pass still succeeds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // A short sleep lets background threads post their results before the next idle.
            Thread.sleep(20);
        }
    }
}
