package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.session.Session;

public class VinCommand extends ObdCommand {


    String vin = "";

    /**
     * Default ctor.
     */
    public VinCommand() {
        super("09 02");
    }

    /**
     * <p>Constructor for VinCommand.</p>
     *
     * @param other a {@link VinCommand} object.
     */
    public VinCommand(VinCommand other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {
        String[] lines = rawData.split("\r\n|\r|\n");
        ObdProtocol protocol = Session.getInstance().getProtocol();
        String tempVin = protocol.isCanProtocol() ? (protocol == ObdProtocol.ISO_15765_4_CAN
                || protocol == ObdProtocol.ISO_15765_4_CAN_C
                || protocol == ObdProtocol.USER1_CAN
                || protocol == ObdProtocol.USER2_CAN) ? getCan11Data(lines) :
                getCan29Data(lines) : getNonCanData(lines);

        vin = convertHexToString(tempVin).replaceAll("[\\u0000-\\u001F]", "");
    }

    private String getCan29Data(String[] lines) {
        return getCan11Data(lines);
    }

    private String getCan11Data(String[] lines) {
        String tempVin = "";
        if (lines.length < 3) {
            thrownException = new ReadProtocolException();
            throw thrownException;
        }
        lines[0] = lines[0].replaceAll("\\s", "");
        tempVin = tempVin + lines[0].substring(lines[0].length() - 6, lines[0].length());
        lines[1] = lines[1].replaceAll("\\s", "");
        tempVin = tempVin + lines[1].substring(lines[1].length() - 14, lines[1].length());
        lines[2] = lines[2].replaceAll("\\s", "");
        tempVin = tempVin + lines[2].substring(lines[2].length() - 14, lines[2].length());
        return tempVin;
    }

    private String getNonCanData(String[] lines) {
        String tempVin = "";
        if (lines.length < 5) {
            thrownException = new ReadProtocolException();
            throw thrownException;
        }
        lines[0] = lines[0].replaceAll("\\s", "");
        tempVin = tempVin + lines[0].substring(lines[0].length() - 4, lines[0].length() - 2);
        for (int i = 1; i < 5; i++) {
            lines[i] = lines[i].replaceAll("\\s", "");
            tempVin = tempVin + lines[i].substring(lines[i].length() - 10, lines[i].length() - 2);
        }
        return tempVin;
    }

    @Override
    protected void fillBuffer() {
    }

    @Override
    protected void removeHeaders() {
    }

    /**
     * On CAN, keeps every line of the active ECU, since another ECU may send its own VIN frames
     * between them. Without a line of that ECU every line stays, as on the other protocols.
     */
    @Override
    protected void findProperEcuResponseLine() {
        if (!Session.getInstance().getProtocol().isCanProtocol()) {
            return;
        }
        String activeEcuId = Session.getInstance().getActiveEcu().getId().toUpperCase();
        StringBuilder ecuLines = new StringBuilder();
        for (String line : rawData.split("\r\n|\r|\n")) {
            if (line.toUpperCase().startsWith(activeEcuId)) {
                ecuLines.append(line).append('\n');
            }
        }
        if (ecuLines.length() > 0) {
            rawData = ecuLines.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.VIN.getValue();
    }

    public String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

    /*
     * 49204c6f7665204a617661 split into two characters 49, 20, 4c...
     */
        for (int i = 0; i < hex.length() - 1; i += 2) {
            // get the decimal code corresponding to the hexadecimal code
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }

        return sb.toString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandName(final Context context) {
        return context.getString(AvailableCommandNames.VIN.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult(final Context context) {
        return String.valueOf(vin);
    }


    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"49 02 01 00 00 00 57 ZZ\n87 F1 11 49 02 02 44 36 31 36 ZZ\n" +
                "87 F1 11 49 02 03 38 31 33 32 ZZ\n" +
                "87 F1 11 49 02 04 31 4A 36 37 ZZ\n" +
                "87 F1 11 49 02 05 39 32 31 37"};
    }

}
