/*
 * Checks that the data commands turn live emulator replies into the expected numbers and formatted
 * text, and that their built-in demo answers parse the same way in mode 01 and mode 02. Each
 * emulator test first calls connect, which sets the emulator clock, opens an adapter socket and
 * sets up a CAN 11-bit session with ECU 7E8. Then run and value send one command over that socket
 * and hand back the decoded command. The emulator and socket belong to one test and are closed in
 * tearDown, and TestSupport.reset gives each test a fresh context, so no test relies on another's
 * state.
 */
package com.obmeren.obd.obdcommands.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.obmeren.obd.TestSupport;
import com.obmeren.obd.obdcommands.commands.control.EquivalentRatioCommand;
import com.obmeren.obd.obdcommands.commands.control.ModuleVoltageCommand;
import com.obmeren.obd.obdcommands.commands.engine.*;
import com.obmeren.obd.obdcommands.commands.fuel.*;
import com.obmeren.obd.obdcommands.commands.oxygen.*;
import com.obmeren.obd.obdcommands.commands.pressure.*;
import com.obmeren.obd.obdcommands.commands.temperature.AirIntakeTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.temperature.AmbientAirTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.temperature.EngineCoolantTemperatureCommand;
import com.obmeren.obd.obdcommands.enums.CatalystTemperature;
import com.obmeren.obd.obdcommands.enums.FuelTrim;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.enums.OxygenSensor15_1B;
import com.obmeren.obd.obdcommands.enums.OxygenSensor24_2B;
import com.obmeren.obd.obdcommands.enums.OxygenSensor34_3B;
import com.obmeren.obd.obdcommands.exceptions.NoDataException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elm327.Elm327Emulator;

/**
 * The mode 01/02 data commands against the ELM327 emulator (CAN 11-bit, headers on) at a fixed time
 * of its drive cycle (t = 30 s: 70 km/h, engine cold, open loop, lambda 0.92), and their demo answers.
 */
