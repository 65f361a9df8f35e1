package com.github.ixtavan.bifrostv.profile.dialog

import android.content.Context
import android.util.AttributeSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edits the headers of the TCP header's HTTP request object, e.g.
 * {"version":"1.1","method":"GET","path":["/"],"headers":{"Host":["a.com"]}}. The header dialog
 * works on plain name/value pairs, as for WebSocket headers; this preference turns them into the
 * request's "headers" (each value a list, one line per entry) and keeps its other fields.
 */
class HttpRequestDialogPreference constructor(context: Context, attrs: AttributeSet? = null
) : WebSocketDialogPreference(context, attrs) {

    override fun persistString(value: String?): Boolean {
        val pairs = JSONObject(value ?: "{}")
        val headers = JSONObject()
        pairs.keys().forEach { key -> headers.put(key, JSONArray(pairs.getString(key).split("\n"))) }
        return super.persistString(request().put("headers", headers).toString())
    }

    override fun getPersistedString(defaultReturnValue: String?): String? {
        val headers = request().optJSONObject("headers") ?: return defaultReturnValue
        val pairs = JSONObject()
        headers.keys().forEach { key ->
            val values = headers.optJSONArray(key)
            pairs.put(key, if (values == null) headers.getString(key)
                           else (0 until values.length()).joinToString("\n") { values.getString(it) })
        }
        return pairs.toString()
    }

    private fun request(): JSONObject = try {
        JSONObject(super.getPersistedString(""))
    } catch (e: Exception) {
        JSONObject()
    }
}
