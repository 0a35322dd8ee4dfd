/*
 * Shows the freeze-frame trouble code in the DtcItemAdapter block, taking the codes from the
 * values of FreezeTroubleCodeCommand's code map.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.control.FreezeTroubleCodeCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * The block of the trouble code that stored the freeze frame.
 */
public class FreezeDtcItemAdapter extends DtcItemAdapter {

    public FreezeDtcItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    @Override
    protected List<String> getCodes(ObdCommand command) {
        // The map's values are copied into a new list in the map's iteration order; its keys are
        // not shown.
        return new ArrayList<>(((FreezeTroubleCodeCommand) command).getCodesMap().values());
    }
}
