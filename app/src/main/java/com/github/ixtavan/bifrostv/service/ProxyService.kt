/*
 * Client calls arrive through the binder and are posted to the main handler. A start asks the
 * presenter to parse the profile, then runConfig opens the tunnel and starts the core. From then
 * on a tick every second reports traffic. A client stop, a revoked permission, service destruction
 * or the core stopping on its own all end in stopProxy, which undoes the start in reverse.
 */
package com.github.ixtavan.bifrostv.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.support.v4.app.NotificationCompat
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.IProxyServiceCallback
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.util.Util
import v2ray.CoreListener
import v2ray.V2ray

/**
 * The VPN service: builds the tunnel for a parsed profile, runs the core on it and reports its
 * state (0 idle, 1 starting, 2 running, 3 stopping, 4 stopped), its traffic once a second and,
 * while recording is on, the connections the core reports to the registered callbacks. All work
 * runs on the main thread.
 */
class ProxyService : VpnService(), CoreListener {

    private lateinit var presenter: ServicePresenter
    /**
     * Binder calls and core callbacks are posted to this handler before they change any field.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = RemoteCallbackList<IProxyServiceCallback>()

    private var state = 0
    private var profileId = 0
    private var config: VpnConfig? = null
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * These are running totals for the current session. runConfig resets them to zero.
     */
    private var txTotal = 0L
    private var rxTotal = 0L
    /**
     * Both flags are loaded from settings in runConfig and can change later through putSettings.
     */
    private var saveTraffic = false
    private var recordEnable = false

    private val binder = object : IProxyService.Stub() {
        // Unlike most binder calls, this is answered directly instead of being posted to the
        // handler.
        override fun getState(): Int = this@ProxyService.state

        override fun getProfileName(): String = config?.sessionName ?: ""

        override fun putSettings(key: String?, value: String?) {
            handler.post { applySetting(key, value) }
        }

        override fun start(profileId: Int, settings: MutableMap<Any?, Any?>?) {
            // Each key and value is converted with toString, so a null value becomes the text
            // "null". A null map gives no hosts.
            val hosts = settings.orEmpty().entries.associate { it.key.toString() to it.value.toString() }
            handler.post { startProxy(profileId, hosts) }
        }

        override fun stop() {
            handler.post { stopProxy() }
        }

        override fun registerCallback(cb: IProxyServiceCallback?) {
            cb?.let { callbacks.register(it) }
        }

        override fun unregisterCallback(cb: IProxyServiceCallback?) {
            cb?.let { callbacks.unregister(it) }
        }
    }

    private val trafficTick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the service leaves state 2.
            if (state != 2) return
            // Each queried value is treated as the traffic since the last tick. For example, ticks
            // of 100 and 50 uplink bytes give a txTotal of 150.
            val tx = V2ray.queryStats("uplink")
            val rx = V2ray.queryStats("downlink")
            txTotal += tx
            rxTotal += rx
            broadcast { it.trafficUpdated(tx, rx, txTotal, rxTotal) }
            // A tick is written to the profile only when saving is enabled and some traffic was
            // seen.
            if (saveTraffic && (tx != 0L || rx != 0L)) presenter.updateTraffic(profileId, tx, rx)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        presenter = ServicePresenter(Injection.provideProfileRepository(applicationContext),
                Injection.provideRecordRepository(applicationContext))
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets the VpnService binder. Every other bind
     * gets the app's own interface.
     */
    override fun onBind(intent: Intent?): IBinder? =
            if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onRevoke() {
        stopProxy()
    }

    override fun onDestroy() {
        stopProxy()
        // Any final state broadcast from stopProxy is sent before the callbacks are dropped.
        callbacks.kill()
        super.onDestroy()
    }

    override fun onConnection(uid: Int, tag: String, protocol: String, network: String, addressFamily: Int, address: String) {
        handler.post {
            // Connections are dropped if they arrive before the core runs, after a stop, or while
            // recording is off.
            if (state != 2 || !recordEnable) return@post
            val packages = packageManager.getPackagesForUid(uid)?.toList() ?: emptyList()
            broadcast { it.recordReceived(System.currentTimeMillis(), uid, packages, tag, protocol, network, addressFamily, address) }
            presenter.recordConnection(packageManager, uid, tag, protocol, network, addressFamily, address)
        }
    }