// A plain Application: the library does not need the app class.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataCommandsTest {

    /**
     * Context used for formatted results and unit preferences; TestSupport.reset sets it anew
     * before each test.
     */
    private Context context;
    /**
     * One emulator per test instance; tearDown stops it only after the socket is closed.
     */
    private final Elm327Emulator emulator = new Elm327Emulator();
    /**
     * Stays null until connect runs, which is why tearDown checks it: demoAnswersParseInBothModes
     * never connects.
     */
    private Socket socket;

    @Before
    public void setUp() {
        context = TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (socket != null) socket.close();
        emulator.stop();
    }

    /**
     * The time is set before the adapter opens, so every reply reflects that moment of the drive
     * cycle; the '6' given to TestSupport.adapter matches the CAN 11-bit session set right after.
     */
    private void connect(double time) throws Exception {
        emulator.setTime(time);
        socket = TestSupport.adapter(emulator, '6');
        TestSupport.session(ObdProtocol.ISO_15765_4_CAN, "7E8");
    }

    /**
     * Returns the command with its exact type, so a test can read both the numeric and the
     * formatted result from one exchange.
     */
    private <T extends ObdCommand> T run(T command) throws Exception {
        command.run(socket.getInputStream(), socket.getOutputStream());
        return command;
    }

    private float value(ObdCommand command) throws Exception {
        return run(command).getNumericResult();
    }

    @Test
    public void percentages() throws Exception {
        connect(30);
        LoadCommand load = run(new LoadCommand());
        // Load is one byte scaled A * 100 / 255, so the formatted "44.3 %" comes from A = 113
        // (11300 / 255 = 44.31), while the numeric check allows 0.5 around the emulator's model
        // value.
        assertEquals(44.5, load.getNumericResult(), 0.5);
        assertEquals("44.3 %", load.getFormattedResult(context));
        // Absolute load is checked as 85 % of the load the emulator models at this moment.
        assertEquals(44.5 * 0.85, value(new AbsoluteLoadCommand()), 0.5);
        assertEquals(63.0, value(new FuelLevelCommand()), 0.5);
        assertEquals(0, value(new CommandedEgrCommand()), 0);
        // signed: (A - 128) * 100 / 128
        assertEquals(3.9, value(new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1)), 0.05);
        // Bank 2 reads below zero (A = 126 gives -1.5625), which only the signed offset can yield.
        assertEquals(-1.6, value(new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2)), 0.5);
        assertEquals(0, value(new EgrErrorCommand()), 0);
    }

    @Test
    public void wordsRatiosAndOffsets() throws Exception {
        connect(30);
        RPMCommand rpm = run(new RPMCommand());
        // The formatted rpm is a whole number; the two data bytes are divided by 4.
        assertEquals("2790 rpm", rpm.getFormattedResult(context));
        assertEquals(70, value(new SpeedCommand()), 0);
        // The tight tolerance works because mass air flow is (256A + B) / 100 g/s, so it moves in
        // steps of 0.01.
        assertEquals(21.1067, value(new MassAirFlowCommand()), 0.01);
        assertEquals(12.6, value(new ModuleVoltageCommand()), 0.001);
        assertEquals(13.5975, value(new TimingAdvanceCommand()), 0.5);
        assertEquals(0.92, value(new EquivalentRatioCommand()), 0.001);
        // The commanded air-fuel ratio is lambda times 14.7, so lambda 0.92 gives 13.524.
        assertEquals(0.92 * 14.7, value(new CommandedAirFuelRatioCommand()), 0.01);
        // The 30 seconds of runtime are formatted as hours, minutes and seconds.
        assertEquals("00:00:30", run(new RuntimeCommand()).getFormattedResult(context));
    }

    @Test
    public void temperatures() throws Exception {
        connect(30);
        // The emulator's 26.46 °C goes out as whole degrees, hence the 0.5 tolerance;
        // imperialUnitsFollowTheSettings shows that the value read is 26.
        assertEquals(26.46, value(new EngineCoolantTemperatureCommand()), 0.5);
        assertEquals(24.39, value(new AirIntakeTemperatureCommand()), 0.5);
        assertEquals("18 °C", run(new AmbientAirTemperatureCommand()).getFormattedResult(context));
        assertEquals(24.24, value(new OilTempCommand()), 0.5);
        // Catalyst temperature moves in 0.1 °C steps ((256A + B) / 10 - 40), hence a tolerance of
        // 0.1.
        assertEquals(100.21, value(new CatalystTemperatureCommand(CatalystTemperature.BANK_1_SENSOR_1)), 0.1);
    }

    @Test
    public void pressures() throws Exception {
        connect(30);
        assertEquals("100 kPa", run(new BarometricPressureCommand()).getFormattedResult(context));
        // Fuel pressure counts 3 kPa per unit, so a tolerance of 1.5 covers half a step.
        assertEquals(380, value(new FuelPressureCommand()), 1.5);
        assertEquals(58.375, value(new IntakeManifoldPressureCommand()), 0.5);
        assertEquals(389, value(new FuelRailPressure22Command()), 0.1);
        // Zero tolerance: fuel rail gauge pressure counts 10 kPa per unit, so 8450 is exact.
        assertEquals(8450, value(new FuelRailPressureCommand()), 0);
        // signed 16 bit
        assertEquals(-190.15, value(new EvapSystemVaporPressureCommand()), 0.2);
    }

    @Test
    public void oxygenSensors() throws Exception {
        connect(30);
        // A / 200 gives volts, so 0.100 V is A = 20, and B = 80 hex gives 0.0 % on the (B - 128) *
        // 100 / 128 scale.
        assertEquals("0.100 V; 0.0 %", run(new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_1)).getFormattedResult(context));
        // B = FF: not used for trim
        assertEquals("0.680 V", run(new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_2)).getFormattedResult(context));
        // The voltage-only variant returns the same 0.680 V as a number.
        assertEquals(0.68, value(new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_2)), 0.001);
        assertEquals(0, value(new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_1)), 0);

        float lambda24 = value(new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_1));
        // The decoded lambda is reused below, so the voltage and current checks follow the value
        // actually read rather than 0.92.
        assertEquals(0.92, lambda24, 0.021);
        // Expected voltage comes from the decoded lambda: 0.92 gives 2.7 - 0.08 * 6 = 2.22 V.
        assertEquals(2.7 + (lambda24 - 1) * 6, value(new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_1)), 0.01);
        float lambda34 = value(new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_5));
        assertEquals(0.92, lambda34, 0.021);
        // Current follows (lambda - 1) * 30, so lambda 0.92 gives -2.4.
        assertEquals((lambda34 - 1) * 30, value(new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_5)), 0.01);

        // Both presence PIDs list the same four sensors, two in each of the first two banks, and
        // format them identically.
        assertEquals("Bank 1: 1, 2; Bank 2: 1, 2", run(new OxygenSensorsPresentIn2BanksCommand()).getFormattedResult(context));
        assertEquals("Bank 1: 1, 2; Bank 2: 1, 2", run(new OxygenSensorsPresentIn4BanksCommand()).getFormattedResult(context));
    }

    @Test
    public void statesAsText() throws Exception {
        connect(30);
        // Both fuel systems report the same open-loop state because at t = 30 s the engine is
        // still cold.
        assertEquals("System 1: Open loop (engine cold); System 2: Open loop (engine cold)",
                run(new FuelSystemStatusCommand()).getFormattedResult(context));
        assertEquals("Upstream", run(new CommandedSecondaryAirStatusCommand()).getFormattedResult(context));
        assertEquals("Gasoline", run(new FindFuelTypeCommand()).getFormattedResult(context));
        assertEquals("PTO inactive", run(new AuxiliaryInputStatusCommand()).getFormattedResult(context));
    }

    @Test
    public void mode02ReadsTheFreezeFrame() throws Exception {
        // The emulator stored its freeze frame at t = 900 s.
        connect(900);
        // Two arrays of separate command objects, so the live and frozen readings never share a
        // result.
        ObdCommand[] live = {new RPMCommand(), new EngineCoolantTemperatureCommand(), new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1)};
        ObdCommand[] frozen = {new RPMCommand(), new EngineCoolantTemperatureCommand(), new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1)};
        for (int i = 0; i < live.length; i++) {
            // Only the frozen copy switches to mode 02; zero tolerance requires each freeze-frame
            // value to equal the live value at t = 900 s.
            frozen[i].switchToMode2();
            assertEquals(value(live[i]), value(frozen[i]), 0);
        }
        RuntimeCommand runtime = new RuntimeCommand();
        // The emulator answers runtime in mode 02 with NO DATA, which the command throws as
        // NoDataException.
        runtime.switchToMode2();
        assertThrows(NoDataException.class, () -> run(runtime));
    }

    @Test
    public void imperialUnitsFollowTheSettings() throws Exception {
        connect(30);
        // Both commands run once in metric; after the preference change their stored results are
        // formatted again without a new request.
        SpeedCommand speed = run(new SpeedCommand());
        EngineCoolantTemperatureCommand coolant = run(new EngineCoolantTemperatureCommand());
        assertEquals("70 km/h", speed.getFormattedResult(context));
        assertEquals("26 °C", coolant.getFormattedResult(context));

        // commit writes synchronously, so the next getFormattedResult already sees the new values;
        // as the asserts show, "1" switches both speed and temperature to imperial.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_unit_speed", "1").putString("pref_unit_temperature", "1").commit();
        // 70 km/h * 0.6214 = 43.496 mph, and the formatted result rounds it to 43.
        assertEquals(43.496, speed.getImperialUnit(), 0.001);
        assertEquals("43 mph", speed.getFormattedResult(context));
        assertEquals("mph", speed.getResultUnit(context));
        // The value read was 26 °C, not the model's 26.46: 26 * 9 / 5 + 32 = 78.8, which formats
        // as 79 °F.
        assertEquals(78.8, coolant.getImperialUnit(), 0.001);
        assertEquals("79 °F", coolant.getFormattedResult(context));
    }

    @Test
    public void demoAnswersParseInBothModes() throws Exception {
        // The emulator mode session (MainActivity.isConnected).
        TestSupport.session(ObdProtocol.ISO_14230_4_KWP, "10");
        // The list holds every single-result PID command; the enum loops below add one command for
        // each trim, bank or sensor variant.
        List<PidCommand> commands = new ArrayList<>(Arrays.asList(new SpeedCommand(), new LoadCommand(),
                new RPMCommand(), new TimingAdvanceCommand(), new MassAirFlowCommand(), new ThrottlePositionCommand(),
                new AuxiliaryInputStatusCommand(), new RuntimeCommand(), new AbsoluteLoadCommand(), new OilTempCommand(),
                new FuelSystemStatusCommand(), new CommandedEgrCommand(), new EgrErrorCommand(),
                new CommandedEvaporativePurgeCommand(), new FuelLevelCommand(), new EvapSystemVaporPressureCommand(),
                new CommandedAirFuelRatioCommand(), new FindFuelTypeCommand(), new CommandedSecondaryAirStatusCommand(),
                new OxygenSensorsPresentIn2BanksCommand(), new OxygenSensorsPresentIn4BanksCommand(),
                new BarometricPressureCommand(), new FuelPressureCommand(), new FuelRailPressure22Command(),
                new FuelRailPressureCommand(), new IntakeManifoldPressureCommand(), new AirIntakeTemperatureCommand(),
                new AmbientAirTemperatureCommand(), new EngineCoolantTemperatureCommand(), new ModuleVoltageCommand(),
                new EquivalentRatioCommand()));
        for (FuelTrim v : FuelTrim.values()) commands.add(new FuelTrimCommand(v));
        for (CatalystTemperature v : CatalystTemperature.values()) commands.add(new CatalystTemperatureCommand(v));
        for (OxygenSensor15_1B v : OxygenSensor15_1B.values()) {
            commands.addAll(Arrays.asList(new OxygenSensor15Command(v), new OxygenSensor15Command_Voltage(v),
                    new OxygenSensor15Command_ShortTermFuelTrim(v)));
        }
        for (OxygenSensor24_2B v : OxygenSensor24_2B.values()) {
            commands.addAll(Arrays.asList(new OxygenSensor24Command(v), new OxygenSensor24Command_Voltage(v),
                    new OxygenSensor24Command_FuelAirRatio(v)));
        }
        for (OxygenSensor34_3B v : OxygenSensor34_3B.values()) {
            commands.addAll(Arrays.asList(new OxygenSensor34Command(v), new OxygenSensor34Command_Current(v),
                    new OxygenSensor34Command_FuelAirRatio(v)));
        }
        for (PidCommand command : commands) {
            // The demo stream takes the place of the socket's reply and the output goes to a
            // throwaway buffer, so this test needs no adapter.
            command.run(command.getDemoStream(7), new ByteArrayOutputStream());
            // Status 1 means the reply parsed; the command name serves as the failure message, so
            // a failing variant is identified.
            assertEquals(command.getName(), 1, command.getResultStatus());
            String result = command.getCommandResult(context);
            float mode1 = command.getNumericResult();
            // The same object is run again after switchToMode2, so the second run must give the
            // same text, and with zero tolerance the same value, as the first.
            command.switchToMode2();
            command.run(command.getDemoStream(7), new ByteArrayOutputStream());
            assertEquals(command.getName(), 1, command.getResultStatus());
            assertEquals(command.getName(), result, command.getCommandResult(context));
            assertEquals(command.getName(), mode1, command.getNumericResult(), 0);
            // A display name other than the generic "Command" shows that each command has a name
            // of its own.
            assertNotEquals(command.getName(), "Command", command.getCommandName(context));
        }
    }
}
