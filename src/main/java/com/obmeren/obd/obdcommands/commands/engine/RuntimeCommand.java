/*
 * Reads the run time in seconds from the two-byte PID 0x1F reply. It formats the value as
 * zero-padded hours, minutes and seconds.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

import java.util.Locale;

/**
 * Run time since engine start, PID 0x1F: 256A + B seconds, shown as hh:mm:ss.
 */
public class RuntimeCommand extends PidCommand {

    public RuntimeCommand() {
        super(0x1F, AvailableCommandNames.RUNTIME);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        return dataWord(0);
    }

    @Override
    public String getFormattedResult(Context context) {
        int seconds = (int) value;
        // The demo 0x012C = 300 s gives 00:05:00. The largest word, 65535 s, gives 18:12:15, so
        // two hour digits suffice.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    protected String getDemoData() {
        return "01 2C";
    }
}
