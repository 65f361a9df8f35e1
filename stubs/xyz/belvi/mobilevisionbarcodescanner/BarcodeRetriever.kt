/*
 * Stand-in for the retriever interface of the mobile-vision barcode scanner library (not served
 * by any registry here): how the live scanner hands its results back.
 */
package xyz.belvi.mobilevisionbarcodescanner

import android.util.SparseArray
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.barcode.Barcode

interface BarcodeRetriever {
    fun onRetrieved(barcode: Barcode?)

    fun onRetrievedMultiple(closestToClick: Barcode?, barcode: MutableList<BarcodeGraphic>?)

    fun onBitmapScanned(sparseArray: SparseArray<Barcode>?)

    fun onRetrievedFailed(reason: String?)

    fun onPermissionRequestDenied()
}
