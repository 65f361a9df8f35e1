/*
 * Stand-in for the live camera barcode scanner fragment (the mobile-vision barcode reader
 * library, not served by any registry here). The camera is a device: this stand-in shows no
 * preview and retrieves nothing.
 */
package com.google.android.gms.samples.vision.barcodereader

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.vision.barcode.BarcodeDetector
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever

class BarcodeCapture : Fragment() {

    var isShowFlash: Boolean = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            FrameLayout(inflater.context)

    fun setCustomDetector(detector: BarcodeDetector) {}

    fun setRetrieval(retriever: BarcodeRetriever) {}

    fun setShowFlash(showFlash: Boolean) {
        isShowFlash = showFlash
    }

    fun refresh() {}
}
