/*
 * Starts the default VPN profile after the device boots. It does this only when the auto-connect
 * setting is on and VPN consent was already granted. The receiver binds to ProxyService and is
 * itself the ServiceConnection. When the binder arrives, it hands it to the ReceiverPresenter
 * created in onReceive, so onReceive must run before onServiceConnected.
 */
package com.github.ixtavan.bifrostv.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.service.ProxyService

class BootReceiver : BroadcastReceiver(), ServiceConnection {

    private lateinit var presenter: ReceiverPresenter

    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        presenter = ReceiverPresenter(Injection.provideProfileRepository(context))
        when(intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                val sp = App.settings
                val key = App.app.getString(R.string.settings_key_auto_connect)
                val autoConnect = sp.getBoolean(key, false)
                // VpnService.prepare returns null only when consent is already held. Otherwise a
                // user dialog would be needed, which a receiver cannot show, so the service is not
                // started.
                if (autoConnect && VpnService.prepare(ctx) == null) {
                    // The application context is used for binding, and BIND_AUTO_CREATE creates
                    // ProxyService if it is not already running.
                    ctx.bindService(Intent(ctx, ProxyService::class.java), this, Context.BIND_AUTO_CREATE)
                }
            }
            else -> {}
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {

    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (service != null) {
            // Wraps the raw binder in the AIDL interface so the presenter can call start on it.
            val bgService  = IProxyService.Stub.asInterface(service)
            presenter.startService(bgService)
        }
    }
}
