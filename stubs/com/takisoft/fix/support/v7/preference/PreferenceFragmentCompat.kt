/*
 * Stand-in for the preference fix library's fragment (com.takisoft.fix:preference-v7, not served
 * by any registry here), on top of the support library's PreferenceFragmentCompat: subclasses
 * build their screen in onCreatePreferencesFix. The theme's preferenceTheme does the rest.
 */
package com.takisoft.fix.support.v7.preference

import android.os.Bundle

abstract class PreferenceFragmentCompat : android.support.v7.preference.PreferenceFragmentCompat() {

    abstract fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        onCreatePreferencesFix(savedInstanceState, rootKey)
    }
}
