/*
 * Shows a flat list of rows, some of them category titles, and tracks which rows are checked. For
 * each row the adapter picks one of two layouts from isCategory, inflates it, and passes the view
 * to the subclass's onBindItem or onBindCategory with the checked flag. Clicks on item rows go to
 * the OnItemCallBackListener as adapter positions. The listener answers by calling
 * setSinglePosition or resetSelection, which change checkedPositions and rebind rows. Positions
 * count title rows too, and updateItems drops every checked position.
 */
package com.locale.language.differentchoicelist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.locale.language.differentchoicelist.model.commands.listcreator.OnItemCallBackListener;
import com.locale.language.differentchoicelist.model.commands.model.ItemCommandModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items grouped under category titles, with single choice. Subclasses fill the rows;
 * this class keeps the items, the checked position and the clicks.
 */
public abstract class CommandsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum ChoiceType {
        SINGLE_CHOICE
    }

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_CATEGORY = 1;

    private final int itemLayout;
    private final int categoryLayout;
    /**
     * Kept as given, not copied: updateItems clears and refills this same list, so whoever passed
     * it in sees the new rows.
     */
    private final List<ItemCommandModel> itemCommandModelList;
    private final OnItemCallBackListener listener;
    /**
     * Holds its own copy of the starting positions, so later changes never touch the caller's
     * list. Positions are adapter positions, title rows included.
     */
    private final List<Integer> checkedPositions = new ArrayList<>();

    public CommandsRecyclerViewAdapter(@LayoutRes int itemLayout, List<ItemCommandModel> itemCommandModelList,
                                       @LayoutRes int categoryLayout, OnItemCallBackListener listener,
                                       List<Integer> checkedPositions) {
        this.itemLayout = itemLayout;
        this.itemCommandModelList = itemCommandModelList;
        this.categoryLayout = categoryLayout;
        this.listener = listener;
        if (checkedPositions != null) {
            this.checkedPositions.addAll(checkedPositions);
        }
    }

    protected abstract void onBindItem(View itemView, ItemCommandModel item, boolean checked);

    protected abstract void onBindCategory(View itemView, ItemCommandModel category);

    public List<ItemCommandModel> getItemCommandModelList() {
        return itemCommandModelList;
    }

    /**
     * Single choice is the only type: the listener decides which row is chosen (setSinglePosition).
     */
    public void setChooseType(ChoiceType chooseType) {
    }

    /**
     * Replaces every row. The checked positions belong to the old rows, so they are dropped.
     */
    public void updateItems(List<ItemCommandModel> items) {
        itemCommandModelList.clear();
        itemCommandModelList.addAll(items);
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    public void setSinglePosition(int position) {
        checkedPositions.clear();
        checkedPositions.add(position);
        notifyDataSetChanged();
    }

    public void resetSelection(int position) {
        // Integer.valueOf makes remove drop that value; remove(int) would drop the element at that
        // index instead.
        checkedPositions.remove(Integer.valueOf(position));
        // Only this one row rebinds, unlike setSinglePosition, which must also uncheck whatever
        // row was checked before.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return itemCommandModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemCommandModelList.get(position).isCategory() ? VIEW_TYPE_CATEGORY : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == VIEW_TYPE_CATEGORY ? categoryLayout : itemLayout, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; all binding
        // goes through its itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemCommandModel item = itemCommandModelList.get(position);
        if (item.isCategory()) {
            onBindCategory(holder.itemView, item);
            holder.itemView.setOnClickListener(null);
            return;
        }
        onBindItem(holder.itemView, item, checkedPositions.contains(position));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because rows may have moved since binding.
            // NO_POSITION means the row is being removed or the data is changing, and then the
            // click is ignored.
            int clicked = holder.getAdapterPosition();
            if (clicked != RecyclerView.NO_POSITION) {
                listener.itemClickListener(clicked);
            }
        });
    }
}
