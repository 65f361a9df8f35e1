/*
 * Stand-in for Google Play services availability (play-services-base, not served by any registry
 * here): this machine has no Play services, and there is no dialog to resolve that.
 */
package com.google.android.gms.common

import android.app.Activity
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = SERVICE_MISSING

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? = null

    companion object {
        private const val SERVICE_MISSING = 1
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
