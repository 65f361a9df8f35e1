/*
 * Shows a list of traffic records and a switch that turns recording on or off, passing each change
 * to the presenter. The switch state is read from settings at creation and taken again from the
 * presenter on every resume. The icon and package-name flags are read from settings and written
 * back to them. Records collect in a mutable list that is handed to a private adapter, whose
 * setter keeps a reversed copy and refreshes the RecyclerView. The view holder then fills each
 * row's address, protocol, tag colour, names and time.
 */
package com.github.ixtavan.bifrostv.main.record

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.TrafficRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The presenter must be assigned before onResume and before any switch click, since both read it
 * and an unset lateinit property throws.
 */
class RecordFragment : Fragment(), RecordContract.View {

    /**
     * Mirrors the switch and is compared with it on each click, so the presenter is only called
     * when the value really changes.
     */
    private var recordEnable = false
    /**
     * Holds records in the order they were added. The adapter keeps its own reversed copy, so
     * changes here show only after recordList is assigned again.
     */
    private val records: MutableList<TrafficRecord> = mutableListOf()
    /**
     * Starts empty and is attached to the RecyclerView in onViewCreated.
     */
    private val listAdapter: RecordListAdapter by lazy { RecordListAdapter(listOf()) }
    private var showIcon = true
    private var showNames = true

    companion object {
        @JvmStatic
        fun newInstance(): RecordFragment{
            return RecordFragment()
        }
    }

    override lateinit var presenter: RecordContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // When the keys were never saved, recording defaults to off and both icons and names
        // default to shown.
        recordEnable = App.settings.getBoolean(getString(R.string.settings_key_record_enable), false)
        showIcon = App.settings.getBoolean(getString(R.string.settings_key_record_show_icon), true)
        showNames = App.settings.getBoolean(getString(R.string.settings_key_record_show_names), true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<SwitchCompat>(R.id.record_switch).setOnClickListener {
            // A click that leaves the checked state equal to recordEnable sends nothing to the
            // presenter.
            if (this.view!!.findViewById<SwitchCompat>(R.id.record_switch).isChecked != recordEnable) {
                recordEnable = this.view!!.findViewById<SwitchCompat>(R.id.record_switch).isChecked
                if (recordEnable) {
                    presenter.setRecordEnable(true)
                    presenter.loadRecords()
                } else {
                    // Turning recording off clears the presenter's data and empties the local
                    // list, and assigning that list to the adapter removes every visible row.
                    presenter.setRecordEnable(false)
                    presenter.clearAll()
                    records.clear()
                    listAdapter.recordList = records
                }
            }
        }

        this.view!!.findViewById<RecyclerView>(R.id.record_list).run {
            layoutManager = LinearLayoutManager(view.context)
            adapter = listAdapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.record_actions, menu)
        // Check marks come from the saved flags each time the menu is built.
        menu?.findItem(R.id.action_show_icon)?.isChecked = showIcon
        menu?.findItem(R.id.action_show_names)?.isChecked = showNames

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()

        // The presenter's value replaces what onCreate read from settings, and the view must
        // already exist for the switch lookup.
        recordEnable = presenter.getRecordEnable()
        view!!.findViewById<SwitchCompat>(R.id.record_switch).isChecked = recordEnable
        if (recordEnable) {
            presenter.start()
        }
    }

