/*
 * Acts as the presenter for the record screen. Construction ties it to its view, and start loads
 * the newest stored records into that view. The recording switch is written to app settings and
 * also forwarded to the background service, so a proxy that is already running picks up the
 * change.
 */
package com.github.ixtavan.bifrostv.main.record

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.source.RecordRepository
import com.github.ixtavan.bifrostv.main.MainContract

/**
 * Keeps the recording switch, passes it to the running service, and loads and clears the stored
 * records.
 */
class RecordPresenter(
        override val view: RecordContract.View,
        private val bgService: MainContract.BgService,
        private val recordRepository: RecordRepository
) : RecordContract.Presenter {

    /**
     * Registering here lets the view call this presenter as soon as the presenter is built.
     */
    init {
        view.presenter = this
    }

    override fun start() {
        loadRecords()
    }

    override fun setRecordEnable(value: Boolean) {
        val key = App.app.getString(R.string.settings_key_record_enable)
        App.settings.edit().putBoolean(key, value).apply()
        // The value is sent as the text "true" or "false".
        bgService.putSettings(key, value.toString())
    }

    override fun getRecordEnable(): Boolean =
            App.settings.getBoolean(App.app.getString(R.string.settings_key_record_enable), false)

    /**
     * getRecords returns the records directly, so the loading indicator is up only for that one
     * call.
     */
    override fun loadRecords() {
        view.setLoadingIndicator(true)
        val records = recordRepository.getRecords(RECORD_LIMIT)
        // The result is shown only if the view is still attached. Otherwise the view is left
        // untouched.
        if (view.isActive) {
            view.setLoadingIndicator(false)
            view.showRecords(records)
        }
    }

    override fun clearAll() {
        // The stored records are deleted, but the view is not refreshed here.
        recordRepository.deleteAll()
    }

    companion object {
        /** How many of the newest records the screen shows. */
        private const val RECORD_LIMIT = 500
    }
}
