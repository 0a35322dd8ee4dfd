/*
 * Reuses DtcItemAdapter's block and rows but reads the codes from CustomTroubleCodesMultiCommand,
 * so it must only be given commands of that type.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.control.CustomTroubleCodesMultiCommand;

import java.util.List;

/**
 * The block of the manufacturer ("other") trouble codes of all ECUs.
 */
public class CustomDtcItemAdapter extends DtcItemAdapter {

    public CustomDtcItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    /**
     * The cast throws ClassCastException for any other command.
     */
    @Override
    protected List<String> getCodes(ObdCommand command) {
        return ((CustomTroubleCodesMultiCommand) command).getCodes();
    }
}
