/*
 * Defines the scanner's view and presenter pair: the presenter parses scanned text, and the view
 * either closes on success or shows one of three distinct error messages.
 */
package com.github.ixtavan.bifrostv.scanner

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView

interface ScannerContract {

    interface View : BaseView<Presenter> {

        fun isActive(): Boolean

        fun setActive(isActive: Boolean)

        fun showMainActivity()

        fun showScannerResultParseError()

        fun showUnsupportedSchemeError()

        fun showUnsupportedShadowsocksMethodError()
    }

    interface Presenter : BasePresenter {

        fun parseScannerResult(text: String)
    }

}
