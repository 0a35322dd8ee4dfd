/*
 * Wraps a profile name; AutoProfile stores the empty name when the chosen profile is not offered.
 */
package com.obmeren.obd.model.profile;

/**
 * A connection profile of a brand; the empty name means none is chosen.
 */
public class EnhancedProfile {

    private final String name;

    public EnhancedProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
