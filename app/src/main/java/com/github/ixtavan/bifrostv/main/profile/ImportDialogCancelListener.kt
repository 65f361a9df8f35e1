/*
 * Dismisses the import dialog when its cancel button is pressed.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.content.DialogInterface

internal object ImportDialogCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
