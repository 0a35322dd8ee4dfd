/*
 * Temperature unit setting. CELSIUS, the first constant, is the default, and each symbol is a
 * string resource looked up through the given context on every call.
 */
package com.obmeren.obd.obdcommands.utils.units;

import android.content.Context;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

public enum Temperature implements Unit {

    CELSIUS(R.string.unit_celsius),
    FAHRENHEIT(R.string.unit_fahrenheit);

    @StringRes
    private final int symbol;

    Temperature(@StringRes int symbol) {
        this.symbol = symbol;
    }

    @Override
    public String getSymbol(Context context) {
        return context.getString(symbol);
    }
}
