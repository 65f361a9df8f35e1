package com.github.ixtavan.bifrostv.main.settings

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView

/**
 * The settings screen and its presenter, which runs the remove-ads purchase.
 */
interface SettingsContract {

    interface SettingsView : BaseView<SettingsPresenter> {
        /** Whether the fragment is still added to its activity. */
        var isActive: Boolean

        fun removeAds()
        fun showUserCanceled()
        fun showBillingError(responseCode: Int, isStartConnectionError: Boolean = false)
        fun showQueryPurchaseError(resultCode: Int)
    }

    interface SettingsPresenter : BasePresenter {
        fun checkRemoveAds()
    }
}
