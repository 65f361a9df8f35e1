/*
 * Robolectric tests of the traffic-records screen, built on MainTestBase's activity and service
 * helpers with the VPN builder shadowed. Each test seeds the record repository directly, then sets
 * or clicks the record-enable switch and compares the rows of R.id.record_list with what the
 * repository holds. Live records come from V2ray.feedConnection, which each test calls only after
 * the service has been started and waitForState(2) has returned. TestSupport.idle() runs between a
 * change and any check that reads the list.
 */
package com.github.ixtavan.bifrostv.main

import android.support.v7.widget.SwitchCompat
import android.view.View
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.TrafficRecord
import com.github.ixtavan.bifrostv.service.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import v2ray.V2ray

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class RecordsTest : MainTestBase() {

    private val records = Injection.provideRecordRepository(app)
    /**
     * The app's own uid and package name go into each seeded record, so rows resolve to this app's
     * label and icon.
     */
    private val uid get() = app.applicationInfo.uid

    private fun openRecords() {
        launch()
        openDrawerItem(R.id.nav_record)
    }

    private fun recordSwitch() = activity.findViewById<SwitchCompat>(R.id.record_switch)

    @Test
    fun recordingShowsStoredAndLiveRecordsWithTheirApp() {
        // This record is stored before the screen opens, yet the next check finds no rows, because
        // recording is still off.
        records.saveRecord(TrafficRecord(time = 1000, uid = uid, tag = "direct", network = "tcp", protocol = "http1",
                address = "stored.example:80", addressFamily = 4, packages = app.packageName))
        openRecords()
        assertEquals(0, rows(R.id.record_list).size)

        recordSwitch().performClick()
        TestSupport.idle()
        assertEquals(true, App.settings.getBoolean(app.getString(R.string.settings_key_record_enable), false))
        // single() also proves that only the stored record is shown before any connection is fed.
        val stored = rows(R.id.record_list).single()
        // The network cell reads "HTTP" for protocol "http1" over tcp, while the other test's
        // empty protocol over udp reads "UDP".
        assertEquals(listOf("stored.example:80", "HTTP", "direct"),
                listOf(stored.text(R.id.record_address), stored.text(R.id.record_network), stored.text(R.id.record_tag)))
        assertEquals(app.packageManager.getApplicationLabel(app.applicationInfo).toString(), stored.text(R.id.record_package_names))
        assertEquals(View.VISIBLE, stored.findViewById<View>(R.id.app_icon).visibility)

        service.start(profileId, emptyMap<String, String>())
        waitForState(2)
        V2ray.feedConnection(uid, "proxy", "tls", "tcp", 4, "live.example:443")
        TestSupport.idle()
        // The fed connection is listed above the seeded one.
        assertEquals(listOf("live.example:443", "stored.example:80"), rows(R.id.record_list).map { it.text(R.id.record_address) })
        // Both records are also persisted; 10 is only a query limit above the two expected.
        assertEquals(2, records.getRecords(10).size)
    }

    @Test
    fun iconAndNameTogglesAreKept() {
        records.saveRecord(TrafficRecord(time = 1, uid = uid, tag = "proxy", network = "udp", protocol = "",
                address = "a:53", addressFamily = 4, packages = app.packageName))
        App.settings.edit().putBoolean(app.getString(R.string.settings_key_record_enable), true).apply()
        openRecords()
        // Each menu click turns its setting from its default of true to false, as the two stored
        // values checked below confirm.
        clickMenu(R.id.action_show_icon)
        clickMenu(R.id.action_show_names)
        val row = rows(R.id.record_list).single()
        assertEquals(View.GONE, row.findViewById<View>(R.id.app_icon).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.record_package_names).visibility)
        assertEquals("UDP", row.text(R.id.record_network))
        assertFalse(App.settings.getBoolean(app.getString(R.string.settings_key_record_show_icon), true))
        assertFalse(App.settings.getBoolean(app.getString(R.string.settings_key_record_show_names), true))
    }

    @Test
    fun clearAllAndTurningRecordingOff() {
        records.saveRecord(TrafficRecord(time = 1, uid = uid, tag = "proxy", network = "tcp", protocol = "tls",
                address = "a:443", addressFamily = 4, packages = ""))
        App.settings.edit().putBoolean(app.getString(R.string.settings_key_record_enable), true).apply()
        openRecords()
        assertEquals(1, rows(R.id.record_list).size)
        clickMenu(R.id.action_clear)
        // Clearing empties both the list and the repository.
        assertEquals(0, rows(R.id.record_list).size)
        assertEquals(0, records.getRecords(10).size)

        service.start(profileId, emptyMap<String, String>())
        waitForState(2)
        V2ray.feedConnection(uid, "proxy", "tls", "tcp", 4, "b:443")
        TestSupport.idle()
        // Turning recording off after b:443 was fed leaves no row and no stored record for it, and
        // c:443, fed afterwards, is not stored either.
        recordSwitch().performClick()
        TestSupport.idle()
        assertEquals(0, rows(R.id.record_list).size)
        V2ray.feedConnection(uid, "proxy", "tls", "tcp", 4, "c:443")
        assertEquals(0, rows(R.id.record_list).size)
        assertEquals(0, records.getRecords(10).size)
    }
}
