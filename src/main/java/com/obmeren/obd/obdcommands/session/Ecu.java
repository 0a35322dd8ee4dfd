/*
 * Immutable pair of the reply-header id and a display name. toString writes the name, then the id
 * in parentheses, for example "ECM (7E8)".
 */
package com.obmeren.obd.obdcommands.session;

/**
 * An ECU that answered: its id as it stands in the reply headers ("7E8", "18DAF110" or "10").
 */
public class Ecu {

    private final String id;
    private final String name;

    public Ecu(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
