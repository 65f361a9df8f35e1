/*
 * A dialog button listener that cancels the dialog, whichever button was pressed.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.content.DialogInterface

internal object RemoveDialogCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
