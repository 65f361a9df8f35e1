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
 * the secondary constructor does not survive that, so bm is then null.
 */
class QRCodeFragment() : DialogFragment() {
    var bm: Bitmap? = null

    @SuppressLint("ValidFragment")
    constructor(bitmap: Bitmap) : this() {
        bm = bitmap
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = ImageView(context)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        // If bm is null, the dialog shows an empty image view.
        bm?.let { view.setImageBitmap(it) }

        return view
    }
}
