/*
 * Stand-in for the Mobile Vision frame (play-services-vision, not served by any registry here):
 * the bitmap a detector reads.
 */
package com.google.android.gms.vision

import android.graphics.Bitmap

class Frame private constructor(val bitmap: Bitmap?) {

    class Builder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap): Builder = apply { this.bitmap = bitmap }

        fun build(): Frame = Frame(bitmap)
    }
}
