/*
 * Lets the user edit HTTP header name/value pairs for a WebSocketDialogPreference inside a
 * preference dialog. On bind, the preference's wsHeaders are copied into a local map. Each add or
 * remove changes only that map, then rebuilds a list of pairs and hands it to the RecyclerView
 * adapter, whose setter redraws the rows. Only a positive close copies the map back into the
 * preference and calls saveSettings, so cancelling drops every edit. Rows report delete taps back
 * through HeaderItemListener using the header name.
 */
package com.github.ixtavan.bifrostv.profile.dialog

import android.content.Context
import android.os.Bundle
import android.support.v7.preference.PreferenceDialogFragmentCompat
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.github.ixtavan.bifrostv.R

open class WebSocketDialogFragment : PreferenceDialogFragmentCompat() {
    /**
     * Working copy of the headers, keyed by name so each name appears at most once; mutableMapOf
     * keeps insertion order, which is the order rows are shown in.
     */
    private val headers: MutableMap<String, String> = mutableMapOf()
    private val itemListener: HeaderItemListener = object : HeaderItemListener {
        // Removes by name and then rebuilds the whole pair list from the map, so the adapter never
        // shows a row the map no longer has.
        override fun onRemoveClick(key: String) {
            headers.remove(key)
            val newHeaders = mutableListOf<Pair<String, String>>()
            headers.forEach {
                newHeaders.add(Pair(it.key, it.value))
            }
            listAdapter.headers = newHeaders
        }
    }
    /**
     * Created after itemListener, which it receives; the listener reads listAdapter only when a
     * click happens, by which time this field is set.
     */
    private val listAdapter: HeadersAdapter = HeadersAdapter(mutableListOf(), itemListener)

    override fun onCreateDialogView(context: Context): View {
        val root: View = View.inflate(context, R.layout.preference_dialog_ws_headers, null)
        val autoCompleteOptions: Array<String> = resources.getStringArray(R.array.profile_http_request_header_list)
        val adapter = ArrayAdapter(context, R.layout.simple_list_item, autoCompleteOptions)
        val inputKey = root.findViewById<AutoCompleteTextView>(R.id.input_key)
        inputKey.setAdapter(adapter)

        val headerList = root.findViewById<RecyclerView>(R.id.header_list)
        headerList.layoutManager = LinearLayoutManager(root.context)
        headerList.adapter = this.listAdapter
        val addBtn = root.findViewById<AppCompatImageButton>(R.id.header_add_btn)
        addBtn.setOnClickListener {
            val key = inputKey.text.toString()
            val inputValue = root.findViewById<EditText>(R.id.input_value)
            val value = inputValue.text.toString()
            // Both fields must be non-blank; a repeated name overwrites its value in place, e.g.
            // adding Host=a then Host=b leaves one row, Host: b, at Host's original position.
            if (key.isNotBlank() && value.isNotBlank()) {
                headers[key] = value
                val newHeaders = mutableListOf<Pair<String, String>>()
                headers.forEach {
                    newHeaders.add(Pair(it.key, it.value))
                }
                // The adapter's setter refreshes the list.
                listAdapter.headers = newHeaders
            }
        }

        return root
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val pref = preference
        if (pref is WebSocketDialogPreference) {
            // Clearing first stops headers from an earlier bind from surviving into this one.
            headers.clear()
            val newHeaders = mutableListOf<Pair<String, String>>()
            pref.wsHeaders.forEach {
                headers[it.key] = it.value
                newHeaders.add(Pair(it.key, it.value))
            }
            listAdapter.headers = newHeaders
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val pref = preference
            if (pref is WebSocketDialogPreference) {
                // Clearing before copying makes headers removed in the dialog disappear from the
                // preference as well.
                pref.wsHeaders.clear()
                headers.forEach {
                    pref.wsHeaders[it.key] = it.value
                }

                pref.saveSettings()
            }
        }
    }

    companion object {
        /**
         * The preference key goes into the arguments under "key", the argument the base dialog
         * fragment reads to find its preference.
         */
        fun newInstance(key: String): WebSocketDialogFragment
                = WebSocketDialogFragment().apply { arguments = Bundle().apply { putString("key", key) } }
    }

    private class HeadersAdapter(headers: MutableList<Pair<String, String>>,
                                 val itemListener: HeaderItemListener
    ) : RecyclerView.Adapter<ViewHolder>() {
        var headers: MutableList<Pair<String, String>> = headers
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.header_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return headers.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val header = headers[position]
            holder.key.text = header.first
            holder.value.text = header.second
            // Captures the header name rather than the position, so the tap still removes the
            // right entry after other rows shift.
            holder.delBtn.setOnClickListener {
                itemListener.onRemoveClick(header.first)
            }
        }
    }

    private class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val key: TextView = view.findViewById(R.id.header_type)
        val value: TextView = view.findViewById(R.id.header_value)
        val delBtn: AppCompatImageButton = view.findViewById(R.id.header_del_btn)
    }

    interface HeaderItemListener {
        fun onRemoveClick(key: String)
    }
}
