/*
 * Binds activities to the proxy service over its AIDL interface and passes the service's callbacks
 * to overridable hooks. attachService binds to the service and also starts it. onServiceConnected
 * then wraps the binder, registers the single callback stub, reads the current state and calls the
 * hook of the same name. Callbacks arrive on binder threads and are reposted through mHandler, so
 * the hooks and mState updates run on the activity's thread. detachService unregisters the
 * callback, unbinds and clears the service reference.
 */
package com.github.ixtavan.bifrostv.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity

import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.IProxyServiceCallback
import com.github.ixtavan.bifrostv.data.TrafficRecord
import com.github.ixtavan.bifrostv.service.ProxyService

abstract class ServiceBoundActivity : AppCompatActivity(), ServiceConnection, IBinder.DeathRecipient {

    private var mBinder: IBinder? = null
    /**
     * Makes sure the stub is registered at most once per binding and is unregistered only if it
     * was registered.
     */
    private var mCallbackRegistered = false
    protected var mBgService: IProxyService? = null
    /**
     * The last known proxy state. It stays 0 until a connection reads the real value.
     */
    protected var mState = 0

    protected open fun onStateChanged(state: Int) {}

    protected open fun onTrafficUpdated(
        txRate: Long,
        rxRate: Long,
        txTotal: Long,
        rxTotal: Long
    ) {
    }

    protected open fun onRecordReceived(record: TrafficRecord) {}
    protected open fun onServiceConnected() {}

    override fun binderDied() {
    }

    private val mServiceCallback = object : IProxyServiceCallback.Stub() {
        override fun stateChanged(state: Int, profileName: String?) {
            // Only a real change is forwarded, so repeated reports of the same state raise no
            // extra onStateChanged. The check runs on the main thread, where mState is also set on
            // connect.
            mHandler.post {
                if (mState != state) {
                    mState = state
                    onStateChanged(state)
                }
            }
        }

        override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
            mHandler.post {
                onTrafficUpdated(txRate, rxRate, txTotal, rxTotal)
            }
        }

        override fun recordReceived(
            time: Long,
            uid: Int,
            packages: MutableList<String>,
            tag: String,
            protocol: String,
            network: String,
            addressFamily: Int,
            address: String
        ) {
            // The record is built on the binder thread before posting, so the posted lambda
            // captures the finished record rather than the incoming package list.
            val record = TrafficRecord(
                time = time,
                uid = uid,
                tag = tag,
                network = network,
                protocol = protocol,
                address = address,
                addressFamily = addressFamily,
                packages = TrafficRecord.packageArrayToString(packages.toTypedArray())
            )
            mHandler.post {
                onRecordReceived(record)
            }
        }

    }

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; every
     * callback goes through it.
     */
    internal val mHandler = Handler()

    override fun onServiceDisconnected(name: ComponentName?) {
        // A DeadObjectException here means the remote side is gone, so the reference is dropped
        // instead of retried.
        if (mBinder != null && mBgService != null && mCallbackRegistered) {
            try {
                mBgService?.unregisterCallback(mServiceCallback)
            } catch (e: DeadObjectException) {
                mBgService = null
            }
            mCallbackRegistered = false
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        mBinder = service
        mBgService = IProxyService.Stub.asInterface(mBinder)
        try {
            if (!mCallbackRegistered) {
                mBgService?.registerCallback(mServiceCallback)
                mCallbackRegistered = true
            }

            // Seeds mState from the service, so a first stateChanged carrying the same value is
            // not reported as a change. A null service gives 0.
            mState = mBgService?.state ?: 0
            onServiceConnected()
        } catch (e: DeadObjectException) {
            mBgService = null
        }

    }

    /**
     * mBinder is never reset, so this turns false only through mBgService being cleared.
     */
    protected fun isBind(): Boolean = mBinder != null && mBgService != null

    protected fun attachService() {
        // Skipped while a service reference exists, so repeated calls don't bind twice. Starting
        // the service as well as binding it keeps it running after unbindService.
        if (mBgService == null) {
            val intent = Intent(this, ProxyService::class.java)
            bindService(intent, this, Context.BIND_AUTO_CREATE)
            startService(intent)
        }
    }

    protected fun detachService() {
        if (mBinder != null && mBgService != null && mCallbackRegistered) {
            try {
                mBgService?.unregisterCallback(mServiceCallback)
            } catch (ignored: DeadObjectException) {
            }

            mCallbackRegistered = false
        }
        // Runs whether or not a callback was registered.
        unbindService(this)
        mBgService = null
    }


}
