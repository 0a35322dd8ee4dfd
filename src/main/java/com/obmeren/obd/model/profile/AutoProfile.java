/*
 * Holds the brand and connection profile the user picked, checked against a fixed table of brands,
 * each with an optional brand profile and the ECU headers its codes are cleared on. The
 * constructor validates the profile, while initHeaders is a separate call that fills
 * headersCommand from the same table; until it runs, getHeadersCommand returns an empty array.
 * getBrands and getProfiles read that table too, so a new brand needs only a new row.
 */
package com.obmeren.obd.model.profile;

import android.content.Context;

import java.util.Arrays;

/**
 * The car brand and connection profile the user has chosen, with the data behind the choice:
 * the brands, their profiles and each brand's ECU header addresses (CAN 11-bit request ids) that
 * trouble codes are cleared on.
 */
public class AutoProfile {

    public static final String PROFILE_GENERIC = "OBD-II (generic)";

    private static final class Brand {
        final String name;
        final String enhancedProfile;
        final String[] headers;

        Brand(String name, String enhancedProfile, String... headers) {
            this.name = name;
            this.enhancedProfile = enhancedProfile;
            this.headers = headers;
        }
    }

    // Headers: engine, transmission, ABS, airbag, instruments, body/gateway. "Other" gets the
    // emission-related ECUs of ISO 15765-4.
    private static final Brand[] BRANDS = {
            new Brand("Ford", "Ford HS-CAN", "7E0", "7E1", "760", "737", "720", "726"),
            new Brand("General Motors", "GM HS-CAN", "7E0", "7E2", "243", "247", "24C", "241"),
            new Brand("Nissan", "Nissan CAN", "7E0", "7E1", "740", "752", "743", "745"),
            new Brand("Toyota", "Toyota CAN", "7E0", "7E1", "7B0", "780", "7C0", "750"),
            new Brand("Volkswagen", "VAG UDS", "7E0", "7E1", "713", "715", "714", "710"),
            new Brand("Other", null, "7E0", "7E1", "7E2", "7E3", "7E4", "7E5", "7E6", "7E7"),
    };

    private final String brand;
    private final EnhancedProfile enhancedProfile;
    private String[] headersCommand = new String[0];

    public AutoProfile(String brand, String profile) {
        // A null brand becomes the empty string, which matches no row, so later lookups yield no
        // profiles and no headers instead of throwing.
        this.brand = brand == null ? "" : brand;
        // a profile the brand doesn't offer counts as none
        boolean known = Arrays.asList(getProfiles(this.brand)).contains(profile);
        this.enhancedProfile = new EnhancedProfile(known ? profile : "");
    }

    public static String[] getBrands() {
        String[] names = new String[BRANDS.length];
        for (int i = 0; i < BRANDS.length; i++) {
            names[i] = BRANDS[i].name;
        }
        return names;
    }

    /**
     * The generic profile, then the brand's own if it has one. None for an unknown brand.
     */
    public static String[] getProfiles(String brand) {
        Brand data = find(brand);
        if (data == null) return new String[0];
        // For example "Ford" gives the generic profile and "Ford HS-CAN", while "Other" gives only
        // the generic one.
        return data.enhancedProfile == null ? new String[]{PROFILE_GENERIC}
                : new String[]{PROFILE_GENERIC, data.enhancedProfile};
    }

    private static Brand find(String brand) {
        for (Brand data : BRANDS) {
            // Exact, case-sensitive match; a null brand never matches, since equals(null) is
            // false.
            if (data.name.equals(brand)) return data;
        }
        return null;
    }

    public String getBrand() {
        return brand;
    }

    public EnhancedProfile getEnhancedProfile() {
        return enhancedProfile;
    }

    /**
     * "Brand: profile" for display, or null while none is chosen.
     */
    public String getEnhancedProfileForBrandName() {
        // For example brand "Ford" with profile "Ford HS-CAN" gives "Ford: Ford HS-CAN".
        if (brand.isEmpty() || enhancedProfile.getName().isEmpty()) return null;
        return brand + ": " + enhancedProfile.getName();
    }

    /**
     * Loads the header addresses of the brand; an unknown brand has none.
     */
    public void initHeaders(Context context, String brand) {
        Brand data = find(brand);
        // Uses the brand argument, not the stored brand; the array is the table row's own, so
        // callers must not modify it.
        headersCommand = data == null ? new String[0] : data.headers;
    }

    public String[] getHeadersCommand() {
        return headersCommand;
    }
}
