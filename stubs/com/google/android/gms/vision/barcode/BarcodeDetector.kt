/*
 * Stand-in for the Mobile Vision barcode detector (play-services-vision, not served by any
 * registry here). It does the detector's work by handing on to zxing: detect() decodes every QR
 * code in the frame's bitmap.
 */
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.vision.Frame
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class BarcodeDetector private constructor(private val formats: Int) {

    val isOperational: Boolean = true

    /** zxing holds no native resources, so there is nothing to free. */
    fun release() {}

    fun detect(frame: Frame): SparseArray<Barcode> {
        val result = SparseArray<Barcode>()
        val bitmap = frame.bitmap ?: return result
        if (formats and Barcode.QR_CODE == 0) return result
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        try {
            QRCodeMultiReader().decodeMultiple(image).forEachIndexed { i, code -> result.put(i, Barcode(code.text)) }
        } catch (e: NotFoundException) {
        }
        return result
    }

    class Builder(context: Context) {
        private var formats = 0

        fun setBarcodeFormats(formats: Int): Builder = apply { this.formats = formats }

        fun build(): BarcodeDetector = BarcodeDetector(formats)
    }
}
