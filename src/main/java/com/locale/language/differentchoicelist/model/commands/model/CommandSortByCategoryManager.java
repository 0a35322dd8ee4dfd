/*
 * Translates checked positions between a command list and a category-sorted copy of it.
 * getCommandListByCategoryStandard builds the sorted copy, and getSelectedItemsPositions maps this
 * list's checks onto it. getNewSelectedItemsPositions maps checks made in the sorted copy back,
 * keeping checks on commands the copy does not show. Both go through
 * customCheckedItemPositionsForList, which matches commands with indexOf. The stored checked
 * positions are copied in and out, never changed in place.
 */
package com.locale.language.differentchoicelist.model.commands.model;

import com.obmeren.obd.obdcommands.commands.ObdCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the checked positions of one command list. Positions are carried between lists by command
 * identity (ObdCommand.equals), never by index.
 */
public class CommandSortByCategoryManager {

    private static final String TAG = "CommandSortByCategoryManager";

    // Category order of the standard sort; commands of other packages follow in list order.
    private static final List<String> STANDARD_CATEGORIES = Arrays.asList(
            "protocol", "engine", "commands", "fuel", "pressure", "temperature", "oxygen", "control");

    private final List<ObdCommand> commands;
    private List<Integer> checkedItemPositions;

    public CommandSortByCategoryManager(List<ObdCommand> commands, List<Integer> checkedItemPositions) {
        this.commands = commands;
        this.checkedItemPositions = new ArrayList<>(checkedItemPositions);
    }

    /**
     * Maps positions in fromList to the positions of the same commands in toList. Positions past
     * the end of fromList and commands missing from toList are dropped.
     */
    public static List<Integer> customCheckedItemPositionsForList(List<Integer> positions,
                                                                  List<ObdCommand> fromList,
                                                                  List<ObdCommand> toList) {
        List<Integer> result = new ArrayList<>();
        for (Integer position : positions) {
            if (position == null || position < 0 || position >= fromList.size()) {
                continue;
            }
            // indexOf matches by equals and takes the first hit, so a command listed twice in
            // toList always maps to its first row. Example: positions [0, 2, 5], fromList [A, B,
            // C] and toList [C, A] give [1, 0]; position 5 is past the end and is skipped.
            int newPosition = toList.indexOf(fromList.get(position));
            if (newPosition >= 0) {
                result.add(newPosition);
            }
        }
        return result;
    }

    public List<Integer> getCheckedItemPositionsForCommands() {
        return new ArrayList<>(checkedItemPositions);
    }

    public void setCheckedItemPositionsForCommands(List<Integer> checkedItemPositions) {
        this.checkedItemPositions = new ArrayList<>(checkedItemPositions);
    }

    /**
     * Positions in this manager's list → positions in the given (category-sorted) list.
     */
    public List<Integer> getSelectedItemsPositions(List<Integer> checkedPositions, List<ObdCommand> sortedCommands) {
        return customCheckedItemPositionsForList(checkedPositions, commands, sortedCommands);
    }

    /**
     * Positions chosen in the sorted list → positions in this manager's list. Checked commands the
     * sorted list does not show stay checked.
     */
    public List<Integer> getNewSelectedItemsPositions(List<Integer> selectedSortedPositions,
                                                      List<Integer> checkedPositions,
                                                      List<ObdCommand> sortedCommands) {
        List<Integer> result = customCheckedItemPositionsForList(selectedSortedPositions, sortedCommands, commands);
        for (Integer position : checkedPositions) {
            // Example: commands [A, B, C], sorted list [C, A] with row 0 chosen, and checked
            // positions [1, 2]. The mapping gives [2]. B (1) is not shown in the sorted list, so
            // it is added, giving [2, 1]. C (2) is shown there, so only the new choice decides it.
            if (position < commands.size() && !sortedCommands.contains(commands.get(position))
                    && !result.contains(position)) {
                result.add(position);
            }
        }
        return result;
    }

    /**
     * The commands grouped by category (the command's package), in the standard category order;
     * the order inside a category is kept.
     */
    public List<ObdCommand> getCommandListByCategoryStandard() {
        List<ObdCommand> sorted = new ArrayList<>(commands);
        Collections.sort(sorted, new Comparator<ObdCommand>() {
            @Override
            public int compare(ObdCommand first, ObdCommand second) {
                // Category indexes run from 0 to 8, so the subtraction can't overflow.
                // Collections.sort is stable, which keeps each category's commands in list order.
                return categoryIndex(first) - categoryIndex(second);
            }
        });
        return sorted;
    }

    private static int categoryIndex(ObdCommand command) {
        String packageName = command.getClass().getPackage() == null
                ? "" : command.getClass().getPackage().getName();
        // Takes the last package segment: a command whose package ends in .fuel gets category fuel
        // and index 3. A missing or unlisted segment gets 8, the list size, and sorts last.
        String category = packageName.substring(packageName.lastIndexOf('.') + 1);
        int index = STANDARD_CATEGORIES.indexOf(category);
        return index < 0 ? STANDARD_CATEGORIES.size() : index;
    }
}
