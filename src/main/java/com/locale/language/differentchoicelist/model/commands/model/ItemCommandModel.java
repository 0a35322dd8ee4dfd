/*
 * The row contract the choice-list adapter uses to pick layouts and bind titles.
 */
package com.locale.language.differentchoicelist.model.commands.model;

/**
 * A row of a choice list: either a selectable item or a category title above a group of items.
 */
public interface ItemCommandModel {

    String getTitle();

    boolean isCategory();
}
