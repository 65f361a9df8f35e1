package com.github.ixtavan.bifrostv.main

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import java.util.Collections

internal class ProfileItemTouchCallbackImpl(private val owner: ProfileItemTouchCallbackProvider) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        // Rows can be dragged up or down only; swipe flags are 0, so onSwiped is never triggered.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
        if (viewHolder != null && target != null) {
            // Both positions are read before the adapter is told of the move, which changes them;
            // the list then moves the row as the display does, and the new order is saved after
            // every step.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            owner.fragment.listAdapter.notifyItemMoved(from, to)
            Collections.rotate(owner.fragment.listAdapter.profileList.subList(minOf(from, to), maxOf(from, to) + 1),
                    if (from < to) -1 else 1)
            owner.fragment.presenter.reorderList(owner.fragment.listAdapter.profileList)
        }
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
        // do nothing
    }

}
