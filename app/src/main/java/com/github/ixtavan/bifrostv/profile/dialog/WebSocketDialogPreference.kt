/*
 * Holds WebSocket headers as a name-to-value map and stores them as one JSON object string, e.g.
 * {"Host":"a"}, with each pair shown as a "name: value" line in the summary. onSetInitialValue
 * loads the map from the stored string, and saveSettings writes it back and refreshes the summary.
 */
package com.github.ixtavan.bifrostv.profile.dialog

import android.content.Context
import android.support.v7.preference.DialogPreference
import android.util.AttributeSet
import org.json.JSONException
import org.json.JSONObject

open class WebSocketDialogPreference constructor(context: Context, attrs: AttributeSet? = null
) : DialogPreference(context, attrs) {
    /**
     * Filled by onSetInitialValue and edited in place by the dialog before saveSettings is called.
     */
    val wsHeaders: MutableMap<String, String> = mutableMapOf()

    fun saveSettings() {
        val headerJSON = JSONObject()
        var summary = ""
        wsHeaders.forEach {
            headerJSON.put(it.key, it.value)
            summary += "${it.key}: ${it.value}\n"
        }

        this.summary = summary
        persistString(headerJSON.toString())
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        super.onSetInitialValue(defaultValue)

        val json = getPersistedString("")
        // A blank or missing stored value leaves the map empty. Malformed JSON throws in the
        // constructor before any entry is added, so the map stays unchanged.
        if (!json.isNullOrBlank()) {
            try {
                val wsHeaderJSON = JSONObject(json)
                var headerSummary = ""
                wsHeaderJSON.keys().forEach { key: String ->
                    val value = wsHeaderJSON.optString(key, "")
                    wsHeaders[key] = value
                    headerSummary += "$key: $value\n"
                }
                summary = headerSummary
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
