/*
 * Captures the adapter's protocol description as readable text. It joins the non-echo lines of the
 * raw reply before the base cleaning runs. getFormattedResult then shows that saved text instead
 * of the cleaned raw data.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * AT DP: the name of the protocol in use, e.g. "AUTO, ISO 15765-4 (CAN 11/500)". The text is kept
 * as the adapter sent it, since cleaning drops its spaces and dots.
 */
public class DescribeProtocolCommand extends ObdProtocolCommand {

    /**
     * Stays empty until a reply has been cleaned.
     */
    private String description = "";

    public DescribeProtocolCommand() {
        super("AT DP", AvailableCommandNames.DESCRIBE_PROTOCOL);
    }

    @Override
    public void cleanResponse(String response) {
        StringBuilder text = new StringBuilder();
        // Each line break, single or repeated, separates lines. Blank lines are dropped and the
        // remaining lines are joined with single spaces.
        for (String line : response.split("[\r\n]+")) {
            line = line.trim();
            // Skips the echoed command
            if (!line.isEmpty() && !line.replaceAll("\\s", "").equalsIgnoreCase(cmd.replaceAll("\\s", ""))) {
                text.append(text.length() > 0 ? " " : "").append(line);
            }
        }
        description = text.toString();
        // The base cleaning still runs afterwards, so its checks and rawData stay as for any other
        // AT command.
        super.cleanResponse(response);
    }

    @Override
    public String getFormattedResult(Context context) {
        return description;
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"AUTO, ISO 14230-4 (KWP 5BAUD)"};
    }
}