    override fun onCoreStopped() {
        // Only a core that stops while running triggers cleanup. A stop caused by stopProxy finds
        // state 4 by then and is ignored.
        handler.post { if (state == 2) stopProxy() }
    }

    private fun applySetting(key: String?, value: String?) {
        when (key) {
            // Unknown keys are ignored. toBoolean gives true only for "true" in any case, so null
            // or any other text turns the flag off.
            getString(R.string.settings_key_save_traffic_statistics) -> saveTraffic = value.toBoolean()
            getString(R.string.settings_key_record_enable) -> recordEnable = value.toBoolean()
        }
    }

    private fun startProxy(profileId: Int, hosts: Map<String, String>) {
        // A start is accepted only from idle or stopped, so a repeated start while starting or
        // running is dropped.
        if (state != 0 && state != 4) return
        this.profileId = profileId
        setState(1)
        // On success the start continues in runConfig. On failure the state moves straight to
        // stopped.
        presenter.parseProfile(profileId, hosts, object : ServiceContract.ParseProfileCallback {
            override fun onProfileParsed(config: VpnConfig) {
                runConfig(config)
            }

            override fun onProfileParseFailed() {
                setState(4)
            }
        })
    }

    private fun runConfig(config: VpnConfig) {
        this.config = config
        saveTraffic = presenter.getSettings(getString(R.string.settings_key_save_traffic_statistics), "false").toBoolean()
        recordEnable = presenter.getSettings(getString(R.string.settings_key_record_enable), "false").toBoolean()
        // The tunnel gets a fixed /30 address, MTU 1500 and a default route for all IPv4 traffic.
        val builder = Builder()
                .setSession(config.sessionName)
                .setMtu(1500)
                .addAddress("26.26.26.1", 30)
                .addRoute("0.0.0.0", 0)
        // Only entries that pass Util.isIp are added as DNS servers.
        config.primaryDnsList.filter { Util.isIp(it) }.forEach { builder.addDnsServer(it) }
        // The package list is either excluded from the tunnel or is the only set of apps allowed
        // in. Packages that are not installed are skipped.
        if (config.useBypassAppMode) {
            for (pkg in config.packageList) {
                try {
                    if (config.isBypassPackageList) builder.addDisallowedApplication(pkg)
                    else builder.addAllowedApplication(pkg)
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
        }
        val tun = builder.establish()
        // establish gives null if the app is not prepared as a VPN. A null tunnel or a failed core
        // start closes whatever was opened and ends in state 4, without ever reaching 2.
        if (tun == null || !V2ray.startCore(config.configContent, tun.fd, this)) {
            tun?.close()
            setState(4)
            return
        }
        tunnel = tun
        txTotal = 0
        rxTotal = 0
        // State 2 must be set before the first tick is posted, because the tick stops itself in
        // any other state.
        setState(2)
        startForeground(NOTIFICATION_ID, buildNotification(config.sessionName))
        handler.postDelayed(trafficTick, 1000)
    }

    private fun stopProxy() {
        // Calls in any state other than running do nothing.
        if (state != 2) return
        // State 3 is broadcast first. The tick is then cancelled and the core stopped before the
        // tunnel descriptor is closed.
        setState(3)
        handler.removeCallbacks(trafficTick)
        V2ray.stopCore()
        tunnel?.close()
        tunnel = null
        stopForeground(true)
        setState(4)
    }

    private fun setState(newState: Int) {
        state = newState
        // The name comes from the last config that ran, or is empty if none has.
        val name = config?.sessionName ?: ""
        broadcast { it.stateChanged(newState, name) }
    }

    private fun broadcast(call: (IProxyServiceCallback) -> Unit) {
        // Each callback runs inside its own try, so one failing client does not stop the others.
        // finishBroadcast runs in every case, closing the broadcast opened here.
        val count = callbacks.beginBroadcast()
        try {
            for (i in 0 until count) {
                try {
                    call(callbacks.getBroadcastItem(i))
                } catch (e: Exception) {
                }
            }
        } finally {
            callbacks.finishBroadcast()
        }
    }

    private fun buildNotification(sessionName: String) =
            NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_bifrost_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(sessionName)
                    .setOngoing(true)
                    .build().also {
                        // The channel exists before startForeground posts the notification,
                        // because it is created inside this also block.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getSystemService(NotificationManager::class.java).createNotificationChannel(
                                    NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
                        }
                    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "proxy"
    }
}
