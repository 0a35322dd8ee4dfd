package com.locale.language.differentchoicelist.model.commands.listcreator;

/**
 * Click callbacks of a choice list. Positions count the category title rows too.
 */
public interface OnItemCallBackListener {

    void itemClickListener(int pos);

    /**
     * Asked before a multiple-choice row changes its checked state. Returning true means the
     * listener handles the change itself and the list keeps the row as it is.
     */
    boolean changeRulSelectionItem(boolean checked, int pos);
}
