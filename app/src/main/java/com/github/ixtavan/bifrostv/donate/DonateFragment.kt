/*
 * Shows the donation options, sends store purchases to the presenter and reports billing results
 * as snackbars or dialogs. Store cards pass a product id to the presenter, while the external
 * donation card logs an analytics event and opens the donation link in a custom tab. The same link
 * is offered as an extra button in the billing error dialog, and both external options depend on
 * the clock passing a fixed cutoff. An interstitial ad is preloaded at creation, reloaded after
 * every close and shown only when the user closes a billing error dialog. Ads are skipped entirely
 * once ads are removed or the user has donated.
 */
package com.github.ixtavan.bifrostv.donate

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.billing.BillingManager
import com.github.ixtavan.bifrostv.util.Util
import com.github.ixtavan.bifrostv.util.showSnackBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics

class DonateFragment : Fragment(), DonateContract.View {

    private var active: Boolean = false

    companion object {
        fun newInstance() = DonateFragment()
    }

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Built lazily on first use because requireContext needs the fragment to be attached; the
     * toolbar takes the app's primary color.
     */
    private val customTabsIntent : CustomTabsIntent by lazy {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        builder.build()
    }

    private val donateUrl = "https://www.paypal.me/example"
    // PayPal donation is offered only after this time (epoch millis)
    private val hiddenPaypal = 1552320000000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        // Reloading after each close keeps one ad ready for the next billing error.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadAd()
            }
        }
        // Preloads the first ad so that showAd can find one already loaded.
        loadAd()
    }

    override fun setActive(isActive: Boolean) {
        active = isActive
    }

    override fun isActive(): Boolean {
        // Answers from isAdded, so the presenter's checks before each callback depend on whether
        // the fragment is attached to its activity.
        return isAdded
    }

    /**
     * Assigned in DonatePresenter's init block; as a lateinit property, reading it before that
     * presenter is built throws.
     */
    override lateinit var presenter: DonateContract.Presenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_donate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each card sends a fixed product id; after an OK purchase the presenter checks these ids
        // against BillingConstants.donationSkuList to decide what to consume.
        view.findViewById<CardView>(R.id.donation0).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.donate("donation0")
            }
        })

        view.findViewById<CardView>(R.id.donation1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.donate("donation1")
            }
        })

        view.findViewById<CardView>(R.id.donation2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.donate("donation2")
            }
        })

        view.findViewById<CardView>(R.id.donation_paypal).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putString("type", "paypal")
                // Same event name as the presenter's store event, told apart by the type value.
                mFirebaseAnalytics.logEvent("donate_item_clicked", bundle)

                customTabsIntent.launchUrl(activity, Uri.parse(donateUrl))
            }
        })

        val now = System.currentTimeMillis()
        // Before the cutoff the card is INVISIBLE rather than GONE, so it still takes its layout
        // space. Because this test is less-than and the dialog's test is greater-than, at exactly
        // the cutoff millisecond the card shows but the dialog button does not.
        if (now < hiddenPaypal) {
            view.findViewById<CardView>(R.id.donation_paypal).visibility = View.INVISIBLE
        }
    }

    override fun showBillingOk() {
        val message = getString(R.string.donate_billing_ok)
        showMessage(message)
    }

    override fun showUserCanceled() {
        val message = getString(R.string.purchase_user_canceled)
        showMessage(message)
    }

    override fun showBillingError(responseCode: Int, isStartConnectionError: Boolean) {
        if (context != null) {
            // The response code is turned into user-facing text by BillingManager, which needs a
            // context.
            var message = BillingManager.getErrorMessage(responseCode, context!!)
            if (isStartConnectionError) {
                val prefix = getString(R.string.dialog_message_billing_connection_error)
                // The result is the connection-error prefix, one space, then the mapped message.
                message = "$prefix $message"
            }
            showBillingErrorDialog(message)
        }
    }

    fun activityBackPressed() {
        // The prompt appears only when r is below 4, a context exists and the user has not
        // donated. Either path ends in finish; the dialog only delays it.
        val r = Util.rand(0, 10)
        if (r < 4 && context != null && !App.app.isDonated()) {
            // Only the close button finishes the activity; cancelling the dialog in any other way
            // leaves the screen open.
            AlertDialog.Builder(context!!)
                    .setTitle(R.string.dialog_title_donate)
                    .setMessage(R.string.dialog_message_donate)
                    .setPositiveButton(R.string.dialog_btn_close, object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            activity?.finish()
                        }
                    })
                    .show()
        } else {
            activity?.finish()
        }
    }

    private fun showMessage(message: String, duration: Int = Snackbar.LENGTH_LONG) {
        // The snackbar needs the fragment's view, so without one the message is dropped.
        if (view != null) {
            showSnackBar(view = view!!, message = message, duration = duration)
        }
    }

    private fun showBillingErrorDialog(message: String) {
        if (context != null) {
            // It is not cancelable, so the user must press a button; the close button is the only
            // path to showAd.
            val builder = AlertDialog.Builder(context!!)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_btn_close, object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            showAd()
                        }
                    })
            val now = System.currentTimeMillis()
            // Once past the cutoff, a neutral button opens the donation link and dismisses the
            // dialog without showing an ad.
            if (now > hiddenPaypal) {
                builder.setNeutralButton(R.string.dialog_btn_paypal, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        customTabsIntent.launchUrl(activity, Uri.parse(donateUrl))
                        di?.dismiss()
                    }
                })
            }
            builder.show()
        } else {
            // Without a context no dialog can be built, so it falls back to a snackbar, which
            // still needs the view.
            showMessage(message)
        }
    }

    private fun loadAd() {
        // The same two checks as in showAd, so users who removed ads or donated never request an
        // ad.
        if (App.app.isAdsRemoved) {
            return
        }
        if (App.app.isDonated()) {
            return
        }
        try {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)
        } catch (e: Exception) {

        }
    }

    private fun showAd() {
        if (App.app.isAdsRemoved) {
            return
        }
        if (App.app.isDonated()) {
            return
        }
        try {
            // Shows nothing if no ad has finished loading yet; closing the dialog then simply ends
            // there.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        } catch (e: Exception) {

        }
    }

}
