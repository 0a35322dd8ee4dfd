/*
 * Speed unit setting. KM_PER_HOUR comes first and so is the default, and its symbol, like
 * MILES_PER_HOUR's, is resolved from resources on each call.
 */
package com.obmeren.obd.obdcommands.utils.units;

import android.content.Context;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

public enum Speed implements Unit {

    KM_PER_HOUR(R.string.unit_km_per_hour),
    MILES_PER_HOUR(R.string.unit_mph);

    @StringRes
    private final int symbol;

    Speed(@StringRes int symbol) {
        this.symbol = symbol;
    }

    @Override
    public String getSymbol(Context context) {
        return context.getString(symbol);
    }
}
