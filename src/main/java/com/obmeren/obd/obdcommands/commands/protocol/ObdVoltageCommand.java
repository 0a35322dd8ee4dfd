/*
 * Reads the adapter's supply voltage by keeping the raw reply before cleaning and taking its first
 * number followed by V. The voltage serves as both the numeric and the formatted result, which
 * always uses a dot decimal. In demo mode, four readings are served in turn.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AT RV: the voltage at the adapter's OBD socket, e.g. "12.6V". It is read before cleaning, which
 * drops the decimal point.
 */
public class ObdVoltageCommand extends ObdProtocolCommand {

    /**
     * Matches digits with an optional fraction, optional spaces and V or v; "12.6V" gives 12.6 and
     * "13 V" gives 13.
     */
    private static final Pattern VOLTAGE = Pattern.compile("(\\d+(\\.\\d+)?)\\s*V", Pattern.CASE_INSENSITIVE);

    private String response = "";
    private float voltage;

    public ObdVoltageCommand() {
        super("AT RV", AvailableCommandNames.OBD_VOLTAGE);
    }

    @Override
    public void cleanResponse(String response) {
        // Saved before the base cleaning, which would lose the decimal point.
        this.response = response;
        super.cleanResponse(response);
    }

    @Override
    protected void performCalculations() {
        Matcher matcher = VOLTAGE.matcher(response);
        if (!matcher.find()) {
            // With no match, for example an error text, the exception is kept in thrownException
            // and thrown, and voltage keeps its old value.
            throw thrownException = new ReadProtocolException();
        }
        voltage = Float.parseFloat(matcher.group(1));
    }

    @Override
    public float getNumericResult() {
        // Returns the parsed voltage, since the inherited value is not set by this command.
        return voltage;
    }

    @Override
    public String getFormattedResult(Context context) {
        // Locale.US keeps the dot, so 12.6 always reads "12.6" whatever the device language.
        return String.format(Locale.US, "%.1f", voltage);
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_volt);
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"12.6V", "12.4V", "13.9V", "14.1V"};
    }
}
