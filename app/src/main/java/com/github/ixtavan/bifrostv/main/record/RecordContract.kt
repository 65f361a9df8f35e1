/*
 * Declares the two sides of the record screen. The presenter turns recording on or off, loads or
 * clears records and exposes the view it works with. The view shows a full list, adds single
 * records and toggles a loading indicator.
 */
package com.github.ixtavan.bifrostv.main.record

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView
import com.github.ixtavan.bifrostv.data.TrafficRecord

interface RecordContract {
    interface View : BaseView<Presenter> {
        /**
         * Whether or not this fragment is still added to its parent activity.
         */
        var isActive: Boolean

        fun onRecordReceived(record: TrafficRecord)

        fun showRecords(records: List<TrafficRecord>)

        fun setLoadingIndicator(active: Boolean)
    }

    interface Presenter : BasePresenter {
        val view: View

        fun setRecordEnable(value: Boolean)

        fun getRecordEnable(): Boolean

        fun loadRecords()

        fun clearAll()
    }
}
