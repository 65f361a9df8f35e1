/*
 * Reads the profile's saved package list once and shows each installed app except this one as a
 * checkable row. After every row click or switch toggle, it rewrites the whole selection into the
 * shared profile object. The apps list fixes the row order, so a row index maps to the same
 * ApplicationInfo both when rows are first ticked and in save().
 */
package com.github.ixtavan.bifrostv.appmanager

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.ProfileDataStore
import org.json.JSONArray

/**
 * The per-app proxy screen of the profile being edited: the user ticks the installed apps that go
 * through the proxy, or with the bypass switch on, the ones that bypass it. Each change is written
 * into ProfileDataStore.profile, which the profile editor saves.
 */
class AppManagerActivity : AppCompatActivity() {

    private lateinit var apps: List<ApplicationInfo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_manager)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val profile = ProfileDataStore.profile
        // A customAppList that is missing or is not a JSON array gives no ticked rows rather than
        // an error.
        val selected = try {
            JSONArray(profile.customAppList).let { array -> (0 until array.length()).map { array.getString(it) } }
        } catch (e: Exception) {
            emptyList<String>()
        }
        // Sorting by the lowercased label keeps letter case from splitting the order, e.g. "beta"
        // lands between "Alpha" and "Gamma".
        apps = packageManager.getInstalledApplications(0)
                .filter { it.packageName != packageName }
                .sortedBy { it.loadLabel(packageManager).toString().toLowerCase() }

        val list = findViewById<ListView>(R.id.app_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                apps.map { "${it.loadLabel(packageManager)}\n${it.packageName}" })
        apps.forEachIndexed { index, app -> list.setItemChecked(index, selected.contains(app.packageName)) }
        // The ListView toggles the clicked row's checked state before it calls this listener, so
        // save() sees the new state.
        list.setOnItemClickListener { _, _, _, _ -> save() }

        val bypass = findViewById<SwitchCompat>(R.id.bypass_switch)
        bypass.isChecked = profile.customAppsBypass
        bypass.setOnCheckedChangeListener { _, _ -> save() }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun save() {
        val checked = findViewById<ListView>(R.id.app_list).checkedItemPositions
        val packages = JSONArray()
        // Positions never checked read as false, so the JSON array holds only the ticked packages,
        // in the sorted row order.
        apps.forEachIndexed { index, app -> if (checked.get(index)) packages.put(app.packageName) }
        ProfileDataStore.profile.apply {
            customAppList = packages.toString()
            customAppsBypass = findViewById<SwitchCompat>(R.id.bypass_switch).isChecked
            // Any edit here turns per-app mode on for the profile, even when no row is left
            // ticked.
            customAppsEnable = true
        }
        ProfileDataStore.modified = true
    }
}
