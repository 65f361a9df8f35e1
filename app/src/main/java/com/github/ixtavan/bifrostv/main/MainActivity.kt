/*
 * Hosts the drawer-driven main screen: each navigation item swaps one of five lazily created
 * fragments into the content frame and sets the toolbar title. onCreate wires a presenter to each
 * fragment before showing the first menu entry, then binds to the background proxy service.
 * Service events arriving through the superclass are forwarded to the profile list or record view
 * only while that view is active. The BgService methods let presenters call the service, rebinding
 * when a dead binder is caught. A banner ad is requested at most once at a time, tracked by
 * adState.
 */
package com.github.ixtavan.bifrostv.main

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.view.MenuItem
import android.view.View
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.IProxyServiceCallback
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.TrafficRecord
import com.github.ixtavan.bifrostv.main.about.AboutFragment
import com.github.ixtavan.bifrostv.main.profile.ProfileListFragment
import com.github.ixtavan.bifrostv.main.profile.ProfileListPresenter
import com.github.ixtavan.bifrostv.main.record.RecordContract
import com.github.ixtavan.bifrostv.main.record.RecordFragment
import com.github.ixtavan.bifrostv.main.record.RecordPresenter
import com.github.ixtavan.bifrostv.main.routing.RoutingFragment
import com.github.ixtavan.bifrostv.main.routing.RoutingPresenter
import com.github.ixtavan.bifrostv.main.settings.SettingsFragment
import com.github.ixtavan.bifrostv.main.settings.SettingsPresenter
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.replaceFragmentInActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : ServiceBoundActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        MainContract.BgService {

    private lateinit var profileListPresenter: ProfileListPresenter
    private lateinit var settingsPresenter: SettingsPresenter
    private lateinit var routingPresenter: RoutingPresenter
    private lateinit var recordPresenter: RecordContract.Presenter

    // Ad load state: -1 means none requested or the last one failed, 0 means a request is in
    // flight, and 1 means an ad is loaded. loadAd only sends a request from -1.
    private var adState = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)


        // Presenters are built before the first fragment is shown, so the fragment already has its
        // presenter when it is attached. Building them also forces the lazy fragments into
        // existence.
        profileListPresenter = ProfileListPresenter(
                Injection.provideProfileRepository(this),
                AppExecutors(),
                profileListFragment, this)
        settingsPresenter = SettingsPresenter(settingsFragment, this, AppExecutors())
        routingPresenter = RoutingPresenter(
                Injection.provideRuleRepository(this),
                routingFragment)
        recordPresenter = RecordPresenter(
                recordFragment, this, Injection.provideRecordRepository(this))

        // Selects the first drawer entry by hand, which shows its fragment, triggers loadAd and
        // closes the drawer, just as a user tap would.
        val item = nav_view.menu.getItem(0)
        onNavigationItemSelected(item)
        nav_view.setCheckedItem(item.itemId)

        attachService()
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // Returning to -1 lets the next onResume or drawer selection retry the request.
                adState = -1
            }
            override fun onAdLoaded() {
                super.onAdLoaded()
                // The ad can finish loading after ads were removed, so isAdsRemoved is checked
                // again here. adState still becomes 1, which stops any further requests.
                if (!App.app.isAdsRemoved)
                    adView.visibility = View.VISIBLE
                adState = 1
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadAd()
        adView.resume()
    }

    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView.destroy()
        detachService()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    // Every branch replaces frame_content with the same cached fragment instance. An unknown id
    // changes nothing, but it still tries an ad load and closes the drawer. Always returns true,
    // so the item is shown as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.nav_profiles -> {
                supportActionBar?.title = getString(R.string.app_name)
                replaceFragmentInActivity(profileListFragment, R.id.frame_content)
            }
            R.id.nav_rules -> {
                supportActionBar?.title = getString(R.string.drawer_menu_routing)
                replaceFragmentInActivity(routingFragment, R.id.frame_content)
            }
            R.id.nav_record -> {
                supportActionBar?.title = getString(R.string.drawer_menu_record)
                replaceFragmentInActivity(recordFragment, R.id.frame_content)
            }
            R.id.nav_settings -> {
                supportActionBar?.title = getString(R.string.drawer_menu_settings)
                replaceFragmentInActivity(settingsFragment, R.id.frame_content)
            }
            R.id.nav_about -> {
                supportActionBar?.title = getString(R.string.drawer_menu_about)
                replaceFragmentInActivity(aboutFragment, R.id.frame_content)
            }
        }
        loadAd()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onServiceConnected() {
        // Service events reach a view only while it reports isActive. Otherwise they are dropped,
        // not queued for later.
        if (profileListPresenter.view.isActive)
            profileListPresenter.view.onServiceConnected()
    }

    override fun onStateChanged(state: Int) {
        if (profileListPresenter.view.isActive)
            profileListPresenter.view.onStateChanged(state)
    }

    override fun onTrafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        if (profileListPresenter.view.isActive)
            profileListPresenter.view.onTrafficUpdated(txRate, rxRate, txTotal, rxTotal)
    }

    override fun onRecordReceived(record: TrafficRecord) {
        if (recordPresenter.view.isActive)
            recordPresenter.view.onRecordReceived(record)
    }

    // A DeadObjectException means the remote service died: the stale binder is cleared and
    // attachService is called to bind again. The stop request itself is not retried.
    override fun stop() {
        try {
            mBgService?.stop()
        } catch (e: DeadObjectException) {
            e.printStackTrace()
            mBgService = null
            attachService()
        }
    }

    // Returns 0 both when no service is bound and when the binder is found dead.
    override fun getState(): Int {
        return try {
            mBgService?.state ?: 0
        } catch (e: DeadObjectException) {
            e.printStackTrace()
            mBgService = null
            attachService()
            0
        }

    }

    override val isServiceBound: Boolean
        get() = isBind()

    // Does nothing when mBgService is null.
    override fun startProxy(profileId: Int, hosts: Map<String, String>) {
        mBgService?.apply {
            start(profileId, hosts)
        }
    }

    // Registers a one-shot callback before stopping, so the stop-state report cannot be missed.
    // The Handler is created on the calling thread, so the runnable runs there instead of on the
    // binder thread that delivers stateChanged.
    override fun reloadProxy(runnable: Runnable) {
        val handler = Handler()
        val cb = object : IProxyServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?) {
                // Run the reload once the service reports it has stopped
                if (state == 4) {
                    // Unregisters itself so later state changes do not run the runnable again,
                    // then runs the runnable after a 200 ms delay.
                    mBgService?.unregisterCallback(this)
                    handler.postDelayed(runnable, 200)
                }
            }

            override fun recordReceived(time: Long, uid: Int, packages: MutableList<String>?, tag: String?, protocol: String?, network: String?, addressFamily: Int, address: String?) {}
            override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {}
        }
        mBgService?.registerCallback(cb)
        mBgService?.stop()
    }

    override fun putSettings(key: String, value: String) {
        mBgService?.putSettings(key, value)
    }

    // Each fragment is created once on first access, and every later navigation reuses that same
    // instance.
    private val profileListFragment by lazy {
        ProfileListFragment.newInstance()
    }
    private val routingFragment by lazy {
        RoutingFragment.newInstance()
    }
    private val settingsFragment by lazy {
        SettingsFragment.newInstance()
    }
    private val aboutFragment by lazy {
        AboutFragment.newInstance()
    }
    private val recordFragment by lazy {
        RecordFragment.newInstance()
    }

    // Only acts on a visible banner. Resetting adState to -1 would let loadAd request again, but
    // loadAd skips requests while isAdsRemoved is true.
    fun removeAds() {
        if (adView.visibility == View.VISIBLE) {
            adView.visibility = View.GONE
            adState = -1
        }
    }

    private fun loadAd() {
        if (!App.app.isAdsRemoved && adState != 1 && adState != 0) {
            adState = 0
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
