/*
 * Lets the owner of a choice list react to row clicks; the adapter calls itemClickListener with
 * the clicked row's position.
 */
package com.locale.language.differentchoicelist.model.commands.listcreator;

/**
 * Click callbacks of a choice list. Positions count the category title rows too.
 */
public interface OnItemCallBackListener {

    void itemClickListener(int pos);

    /**
     * For multiple choice (a row about to change its checked state); the single-choice list never
     * asks it.
     */
    boolean changeSelectionItem(boolean checked, int pos);
}
