package com.github.ixtavan.bifrostv.donate

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView

/**
 * Splits the donation screen into a presenter that starts purchases by product id and a view that
 * reports billing outcomes to the user.
 */
interface DonateContract {

    interface View : BaseView<Presenter> {

        fun setActive(isActive: Boolean)

        fun isActive() : Boolean

        fun showBillingOk()

        fun showUserCanceled()

        fun showBillingError(responseCode: Int, isStartConnectionError: Boolean = false)

    }

    interface Presenter : BasePresenter {

        fun donate(skuId: String)

    }

}
