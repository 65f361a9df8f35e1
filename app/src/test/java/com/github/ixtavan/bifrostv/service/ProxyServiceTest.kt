/*
 * Robolectric tests of the proxy service's entry points and of its link to the v2ray core, built
 * on ServiceTestBase, which binds the real ProxyService and stores a default "local" profile. Each
 * test reaches the service the way the app does (VPN request activity, shortcut, boot receiver,
 * Tasker action receiver) or calls IProxyService directly. It then waits on service.state for the
 * value 2 that follows a start, or the 4 that follows a stop or a failed start. ShadowVpnBuilder
 * records the DNS servers and app lists the service sets and can refuse the tunnel. V2ray's hooks
 * feed traffic and connections and expose the running config.
 */
package com.github.ixtavan.bifrostv.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.IProxyServiceCallback
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.receiver.BootReceiver
import com.github.ixtavan.bifrostv.tasker.ActionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import v2ray.V2ray
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ProxyServiceTest : ServiceTestBase() {

    /**
     * Plays a Tasker/Locale action whose bundle carries the action type and profile id; the
     * receiver's static bgService is cleared first so no binding from an earlier call is carried
     * over.
     */
    private fun fireTasker(type: String, id: Int = 0) {
        ActionReceiver.bgService = null
        ActionReceiver().onReceive(app, Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                Bundle().apply { putString("type", type); putInt("profile_id", id) }))
    }

    @Test
    fun vpnRequestStartsTheDefaultProfileWithItsDnsAndApps() {
        // The base class cleared the prepare result, so the request activity goes straight to
        // starting the default profile, whose DNS list and bypass app list must reach the builder.
        Robolectric.buildActivity(VpnRequestActivity::class.java).setup()
        waitForState(2)
        assertEquals("local", service.profileName)
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), ShadowVpnBuilder.dnsServers)
        assertEquals(listOf("com.example.bypass"), ShadowVpnBuilder.disallowedApps)

        service.stop()
        waitForState(4)
    }

    @Test
    fun shortcutIsCreatedAndTogglesTheProxy() {
        // With CREATE_SHORTCUT the activity returns a shortcut named by shortcut_toggle; plain
        // launches toggle the proxy, first starting it, then stopping it.
        val create = Robolectric.buildActivity(ToggleShortcut::class.java,
                Intent("android.intent.action.CREATE_SHORTCUT")).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals(app.getString(R.string.shortcut_toggle),
                shadowOf(create).resultIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))

        Robolectric.buildActivity(ToggleShortcut::class.java).setup()
        waitForState(2)
        Robolectric.buildActivity(ToggleShortcut::class.java).setup()
        waitForState(4)
    }

    @Test
    fun bootStartsOnlyWithAutoConnect() {
        // Auto-connect is off at first, so boot leaves the state at 0; once the setting is on,
        // boot starts the proxy.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.idle()
        assertEquals(0, service.state)

        App.settings.edit().putBoolean(app.getString(R.string.settings_key_auto_connect), true).apply()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        waitForState(2)
    }

    @Test
    fun taskerActionsStartReloadAndStop() {
        val other = saveProfile(Profile(name = "other", protocol = Profile.PROTOCOL_SOCKS, host = "127.0.0.2", port = "1080"))
        // start_selected uses the profile_id from the bundle, while start_current uses the default
        // profile.
        fireTasker("start_selected", other)
        waitForState(2)
        assertEquals("other", service.profileName)

        fireTasker("stop")
        waitForState(4)

        fireTasker("start_current")
        waitForState(2)
        assertEquals("local", service.profileName)

        // A reload is seen through the callback: the states must include 4 and end on 2, checked
        // every 50 ms.
        val states = mutableListOf<Int>()
        service.registerCallback(object : IProxyServiceCallback.Stub() {
            override fun stateChanged(state: Int, msg: String?) { states.add(state) }
            override fun trafficUpdated(txSpeed: Long, rxSpeed: Long, txTotal: Long, rxTotal: Long) {}
            override fun recordReceived(time: Long, type: Int, tags: MutableList<String>?, startedByUser: String?,
                                        src: String?, dest: String?, port: Int, log: String?) {}
        })
        fireTasker("reload")
        TestSupport.waitFor(stepMs = 50) { states.lastOrNull() == 2 && states.contains(4) }

        fireTasker("stop")
        waitForState(4)
        // A non-null prepare result means VPN permission is not granted, so both start actions
        // open VpnRequestActivity instead; it is started from a receiver, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        ShadowVpnService.setPrepareResult(Intent())
        for (start in listOf("start_selected", "start_current")) {
            fireTasker(start, other)
            TestSupport.idle()
            val request = shadowOf(app).nextStartedActivity
            assertEquals(VpnRequestActivity::class.java.name, request.component!!.className)
            assertTrue(request.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun http2HostsReachTheCoreTrimmed() {
        // Hosts given as "a.com, b.com" must reach the core as a JSON array of trimmed names.
        val h2 = saveProfile(Profile(name = "h2", protocol = Profile.PROTOCOL_VMESS, host = "127.0.0.1", port = "443", vmessUserId = "id",
                transportNetwork = Profile.TRANSPORT_NETWORK_HTTP2, transportSecurity = Profile.TRANSPORT_SECURITY_TLS,
                transportHttp2Host = "a.com, b.com"))
        service.start(h2, emptyMap<String, String>())
        waitForState(2)
        val config = runningConfig()
        assertTrue(config.contains("""["a.com","b.com"]"""))
    }

    @Test
    fun badProfileOrNoTunnelEndsStopped() {
        // Raw data of "{" is not valid JSON, so the start fails and ends at state 4.
        val bad = saveProfile(Profile(protocol = Profile.PROTOCOL_RAW, type = Profile.PROFILE_TYPE_RAW, rawData = "{"))
        service.start(bad, emptyMap<String, String>())
        waitForState(4)

        // With refuse set, establish gives no tunnel, so the start ends at 4, and a later stop
        // keeps it at 4.
        ShadowVpnBuilder.refuse = true
        service.start(profileId, emptyMap<String, String>())
        waitForState(4)
        service.stop()
        assertEquals(4, service.state)
    }

    @Test
    fun trafficAndConnectionsReachCallbacksAndStore() {
        val traffic = mutableListOf<List<Long>>()
        val records = mutableListOf<String>()
        service.registerCallback(object : IProxyServiceCallback.Stub() {
            override fun stateChanged(state: Int, msg: String?) {}
            override fun trafficUpdated(txSpeed: Long, rxSpeed: Long, txTotal: Long, rxTotal: Long) {
                traffic.add(listOf(txSpeed, rxSpeed, txTotal, rxTotal))
            }
            override fun recordReceived(time: Long, type: Int, tags: MutableList<String>?, startedByUser: String?,
                                        src: String?, dest: String?, port: Int, log: String?) { records.add(log!!) }
        })
        service.start(profileId, emptyMap<String, String>())
        waitForState(2)
        // Traffic saving and connection recording are switched on after the start, through the
        // running service.
        service.putSettings(app.getString(R.string.settings_key_save_traffic_statistics), "true")
        service.putSettings(app.getString(R.string.settings_key_record_enable), "true")
        TestSupport.idle()

        // Each feed and one-second idle gives one traffic callback: speeds are the fed values and
        // totals add up, so 100 + 1 = 101 and 200 + 2 = 202.
        V2ray.feedTraffic(100, 200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        V2ray.feedTraffic(1, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(100L, 200L, 100L, 200L), traffic[0])
        assertEquals(listOf(1L, 2L, 101L, 202L), traffic[1])
        var saved: Profile? = null
        repository.getProfile(profileId, object : ProfileDataSource.GetProfileCallback {
            override fun onProfileLoaded(profile: Profile) { saved = profile }
            override fun onDataNotAvailable() {}
        })
        // With statistics saving on, the stored profile's tx and rx equal those running totals.
        assertEquals(101L to 202L, saved!!.tx to saved!!.rx)

        // A connection from the app's own uid is stored with its tag, protocol and the app's
        // package name, and the callback log carries the destination.
        V2ray.feedConnection(app.applicationInfo.uid, "proxy", "tls", "tcp", 4, "example.com:443")
        TestSupport.idle()
        assertEquals(listOf("example.com:443"), records)
        val stored = Injection.provideRecordRepository(app).getRecords(10).single()
        assertEquals(listOf("proxy", "tls", app.packageName), listOf(stored.tag, stored.protocol, stored.packages))
    }

    @Test
    fun coreChecksConfigsAndMeasuresServers() {
        assertTrue(V2ray.checkConfig("""{"outbounds":[{"protocol":"freedom"}],"routing":{"rules":[{"domain":["regexp:^a.*"],"ip":["10.0.0.0/8"]}]}}""", ""))
        assertFalse(V2ray.checkConfig("""{"outbounds":[{"protocol":"freedom"}],"routing":{"rules":[{"domain":["regexp:("]}]}}""", ""))
        assertFalse(V2ray.checkConfig("""{"outbounds":[{"protocol":"freedom"}],"routing":{"rules":[{"ip":["300.1.1.1"]}]}}""", ""))
        assertFalse(V2ray.checkConfig("""{"outbounds":[]}""", ""))
        assertFalse(V2ray.checkConfig("not json", ""))

        // The open socket keeps its port listening, while closedPort comes from a socket closed at
        // once; checkProfileList must give a latency of 0 or more for the first and -1 for the
        // second.
        ServerSocket(0).use { open ->
            val closedPort = ServerSocket(0).use { it.localPort }
            fun content(port: Int) = """{"outbounds":[{"protocol":"socks","settings":{"servers":[{"address":"127.0.0.1","port":$port}]}}]}"""
            val result = org.json.JSONArray(V2ray.checkProfileList(org.json.JSONArray()
                    .put(org.json.JSONObject().put("id", 1).put("name", "a").put("content", content(open.localPort)))
                    .put(org.json.JSONObject().put("id", 2).put("name", "b").put("content", content(closedPort))).toString()))
            assertTrue(result.getJSONObject(0).getLong("latency") >= 0)
            assertEquals(-1L, result.getJSONObject(1).getLong("latency"))
        }
    }
}
