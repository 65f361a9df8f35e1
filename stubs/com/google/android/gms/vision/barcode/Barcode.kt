/*
 * Stand-in for the Mobile Vision barcode (play-services-vision, not served by any registry here):
 * a detected code's text.
 */
package com.google.android.gms.vision.barcode

class Barcode(@JvmField val rawValue: String) {

    companion object {
        const val QR_CODE = 256
    }
}
