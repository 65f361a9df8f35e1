package com.github.ixtavan.bifrostv.scanner

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.github.ixtavan.bifrostv.R

/**
 * The scanner shown when the barcode detector is not operational: it can read no code, so it
 * shows the scanner layout without a camera and reports the presenter's answers.
 */
class ScannerFallbackFragment : Fragment(), ScannerContract.View {

    override lateinit var presenter: ScannerContract.Presenter
    private var active = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scanner, container, false)
    }

    override fun isActive(): Boolean = isAdded

    override fun setActive(isActive: Boolean) {
        active = isActive
    }

    override fun showMainActivity() {
        activity?.finish()
    }

    override fun showScannerResultParseError() = showMessage(R.string.message_import_parse_error)

    override fun showUnsupportedSchemeError() = showMessage(R.string.message_import_unknown_scheme)

    override fun showUnsupportedShadowsocksMethodError() = showMessage(R.string.message_import_unsupported_method)

    private fun showMessage(messageId: Int) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show()
    }

    companion object {
        fun newInstance(): ScannerFallbackFragment = ScannerFallbackFragment()
    }
}
