/*
 * Renders a trouble-code command into a block. bindView writes the command name, clears the codes
 * container and adds generated TextView rows: one per code, or a single grey message row.
 * Subclasses change only getCodes, which pulls the list from their command type. Everything else
 * is shared, including the web search on tap, and rebinding the same view rebuilds its rows from
 * scratch.
 */
package com.obmeren.obd.ui.adapter;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obmeren.obd.R;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.control.TroubleCodesCommand;
import com.obmeren.obd.util.Log;

import java.util.List;

/**
 * One block per trouble-code command: its name, then a row per code (tap searches the code on the
 * web), or the "no codes" text, or the error text of the last run.
 */
public class DtcItemAdapter extends BaseItemAdapter<ObdCommand> {

    private static final String TAG = "DtcItemAdapter";

    public DtcItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    @Override
    protected void bindView(View view, ObdCommand command) {
        ((TextView) view.findViewById(R.id.tv_dtc_title)).setText(command.getCommandName(context));
        LinearLayout codesLayout = view.findViewById(R.id.ll_dtc_codes);
        // Clearing first keeps rows from an earlier bind from piling up when updateView runs again
        // on the same block.
        codesLayout.removeAllViews();
        List<String> codes = getCodes(command);
        // Codes are listed only when the result status is 1 and the list is non-empty; every other
        // case gets the single message row.
        if (command.getResultStatus() != 1 || codes.isEmpty()) {
            // getCommandResult gives the error text, or the command's own "no codes" text.
            codesLayout.addView(createRow(command.getCommandResult(context), null));
            return;
        }
        // Each code is both the row text and the search query.
        for (String code : codes) {
            codesLayout.addView(createRow(code, code));
        }
    }

    /**
     * This default suits TroubleCodesCommand only. The cast fails for other command types, which
     * need a subclass override.
     */
    protected List<String> getCodes(ObdCommand command) {
        return ((TroubleCodesCommand) command).getCodes();
    }

    /**
     * A text row; with a code it is clickable and opens a web search for that code.
     */
    private TextView createRow(String text, final String code) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(15);
        row.setPadding(0, 6, 0, 6);
        // Message rows are grey and code rows red, given as ARGB ints. Text size 15 is in sp and
        // the padding in pixels.
        row.setTextColor(code == null ? 0xFF757575 : 0xFFC62828);
        if (code != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchCode(code);
                }
            });
        }
        return row;
    }

    private void searchCode(String code) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, code);
        // The context need not be an activity, and starting an activity from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app handles web search, a tap only logs a warning.
            Log.w(TAG, "No web search for " + code, e);
        }
    }
}
