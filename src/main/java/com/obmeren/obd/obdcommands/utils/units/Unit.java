/*
 * getSymbol takes a Context because each symbol is a string resource resolved at call time.
 */
package com.obmeren.obd.obdcommands.utils.units;

import android.content.Context;

/**
 * A unit the user can choose in the settings. Implemented by enums whose first constant is the
 * default.
 */
public interface Unit {

    String getSymbol(Context context);
}
