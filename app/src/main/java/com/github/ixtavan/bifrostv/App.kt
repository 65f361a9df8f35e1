package com.github.ixtavan.bifrostv

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The application: gives the rest of the app its instance and the default SharedPreferences,
 * where the settings switches, the ads-removed flag and the donated flag are kept.
 */
class App : Application() {

    /**
     * Backed by the remove-ads switch of the settings screen; only a verified purchase sets it.
     */
    var isAdsRemoved: Boolean
        get() = settings.getBoolean(getString(R.string.settings_key_remove_ad), false)
        set(value) = settings.edit().putBoolean(getString(R.string.settings_key_remove_ad), value).apply()

    fun isDonated(): Boolean = settings.getBoolean(KEY_DONATED, false)

    fun setDonated() {
        settings.edit().putBoolean(KEY_DONATED, true).apply()
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        settings = PreferenceManager.getDefaultSharedPreferences(this)
    }

    companion object {
        private const val KEY_DONATED = "donated"
        lateinit var app: App
        lateinit var settings: SharedPreferences
    }
}
