package com.github.ixtavan.bifrostv.main

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import java.util.Collections

internal class ProfileItemTouchCallbackImpl(private val owner: ProfileItemTouchCallbackLambda) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        // Rows can be dragged up or down only; swipe flags are 0, so onSwiped is never triggered.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
        if (viewHolder != null && target != null) {
            // Each call moves a row one position, so a single swap keeps the list in step with the
            // display, and the new order is saved after every step.
            owner.fragment.listAdapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            Collections.swap(owner.fragment.listAdapter.profileList, viewHolder.adapterPosition, target.adapterPosition)
            owner.fragment.presenter.reorderList(owner.fragment.listAdapter.profileList)
        }
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
        // do nothing
    }

}
