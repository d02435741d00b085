/*
 * Supplies mem_list_item rows to a RecyclerView from a cursor, inflating each row and handing its
 * MemViewHolder the cursor and position to read from.
 */
package com.tallara.android.rfinder;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Recycler Adapter for using MemViewHolder in an App UI list
 */
public class MemRecycleAdapter extends RecyclerView.Adapter<MemViewHolder>{

    Cursor memCursor;

    @Override
    public MemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mem_list_item, parent, false);

        return new MemViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(MemViewHolder holder, int position) {
        // The holder moves this shared cursor to the position, so the cursor's position changes
        // with each bind.
        holder.loadData(memCursor, position);
    }

    @Override
    public int getItemCount() {
        // With no cursor set the list shows no rows.
        if (memCursor == null) {
            return 0;
        }
        return memCursor.getCount();
    }

    public void setMemCursor(Cursor memCursor){
        this.memCursor = memCursor;
    }
}
