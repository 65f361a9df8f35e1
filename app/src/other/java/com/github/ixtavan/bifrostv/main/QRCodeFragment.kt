/*
 * Shows a bitmap in a dialog as a single ImageView that fills the dialog. The bitmap is kept both
 * in a field and in the arguments bundle.
 */
package com.github.ixtavan.bifrostv.main

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

class QRCodeFragment: DialogFragment {
    var bm: Bitmap? = null
    constructor() : super() {}

    /**
     * Rebuilt by the system through the no-argument constructor, this fragment reads the bitmap
     * back from its arguments.
     */
    @SuppressLint("ValidFragment")
    constructor(bitmap: Bitmap) : this() {
        bm = bitmap
        arguments = Bundle().apply { putParcelable("bitmap", bitmap) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The field is set only by the bitmap constructor, so after the system rebuilds the
        // fragment it is null and the bundle copy is used.
        if (bm == null) bm = arguments?.getParcelable("bitmap")
        val iv = ImageView(context)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        iv.layoutParams = lp
        // If neither source holds a bitmap, an empty ImageView is returned.
        if (bm != null) {
            iv.setImageBitmap(bm)
        }
        return iv
    }
}
