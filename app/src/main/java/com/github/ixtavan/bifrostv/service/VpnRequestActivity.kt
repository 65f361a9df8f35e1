/*
 * Asks for VPN permission and then starts the proxy through a bound proxy service, with no screen
 * of its own. onCreate builds the presenter and binds. onServiceConnected reads the service state
 * and either runs the permission check or finishes. onActivityResult starts the proxy only on
 * RESULT_OK while a binder is held, and finishes the activity in every case. mIsBind records the
 * binding so that onDestroy unbinds only when bound.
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
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.Injection

class VpnRequestActivity : Activity(), ServiceConnection {

    /**
     * Request code matched in onActivityResult; results with any other code go to the superclass.
     */
    private val vpnPermissionRequestCode = 1

    private lateinit var mPresenter: ServicePresenter
    private var mBgService: IProxyService? = null
    private var mIsBind = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = Injection.provideProfileRepository(this.applicationContext)
        val recordRepository = Injection.provideRecordRepository(this.applicationContext)
        mPresenter = ServicePresenter(repository, recordRepository)
        // BIND_AUTO_CREATE creates the service if it is not running; the rest of the flow waits
        // for onServiceConnected.
        bindService(Intent(this.applicationContext, ProxyService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        if (mIsBind) {
            unbindService(this)
            mIsBind = false
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == vpnPermissionRequestCode) {
            if (resultCode == Activity.RESULT_OK && mBgService != null) {
                mPresenter.startProxy(mBgService!!)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
        finish()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        mIsBind = true
        if (mBgService == null) {
            mBgService = IProxyService.Stub.asInterface(service)
        }
        // A missing binder reads as state 0, so the permission path still runs, but
        // onActivityResult then starts nothing because mBgService is null.
        val state = mBgService?.state ?: 0
        // Only start the proxy when the service is idle (0) or stopped (4); otherwise it is already
        // running or connecting, and this empty activity closes.
        if (state == 0 || state == 4) {
            val intent = VpnService.prepare(this.applicationContext)
            if (intent == null) {
                // A null prepare intent means permission is already granted, so the result handler
                // is called directly as if the dialog had returned OK.
                onActivityResult(vpnPermissionRequestCode, Activity.RESULT_OK, null)
            } else {
                startActivityForResult(intent, vpnPermissionRequestCode)
            }
        } else {
            finish()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        mBgService = null
        mIsBind = false
    }
}
