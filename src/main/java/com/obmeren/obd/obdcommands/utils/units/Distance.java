/*
 * Distance unit the user can pick. KILOMETER, declared first, is the default under the Unit
 * contract, and getSymbol reads the string for the context's current configuration.
 */
package com.obmeren.obd.obdcommands.utils.units;

import android.content.Context;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

public enum Distance implements Unit {

    KILOMETER(R.string.unit_km),
    MILE(R.string.unit_mile);

    @StringRes
    private final int symbol;

    Distance(@StringRes int symbol) {
        this.symbol = symbol;
    }

    @Override
    public String getSymbol(Context context) {
        return context.getString(symbol);
    }
}