    override fun onStop() {
        super.onStop()

        // Only the local list is emptied; the adapter still shows its reversed copy until
        // recordList is next assigned.
        records.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_show_icon -> {
                // Checkable menu items are not toggled by the framework, so the check is flipped
                // here before it is compared with the current flag.
                item!!.isChecked = !item.isChecked
                if (showIcon != item.isChecked) {
                    showIcon = item.isChecked
                    App.settings.edit().putBoolean(getString(R.string.settings_key_record_show_icon), showIcon).apply()
                    // Rows read the flags when bound, so a full rebind applies the new value to
                    // the rows already on screen.
                    listAdapter.notifyDataSetChanged()
                }
                true
            }

            R.id.action_show_names -> {
                item!!.isChecked = !item.isChecked
                if (showNames != item.isChecked) {
                    showNames = item.isChecked
                    App.settings.edit().putBoolean(getString(R.string.settings_key_record_show_names), showNames).apply()
                    listAdapter.notifyDataSetChanged()
                }
                true
            }

            R.id.action_clear -> {
                // While recording, the list is reloaded after clearing, so it is refilled rather
                // than left empty.
                presenter.clearAll()
                if (recordEnable) {
                    presenter.loadRecords()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // ---------- list ----------
    private inner class RecordListAdapter(recordList: List<TrafficRecord>) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * The setter stores a reversed copy, so the last element of the given list shows first.
         * For example, given [a, b, c] the rows read c, b, a.
         */
        var recordList = recordList
            set(value) {
                field = value.reversed()
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_record_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return recordList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val record = recordList[position]
            // The flags are copied into the holder because ViewHolder is a nested class, not an
            // inner one, and cannot read the fragment's fields.
            holder.showItemIcon = showIcon
            holder.showItemNames = showNames
            holder.setRecord(record)
            holder.view.setOnClickListener {

            }
        }
    }

    private class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var showItemIcon = true
        var showItemNames = true

        /**
         * Every row field is set on each bind, because a recycled row keeps whatever the previous
         * record put there.
         */
        fun setRecord(record: TrafficRecord) {
            view.findViewById<TextView>(R.id.record_address).let {
                it.text = record.address
            }

            if (showItemIcon) {
                val icon = record.getIcon(view.context)
                view.findViewById<AppCompatImageView>(R.id.app_icon).setImageDrawable(icon)
                view.findViewById<AppCompatImageView>(R.id.app_icon).visibility = View.VISIBLE
            } else {
                view.findViewById<AppCompatImageView>(R.id.app_icon).visibility = View.GONE
            }

            // A non-empty protocol is shown upper-cased, with HTTP1 shortened to HTTP, and an
            // empty protocol falls back to the network name. For example, protocol "" with network
            // "tcp" shows "TCP", and protocol "http1" shows "HTTP".
            val network = when (record.protocol.toUpperCase()) {
                "HTTP1" -> "HTTP"
                "TLS" -> "TLS"
                "" -> record.network.toUpperCase()
                else -> record.protocol.toUpperCase()
            }
            view.findViewById<TextView>(R.id.record_network).let {
                it.text = network
            }

            view.findViewById<TextView>(R.id.record_tag).let {
                it.text = record.tag
                // The checks ignore case and run in order, so a tag containing both "proxy" and
                // "block" turns green. Any other tag is reset to grey, which a recycled row needs.
                if (record.tag.contains("proxy", true)) {
                    view.findViewById<TextView>(R.id.record_tag).setTextColor(ContextCompat.getColor(view.context, R.color.md_green500))
                } else if (record.tag.contains("block", true)) {
                    view.findViewById<TextView>(R.id.record_tag).setTextColor(ContextCompat.getColor(view.context, R.color.md_red500))
                } else {
                    view.findViewById<TextView>(R.id.record_tag).setTextColor(ContextCompat.getColor(view.context, R.color.md_grey800))
                }
            }

            if (showItemNames) {
                val names = record.getNames(view.context)
                view.findViewById<TextView>(R.id.record_package_names).run {
                    text = names
                    visibility = View.VISIBLE
                }
            } else {
                view.findViewById<TextView>(R.id.record_package_names).visibility = View.GONE
            }

            // The record time is epoch milliseconds, formatted in the device's default locale and
            // time zone.
            val calendar = Calendar.getInstance().apply { timeInMillis = record.time }
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val time = format.format(calendar.time)
            view.findViewById<TextView>(R.id.record_time).let {
                it.text = time
            }
        }
    }
    // ---------- list ----------

    // ---------- view to fragment ----------
    override var isActive: Boolean = false
        get() = isAdded

    /**
     * UDP records, matched case-insensitively, are dropped. Each accepted record is appended and
     * the whole list is reassigned, so the adapter's reversal puts it at the top.
     */
    override fun onRecordReceived(record: TrafficRecord) {
        if (record.network.toLowerCase() != "udp") {
            records.add(record)
            listAdapter.recordList = records
        }
    }

    /**
     * The given list is stored reversed so that the adapter's second reversal shows rows in the
     * order received. For example, [a, b, c] is stored as [c, b, a] and shown as a, b, c, and a
     * later record d from onRecordReceived then shows first: d, a, b, c.
     */
    override fun showRecords(records: List<TrafficRecord>) {
        this.records.clear()
        this.records.addAll(records.reversed())
        listAdapter.recordList = this.records

        view!!.findViewById<RecyclerView>(R.id.record_list).visibility = View.VISIBLE
    }

    override fun setLoadingIndicator(active: Boolean) {
        if (active) {
            // Visibility is set before show and after hide, so the bar takes no layout space while
            // idle.
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).show()
        } else {
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }
    // ---------- view to fragment ----------

}
