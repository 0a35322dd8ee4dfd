/*
 * Shows one page of a user guide in a dialog, with the title and description taken from the menu
 * entry at the given position. Paging opens a fresh dialog for the neighbouring position and
 * dismisses the current one, so each page is its own dialog and no paging state is kept between
 * them.
 */
package com.obmeren.obd.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.obmeren.obd.R;
import com.obmeren.obd.model.menu.MenuListItem;
import com.obmeren.obd.model.menu.UserGuideMenu;

public class UserGuideDialog extends AlertDialog implements View.OnClickListener {
    final UserGuideMenu menuItems;
    final int position;
    private final String ANSWERS_USER_GUIDE = "USER_GUIDE_157";

    public UserGuideDialog(@NonNull Context context, UserGuideMenu items, int position) {
        super(context);
        this.menuItems = items;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_guide);
        TextView title = findViewById(R.id.tv_title);
        TextView description = findViewById(R.id.tv_description);
        AppCompatButton buttonPrevious = findViewById(R.id.btn_previous);
        AppCompatButton buttonNext = findViewById(R.id.btn_next);
        AppCompatButton buttonClose = findViewById(R.id.btn_cancel);
        // position must be a valid index into menuItems; the button guards below keep paging in
        // range once the first dialog opens with one.
        MenuListItem item = menuItems.get(position);

        title.setText(item.getTitle());
        description.setText(item.getDescription());
        buttonClose.setOnClickListener(this);
        buttonPrevious.setOnClickListener(this);
        buttonNext.setOnClickListener(this);

        // The ends of the guide disable paging: with 3 entries, position 0 cannot go back and
        // position 2 cannot go forward, and a single-entry guide disables both.
        if (position == 0) {
            buttonPrevious.setEnabled(false);
        }
        if (position == menuItems.size() - 1) {
            buttonNext.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_previous) {
            new UserGuideDialog(getContext(), menuItems,position - 1).show();
        } else if (id == R.id.btn_next) {
            new UserGuideDialog(getContext(), menuItems,position + 1).show();
        }
        // Runs for every button, so close only dismisses, while previous and next dismiss this
        // page after the neighbouring page is shown.
        dismiss();
    }
}
