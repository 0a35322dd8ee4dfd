/*
 * Maps each adapter protocol digit or letter to a constant and flags the CAN ones. fromValue turns
 * a character reported by the adapter back into a constant.
 */
package com.obmeren.obd.obdcommands.enums;

/**
 * ELM327 protocols in the adapter's numbering (AT SP n), tried in this order by the protocol search.
 */
public enum ObdProtocol {

    SAE_J1850_PWM('1', false),
    SAE_J1850_VPW('2', false),
    ISO_9141_2('3', false),
    ISO_14230_4_KWP('4', false),
    ISO_14230_4_KWP_FAST('5', false),
    ISO_15765_4_CAN('6', true),
    ISO_15765_4_CAN_B('7', true),
    ISO_15765_4_CAN_C('8', true),
    ISO_15765_4_CAN_D('9', true),
    SAE_J1939_CAN('A', true),
    USER1_CAN('B', true),
    USER2_CAN('C', true);

    private final char value;
    private final boolean canProtocol;

    ObdProtocol(char value, boolean canProtocol) {
        this.value = value;
        this.canProtocol = canProtocol;
    }

    /**
     * The protocol number as the ELM327 writes it.
     */
    public char getValue() {
        return value;
    }

    /**
     * True for the constants from '6' through 'C'.
     */
    public boolean isCanProtocol() {
        return canProtocol;
    }

    /**
     * The protocol with this number, ignoring case, or null.
     */
    public static ObdProtocol fromValue(char value) {
        for (ObdProtocol protocol : values()) {
            // Upper-casing the argument lets 'a' find SAE_J1939_CAN. Anything outside '1'-'9' and
            // 'A'-'C', such as '0', falls through to null.
            if (protocol.value == Character.toUpperCase(value)) {
                return protocol;
            }
        }
        return null;
    }
}
