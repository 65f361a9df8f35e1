/*
 * Acts as a launcher shortcut that toggles the proxy. When launched with the create-shortcut
 * action, it returns a "toggle" shortcut that relaunches this activity with ACTION_MAIN, then
 * finishes. Otherwise it binds ProxyService and reads the service state once connected. Depending
 * on that state, it either stops the proxy or gets VPN permission and starts it through
 * ServicePresenter. Every path ends by finishing the activity.
 */
package com.github.ixtavan.bifrostv.service

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.pm.ShortcutInfoCompat
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v4.graphics.drawable.IconCompat
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R

class ToggleShortcut : Activity(), ServiceConnection {

    /**
     * Clearing the reference means a later permission result skips the start call.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        mIsBind = false
        mBgService = null
    }

    private var mIsBind: Boolean = false
    private var mBgService: IProxyService? = null
    private val vpnPermissionRequestCode = 1
    private lateinit var mPresenter: ServicePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profileRepository = Injection.provideProfileRepository(applicationContext)
        val recordRepository = Injection.provideRecordRepository(applicationContext)
        mPresenter = ServicePresenter(profileRepository, recordRepository)
        val intent = this.intent
        if (intent != null && intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            val shortcut = ShortcutInfoCompat.Builder(this, "toggle")
                .setIntent(Intent(this, ToggleShortcut::class.java).setAction(Intent.ACTION_MAIN))
                .setIcon(IconCompat.createWithResource(this, R.drawable.ic_bifrost_icon_shortcut))
                .setShortLabel(getString(R.string.shortcut_toggle))
                .build()
            // The result intent goes back to the launcher that asked for the shortcut.
            setResult(Activity.RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, shortcut))
            finish()
        } else
            bindService(Intent(applicationContext, ProxyService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // mIsBind is set only in onServiceConnected, so unbinding is skipped if the connection
        // never arrived.
        if (mIsBind) {
            unbindService(this)
            mIsBind = false
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == vpnPermissionRequestCode) {
            val service = mBgService
            // Starting needs both a granted permission and a still-connected service. The activity
            // closes either way.
            if (resultCode == Activity.RESULT_OK && service != null)
                mPresenter.startProxy(service)
            finish()
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        mIsBind = true
        // The binder is wrapped only when no interface is held yet, so an existing one is kept.
        if (mBgService == null)
            mBgService = IProxyService.Stub.asInterface(service)
        // If the state query throws, the service is dropped and the try expression yields Unit.
        // Unit matches no branch, so the else branch finishes the activity.
        val state = try {
            mBgService?.state ?: 0
        } catch (e: Exception) {
            mBgService = null
        }
        when (state) {
            // States 0 and 4 take the same path. If permission is already held, onActivityResult
            // is called directly with RESULT_OK, so starting always goes through that one method.
            0 -> {
                // if VPN permission already granted, prepare() return null
                val intent = VpnService.prepare(applicationContext)
                if (intent == null)
                    onActivityResult(vpnPermissionRequestCode, Activity.RESULT_OK, null)
                else
                    startActivityForResult(intent, vpnPermissionRequestCode)
            }
            4 -> {
                // if VPN permission already granted, prepare() return null
                val intent = VpnService.prepare(applicationContext)
                if (intent == null)
                    onActivityResult(vpnPermissionRequestCode, Activity.RESULT_OK, null)
                else
                    startActivityForResult(intent, vpnPermissionRequestCode)
            }
            // State 2 stops the proxy and closes without asking for permission.
            2 -> {
                mBgService?.stop()
                finish()
            }
            else -> {
                // Any other state, or the state query failed.
                finish()
            }
        }
    }
}
