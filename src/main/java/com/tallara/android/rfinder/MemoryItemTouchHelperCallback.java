/*
 * Permits vertical drags and horizontal swipes on list items but acts on neither: onMove returns
 * false, the swipe and item callbacks have empty bodies, and the constructor ignores its helper.
 */
package com.tallara.android.rfinder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class MemoryItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public MemoryItemTouchHelperCallback(ItemTouchHelper helper) {
    }

    @Override
    // drag up/down, swipe left/right
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    // moves are not handled
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false tells ItemTouchHelper the item did not move.
        return false;
    }

    @Override
    // swipes are ignored
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    public void onItemSwap(int fromPosition, int toPosition) {

    }

    public void onItemDismiss(int position) {

    }

}
