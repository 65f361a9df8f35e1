package com.github.ixtavan.bifrostv.main.qrcode

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * The no-arg constructor is what the system uses to recreate the dialog; a bitmap given through
 * the secondary constructor is also kept in the arguments, so bm is read back from them then.
 */
class QRCodeFragment() : DialogFragment() {
    var bm: Bitmap? = null

    @SuppressLint("ValidFragment")
    constructor(bitmap: Bitmap) : this() {
        bm = bitmap
        arguments = Bundle().apply { putParcelable("bitmap", bitmap) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (bm == null) bm = arguments?.getParcelable("bitmap")
        val view = ImageView(context)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        // If bm is null, the dialog shows an empty image view.
        bm?.let { view.setImageBitmap(it) }

        return view
    }
}
