/*
 * Reuses the stored-code decoding with a mode 02 request. It keeps at most one code in an
 * insertion-ordered map, keyed by this command's ECU id. The map is rebuilt on every calculation
 * from the first decoded code.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the trouble code that stored the freeze frame (mode 02, PID 02) of one ECU. The reply is
 * "42 02 frame hi lo"; "00 00" means no freeze frame is stored.
 */
public class FreezeTroubleCodeCommand extends TroubleCodesCommand {

    private final Map<String, String> codesMap = new LinkedHashMap<>();

    public FreezeTroubleCodeCommand(String ecuId) {
        super("02 02", ecuId, AvailableCommandNames.FREEZE_TROUBLE_CODE);
    }

    @Override
    protected void performCalculations() {
        // The map is cleared first, so a run that decodes no code leaves it empty instead of
        // holding the previous ECU's code.
        codesMap.clear();
        super.performCalculations();
        if (!codes.isEmpty()) {
            codesMap.put(ecuId, codes.get(0));
        }
    }

    /**
     * Skips the frame number before the code.
     */
    @Override
    protected void decodeMessage(String data, boolean can) {
        // The data follows the 4202 prefix, for example 000133. The two-digit frame number is
        // skipped, so 0133 becomes P0133. An all-zero 0000 is dropped by addCode.
        if (data.length() >= 6) {
            addCode(data.substring(2, 6));
        }
    }

    /**
     * ECU id to the code that stored its freeze frame; empty when none is stored.
     */
    public Map<String, String> getCodesMap() {
        return codesMap;
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"42 02 00 01 33"};
    }
}
