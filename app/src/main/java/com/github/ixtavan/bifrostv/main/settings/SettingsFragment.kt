/*
 * Shows the settings screen, keeps an interstitial ad loaded, and carries the remove-ads switch
 * through a billing check. Every preference reads and writes through SettingsDataStore, and two
 * switches are also passed to the host activity when it is a MainContract.BgService. Turning the
 * remove-ads switch on flips it back off and asks the presenter to check for a purchase. The
 * presenter then calls back removeAds, showUserCanceled, showBillingError or
 * showQueryPurchaseError. Closing a billing error dialog tries to show the interstitial, and
 * closing the ad starts loading the next one.
 */
package com.github.ixtavan.bifrostv.main.settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v14.preference.SwitchPreference
import android.support.v7.app.AlertDialog
import android.support.v7.preference.Preference
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.android.billingclient.api.BillingClient
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.billing.BillingManager
import com.github.ixtavan.bifrostv.data.SettingsDataStore
import com.github.ixtavan.bifrostv.donate.DonateActivity
import com.github.ixtavan.bifrostv.main.MainActivity
import com.github.ixtavan.bifrostv.main.MainContract
import com.github.ixtavan.bifrostv.util.showSnackBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat(), SettingsContract.SettingsView {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Created in onCreate before any other member uses it, so calls made earlier would fail on the
     * uninitialised lateinit.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    override lateinit var presenter: SettingsContract.SettingsPresenter

    /**
     * The getter ignores the backing field, so assigning this has no effect and it always reports
     * whether the fragment is attached.
     */
    override var isActive: Boolean = false
        get() = isAdded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Reloading on close means that after each ad shown, another request starts, so later
        // dialogs can show a fresh ad.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
        loadInterstitialAd()
    }

    /* Set all preference items' PreferenceDataStore as SettingsDataStore,
 * and android preference will never read/write value for itself.
 */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        // The root key is always null, so the whole hierarchy from pref_settings is loaded
        // whatever rootKey is passed in.
        setPreferencesFromResource(R.xml.pref_settings, null)
        preferenceManager.preferenceDataStore = SettingsDataStore
        // The running service reads these two switches only when it starts, so changes are handed on.
        listOf(R.string.settings_key_save_traffic_statistics, R.string.settings_key_record_enable).forEach {
            // A key missing from the XML is skipped by the safe call; returning true lets the data
            // store save the value even when the activity is not a BgService and nothing is
            // forwarded.
            findPreference(getString(it))?.setOnPreferenceChangeListener { preference, value ->
                (activity as? MainContract.BgService)?.putSettings(preference.key, value.toString())
                true
            }
        }
        setupShowAdListener()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.settings_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            R.id.action_donate -> {
                startActivity(Intent(context, DonateActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun removeAds() {
        if(activity is MainActivity) {
            (activity as MainActivity?)?.removeAds()
        }
        (findPreference(getString(R.string.settings_key_remove_ad)) as SwitchPreference?)?.isChecked = true
    }

    override fun showUserCanceled() {
        // USER_CANCELED goes through the same dialog, so BillingManager.getErrorMessage supplies
        // its text.
        showBillingError(BillingClient.BillingResponse.USER_CANCELED)
    }

    /**
     * Connection failures get a prefix, e.g. the connection-error string, a space, then the
     * message for the code; the dialog cannot be cancelled, so only its close button dismisses it,
     * and that button then tries to show an interstitial.
     */
    override fun showBillingError(responseCode: Int, isStartConnectionError: Boolean) {
        if(context != null) {
            var message = BillingManager.getErrorMessage(responseCode, context!!)
            if (isStartConnectionError) {
                message = getString(R.string.dialog_message_billing_connection_error) + " " + message
            }
            AlertDialog.Builder(context!!)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_btn_close) { _: DialogInterface, i: Int -> showInterstitialAd() }
                    .show()
        }
    }

    override fun showQueryPurchaseError(resultCode: Int) {
        showMessage(getString(R.string.purchase_query_error) + " " + resultCode)
    }

    private fun showMessage(message: String?, duration: Int = Snackbar.LENGTH_LONG) {
        // If the fragment has no view, the message is dropped without being shown.
        view?.let { showSnackBar(it, message, duration) }
    }

    private fun setupShowAdListener() {
        val p: Preference? = findPreference(getString(R.string.settings_key_remove_ad))
        p?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                // By the time this listener runs, the switch has already toggled, so isChecked is
                // the state the user just chose.
                if(preference is SwitchPreference) {
                    val bundle = Bundle()
                    bundle.putBoolean("remove_ads", (preference).isChecked)
                    mFirebaseAnalytics.logEvent("removepreference_clicked", bundle)
                    if(preference.isChecked) {
                        (preference).isChecked = false
                        // Switching on is undone at once and only the presenter's removeAds sets
                        // it back on, so the switch shows true only after a purchase is found or
                        // made.
                        presenter.checkRemoveAds()
                    }
                    else {
                        // Switching off writes false straight into App.settings and skips the
                        // billing check.
                        App.settings.edit().putBoolean(getString(R.string.settings_key_remove_ad), false).apply()
                    }
                }
                return true
            }
        }
    }

    private fun loadInterstitialAd() {
        if(App.app.isAdsRemoved) {
            return
        }
        // Load failures are swallowed, so the ad stays unloaded until the next close or the next
        // onCreate.
        try {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
        catch (e :Exception) {}
    }

    private fun showInterstitialAd() {
        if(App.app.isAdsRemoved) {
            return
        }
        try {
            // If no ad has finished loading, nothing is shown and the dialog just closes.
            if(mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        }
        catch (e :Exception) {

        }

    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
