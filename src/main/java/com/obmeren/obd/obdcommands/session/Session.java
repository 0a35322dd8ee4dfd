/*
 * Holds one process-wide snapshot of the connection. init builds a new Session with a fixed
 * protocol and ECU list and replaces the static instance. clean drops it, and getInstance returns
 * whatever is current, possibly null. After init, only the active ECU index changes, through
 * setActiveEcuPosition.
 */
package com.obmeren.obd.obdcommands.session;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.utils.AppContext;

import java.util.Arrays;

/**
 * The connection to the car: the protocol found and the ECUs that answered. Null until the
 * connection is set up.
 */
public class Session {

    /**
     * Volatile so that getInstance, which is not synchronized, sees an instance written by init or
     * clean on another thread.
     */
    private static volatile Session instance;

    private final String sessionId;
    private final ObdProtocol protocol;
    private final Ecu[] ecuArray;
    /**
     * Defaults to 0, so a new session points at the first ECU. It is volatile for reads from other
     * threads.
     */
    private volatile int activeEcuPosition;

    private Session(String sessionId, ObdProtocol protocol, Ecu[] ecuArray) {
        this.sessionId = sessionId;
        this.protocol = protocol;
        this.ecuArray = ecuArray;
    }

    public static Session getInstance() {
        return instance;
    }

    /**
     * Starts a new session; its first ECU is the active one. The flag is not used by the library
     * (every caller passes false).
     */
    public static synchronized Session init(Context context, String sessionId, ObdProtocol protocol,
                                            Ecu[] ecuArray, boolean flag) {
        // A null context leaves whatever AppContext already holds.
        if (context != null) {
            AppContext.setContext(context);
        }
        instance = new Session(sessionId, protocol, ecuArray);
        return instance;
    }

    public static synchronized void clean() {
        instance = null;
    }

    public ObdProtocol getProtocol() {
        return protocol;
    }

    public Ecu[] getEcuArray() {
        return ecuArray;
    }

    public Ecu getActiveEcu() {
        return ecuArray[activeEcuPosition];
    }

    public int getActiveEcuPosition() {
        return activeEcuPosition;
    }

    /**
     * Out-of-range positions are silently ignored: with three ECUs, 3 or -1 leaves the current
     * index unchanged.
     */
    public void setActiveEcuPosition(int activeEcuPosition) {
        if (activeEcuPosition >= 0 && activeEcuPosition < ecuArray.length) {
            this.activeEcuPosition = activeEcuPosition;
        }
    }

    public String[] getEcuNames() {
        String[] names = new String[ecuArray.length];
        for (int i = 0; i < ecuArray.length; i++) {
            names[i] = ecuArray[i].getName();
        }
        return names;
    }

    @Override
    public String toString() {
        return "Session{id=" + sessionId + ", protocol=" + protocol + ", ecus=" + Arrays.toString(ecuArray)
                + ", activeEcu=" + activeEcuPosition + "}";
    }
}
