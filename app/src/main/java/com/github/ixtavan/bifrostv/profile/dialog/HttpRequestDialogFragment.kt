package com.github.ixtavan.bifrostv.profile.dialog

import android.os.Bundle

/**
 * The header dialog of [HttpRequestDialogPreference]; it is the WebSocket header dialog, whose
 * preference stores the headers in the HTTP request.
 */
class HttpRequestDialogFragment : WebSocketDialogFragment() {

    companion object {
        fun newInstance(key: String): HttpRequestDialogFragment
                = HttpRequestDialogFragment().apply { arguments = Bundle().apply { putString("key", key) } }
    }
}
