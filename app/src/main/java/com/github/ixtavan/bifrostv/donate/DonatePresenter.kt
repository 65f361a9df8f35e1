/*
 * Runs purchases for the donation screen through BillingManager and logs analytics for clicks and
 * results. donate stores the product id and a start time, then starts the purchase flow.
 * BillingManager reports back through onPurchasesUpdated, which turns the stored data into a timed
 * event, consumes donation purchases and tells the view. Every view call is guarded by isActive.
 */
package com.github.ixtavan.bifrostv.donate

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.billing.BillingConstants
import com.github.ixtavan.bifrostv.billing.BillingManager
import com.google.firebase.analytics.FirebaseAnalytics

class DonatePresenter(val view: DonateContract.View, val activity: Activity)
    : DonateContract.Presenter, BillingManager.BillingUpdatesListener {

    private val tag = "DonatePresenter"

    private var mBillingManager: BillingManager
    private var mFirebaseAnalytics: FirebaseAnalytics

    private var mPurchaseEventParams: Bundle? = null

    init {
        // Registers with the view here, so the fragment's presenter is set as soon as this
        // constructor returns.
        view.presenter = this
        mBillingManager = BillingManager(activity, this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)
    }

    override fun start() {

    }

    override fun donate(skuId: String) {

        val bundle = Bundle()
        bundle.putString("type", "store")
        bundle.putString("skuId", skuId)
        mFirebaseAnalytics.logEvent("donate_item_clicked", bundle)

        // A new click replaces any pending params, so only the latest attempt is timed.
        mPurchaseEventParams = Bundle()
        mPurchaseEventParams?.putString("skuId", skuId)
        mPurchaseEventParams?.putLong("start", System.currentTimeMillis())

        mBillingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP,
                object : BillingManager.BillingInitErrorListener {
                    // Connection failures pass true so the view adds its connection-error prefix.
                    override fun onStartConnectionError(responseCode: Int) {
                        if (view.isActive()) {
                            view.showBillingError(responseCode, true)
                        }
                    }
                    override fun onBillingInitError(responseCode: Int) {
                        if (view.isActive()) {
                            view.showBillingError(responseCode)
                        }
                    }
                })
    }

    override fun onConsumeFinished(token: String, result: Int) {
        Log.d(tag, "onConsumeFinished - $result $token")
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        //calc purchase spent time and log purchase result
        var start = 0L
        // start stays 0 when no donate call is pending, and then no purchase event is logged. For
        // example, start 1000 and now 4000 give spent 3000.
        mPurchaseEventParams?.let {
            start = it.getLong("start")
        }
        mPurchaseEventParams?.remove("start")
        if (start != 0L) {
            mPurchaseEventParams?.putLong("spent", System.currentTimeMillis() - start)
            mPurchaseEventParams?.putInt("billing_response", responseCode)
            // deepCopy exists only from API 26, so older devices fall back to the Bundle copy
            // constructor.
            val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mPurchaseEventParams?.deepCopy()
            } else {
                mPurchaseEventParams?.let { Bundle(it) }
            }
            if (params != null) {
                mFirebaseAnalytics.logEvent("donate_purchase", params)
            }
        }
        // Cleared after every update, so a later update without a new donate logs nothing.
        mPurchaseEventParams = null

        when (responseCode) {
            BillingResponse.OK -> {
                purchases?.forEach {
                    // Only products in the donation list are consumed, which lets them be bought
                    // again; other purchases are left alone.
                    if (BillingConstants.getDonationSkuList().contains(it.sku)) {
                        mBillingManager.consumeAsync(it.sku, it.purchaseToken)
                    }
                }
                if (view.isActive()) {
                    view.showBillingOk()
                }
                // Set on every OK response; the fragment reads this flag to skip ads and the
                // back-press prompt.
                App.app.setDonated()
            }
            BillingResponse.USER_CANCELED -> {
                // Handle an error caused by a user cancelling the purchase flow.
                if (view.isActive()) {
                    view.showUserCanceled()
                }
            }
            else -> {
                // Handle any other error codes.
                if (view.isActive()) {
                    // Any other response code, including unknown ones, goes to the error dialog
                    // without the connection prefix.
                    view.showBillingError(responseCode)
                }
            }
        }
    }

}
