/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served by any
 * registry here): it takes the app's events and sends nothing.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {}

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
