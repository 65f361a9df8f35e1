package com.github.ixtavan.bifrostv.data

import android.support.v7.preference.PreferenceDataStore
import com.github.ixtavan.bifrostv.App

/**
 * Backs the settings screen: every switch is kept in App.settings, where its readers look.
 */
object SettingsDataStore : PreferenceDataStore() {

    override fun getBoolean(key: String?, defValue: Boolean): Boolean =
            App.settings.getBoolean(key, defValue)

    override fun putBoolean(key: String?, value: Boolean) {
        App.settings.edit().putBoolean(key, value).apply()
    }
}
