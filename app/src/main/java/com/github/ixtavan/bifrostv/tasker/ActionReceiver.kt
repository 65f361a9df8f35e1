/*
 * Runs start, reload and stop requests that arrive as broadcasts carrying a plugin bundle, by
 * binding to the proxy service and driving it through its binder interface. onReceive checks the
 * bundle, stores the task type and profile id, and binds. onServiceConnected keeps the binder in
 * the shared companion field and runs executeAction. The start and reload branches register a
 * callback that unregisters itself and unbinds once the service reports state 2, so the binding
 * lasts until the proxy is connected.
 */
package com.github.ixtavan.bifrostv.tasker

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.IProxyServiceCallback
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.service.ProxyService
import com.github.ixtavan.bifrostv.service.VpnRequestActivity

class ActionReceiver : BroadcastReceiver(), ServiceConnection {
    private val tag = "TASKER"
    private lateinit var mContext: Context
    private lateinit var mPresenter: TaskerContract.Presenter
    private var mTaskType: String? = null
    private var mProfileId: Int = 0

    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts without the bundle extra, or with a null context or intent, are ignored.
        if (context == null || intent == null || !intent.hasExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
            return

        mContext = context.applicationContext
        val profileRepository = Injection.provideProfileRepository(mContext)
        // The presenter gets a null view; only its startProxy is used here.
        mPresenter = TaskerPresenter(null, profileRepository)

        val bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
        val taskType = bundle.getString("type", "")
        // A missing type becomes empty and is rejected below; a missing profile_id becomes 0,
        // which start_selected rejects.
        val profileId = bundle.getInt("profile_id", 0)

        if (taskType.isNullOrBlank())
            return

        if (taskType == "start_selected" && profileId == 0)
            return

        mTaskType = taskType
        mProfileId = profileId
        // If an earlier broadcast still holds a binding, nothing is bound and no action runs for
        // this broadcast.
        if (bgService == null)
            bindService()
    }


    override fun onServiceDisconnected(name: ComponentName?) {
        bgService = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (service != null) {
            bgService = IProxyService.Stub.asInterface(service)
            executeAction()
        }
    }

    private fun bindService() {
        val i = Intent(mContext, ProxyService::class.java)
        mContext.bindService(i, this, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinding errors, such as a connection that is not registered, are printed and ignored; the
     * shared reference is cleared either way, so the next broadcast binds again.
     */
    internal fun unbindService() {
        try {
            mContext.unbindService(this)
        } catch(e: Exception) {
            e.printStackTrace()
        }
        bgService = null
    }

    // Service states: 0 idle, 2 connected, 4 stopped
    private fun executeAction() {
        if (bgService == null) return
        // Unknown task types do nothing and leave the binding in place.
        when (mTaskType) {
            "start_selected" -> {
                // Records and traffic are ignored; on state 2 the callback unregisters itself and
                // drops the binding, which ends the request.
                val onceCallback = object : IProxyServiceCallback.Stub() {
                    override fun recordReceived(time: Long, uid: Int, packages: MutableList<String>?, tag: String?, protocol: String?, network: String?, addressFamily: Int, address: String?) {
                    }

                    override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                    }

                    override fun stateChanged(state: Int, profileName: String?) {
                        when (state) {
                            2 -> {
                                bgService?.unregisterCallback(this)
                                unbindService()
                            }
                        }
                    }
                }

                val state = bgService?.state ?: 0
                // Only an idle or stopped service is started; for example, state 2 unbinds and
                // returns.
                if (state != 0 && state != 4) {
                    unbindService()
                    return
                }

                if (bgService != null)
                    handler.post {
                        // With permission granted, the service is stopped, the callback registered
                        // and the stored profile started; otherwise the permission activity is
                        // opened as a new task, which a non-activity context needs, and the
                        // binding is dropped.
                        if (VpnService.prepare(mContext) == null) {
                            bgService?.stop()
                            bgService?.registerCallback(onceCallback)
                            if (bgService != null)
                                mPresenter.startProxy(bgService!!, mProfileId)
                        } else {
                            mContext.startActivity(
                                    Intent(mContext, VpnRequestActivity::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            unbindService()
                        }
                    }
            }
            "start_current" -> {
                // Same flow as start_selected, but startProxy gets no profile id, so the default
                // null is passed.
                val onceCallback = object : IProxyServiceCallback.Stub() {
                    override fun recordReceived(time: Long, uid: Int, packages: MutableList<String>?, tag: String?, protocol: String?, network: String?, addressFamily: Int, address: String?) {
                    }

                    override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                    }

                    override fun stateChanged(state: Int, profileName: String?) {
                        when (state) {
                            2 -> {
                                bgService?.unregisterCallback(this)
                                unbindService()
                            }
                        }
                    }
                }

                val state = bgService?.state ?: 0
                if (state != 0 && state != 4) {
                    unbindService()
                    return
                }

                handler.post {
                    if (VpnService.prepare(mContext) == null) {
                        bgService?.stop()
                        bgService?.registerCallback(onceCallback)
                        mPresenter.startProxy(bgService!!)
                    } else {
                        mContext.startActivity(
                                Intent(mContext, VpnRequestActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        unbindService()
                    }
                }
            }
            "reload" -> {
                // On state 4 the callback waits 200 ms, then stops the service and starts the
                // stored profile again; on state 2 it unregisters and unbinds.
                val onceCallback = object : IProxyServiceCallback.Stub() {
                    override fun recordReceived(time: Long, uid: Int, packages: MutableList<String>?, tag: String?, protocol: String?, network: String?, addressFamily: Int, address: String?) {
                    }

                    override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                    }

                    override fun stateChanged(state: Int, profileName: String?) {
                        when (state) {
                            2 -> {
                                bgService?.unregisterCallback(this)
                                unbindService()
                            }
                            4 -> {
                                if (bgService != null)
                                    handler.postDelayed({
                                        bgService?.stop()
                                        mPresenter.startProxy(bgService!!, mProfileId)
                                    }, 200)
                            }
                        }
                    }
                }

                val state = bgService?.state ?: 0
                // Reload applies only to a connected service; other states unbind and return.
                if (state != 2) {
                    unbindService()
                    return
                }

                handler.post {
                    // The callback is registered before stop is called, so a state 4 report from
                    // the stop can trigger the restart.
                    bgService?.registerCallback(onceCallback)
                    bgService?.stop()
                }
            }
            "stop" -> {
                handler.post {
                    bgService?.stop()
                    unbindService()
                }
            }
        }
    }


    companion object {
        /**
         * Shared by all receiver instances, so a binding made for one broadcast is seen by the
         * next; cleared on unbind or disconnect.
         */
        var bgService: IProxyService? = null
        val handler = Handler()
    }
}
