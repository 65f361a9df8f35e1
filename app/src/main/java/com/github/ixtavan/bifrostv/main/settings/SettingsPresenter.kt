/*
 * Handles the remove-ads in-app purchase for the settings screen. It asks BillingManager for
 * existing purchases and marks ads as removed app-wide when the "remove_ads" item is owned;
 * otherwise it starts the purchase flow. Purchase results come back through onPurchasesUpdated,
 * which logs the timing and response to analytics and then updates the view. The pending purchase
 * bundle is shared state: requestPurchase fills it with a start time, and onPurchasesUpdated reads
 * it and then clears it. Ad removal is posted to the main thread, and each view call is guarded by
 * view.isActive.
 */
package com.github.ixtavan.bifrostv.main.settings

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.billing.BillingManager
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.google.firebase.analytics.FirebaseAnalytics

class SettingsPresenter(val view: SettingsContract.SettingsView,
                        val activity: Activity,
                        private val appExecutors: AppExecutors)
    : SettingsContract.SettingsPresenter, BillingManager.BillingUpdatesListener {

    private val tag = "SettingsPresenter"

    private val mBillingManager: BillingManager
    /**
     * Analytics parameters for one purchase attempt. It is null when no attempt is pending, set by
     * requestPurchase, and always reset to null at the end of onPurchasesUpdated.
     */
    private var mPurchaseEventParams: Bundle? = null
    private var mFirebaseAnalytics: FirebaseAnalytics

    init {
        // The presenter registers with the view before the billing manager exists, so the view
        // holds a reference even if BillingManager construction fails.
        view.presenter = this
        // Passing this as the updates listener is what routes the results of initiatePurchaseFlow
        // into onPurchasesUpdated below.
        mBillingManager = BillingManager(activity, this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)
    }

    override fun start() {
    }

    /**
     * Check for in-app purchases.
     */
    override fun checkRemoveAds() {
        var responseParams = Bundle()
        // queryPurchases takes one listener for the query result and a separate one for failure to
        // connect to billing.
        mBillingManager.queryPurchases(object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
                when (responseCode) {
                    BillingClient.BillingResponse.OK -> {
                        var hasRemoveAdsPurchase = false
                        // A null purchase list counts as not owned, and several "remove_ads"
                        // entries set the same flag.
                        purchases?.forEach {
                            if (it.sku == "remove_ads")
                                hasRemoveAdsPurchase = true
                        }
                        responseParams.putInt("billing_response", responseCode)
                        responseParams.putBoolean("has_remove_ads_purchase", hasRemoveAdsPurchase)
                        if (hasRemoveAdsPurchase) {
                            App.app.isAdsRemoved = true
                            appExecutors.mainThread.execute({
                                if (view.isActive) {
                                    view.removeAds()
                                }
                            })
                        } else {
                            // No purchase found: clear a stale remove-ads flag
                            if (App.app.isAdsRemoved) {
                                App.app.isAdsRemoved = false
                            }
                            // When nothing is owned, checking starts the purchase flow right away,
                            // so the user sees the purchase prompt without tapping again.
                            requestPurchase()
                        }
                    }
                    else -> {
                        responseParams.putInt("billing_response", responseCode)
                        Log.w(tag, "onPurchasesUpdated() got unknown resultCode: $responseCode")
                        if (view.isActive) {
                            view.showQueryPurchaseError(responseCode)
                        }
                    }
                }
                // The event is logged on every query result, OK or not, and billing_response is
                // always set before this point.
                mFirebaseAnalytics.logEvent("check_remove_ads_purchase", responseParams)
            }
        }, object : BillingManager.StartConnectionListener {
            override fun onStartConnectionError(responseCode: Int) {
                if (view.isActive) {
                    view.showBillingError(responseCode, true)
                }
            }
        })
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        val skuList = ArrayList<String>()
        purchases?.forEach {
            skuList.add(it.sku)
        }
        skuList.sort()
        // start stays 0 when no attempt is pending. Bundle.getLong also returns 0 if "start" is
        // missing, and in both cases the analytics event is skipped.
        var start: Long = 0
        mPurchaseEventParams?.let {
            start = it.getLong("start")
        }
        // The raw start time is removed so that only the elapsed time is logged. For example,
        // start 1000 and now 4500 give spent 3500.
        mPurchaseEventParams?.remove("start")
        if (start != 0L) {
            val spent = System.currentTimeMillis()
            mPurchaseEventParams?.putLong("spent", spent - start)
            mPurchaseEventParams?.putInt("billing_response", responseCode)
            mPurchaseEventParams?.putString("sku_list", skuList.toString())
            mPurchaseEventParams?.let {
                val params: Bundle
                // The bundle is copied before logging because the field is set to null right
                // after. deepCopy is only available from API 26, so older versions use the Bundle
                // copy constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params = it.deepCopy()
                } else {
                    params = Bundle(it)
                }
                mFirebaseAnalytics.logEvent("remove_ads_purchase", params)
            }
        }
        mPurchaseEventParams = null

        when (responseCode) {
            // ITEM_ALREADY_OWNED unlocks ad removal even when the list has no "remove_ads" entry.
            // A plain OK also needs that entry.
            BillingClient.BillingResponse.OK, BillingClient.BillingResponse.ITEM_ALREADY_OWNED ->
                if (purchases?.find { it.sku == "remove_ads" } != null || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    App.app.isAdsRemoved = true
                    appExecutors.mainThread.execute({
                        if (view.isActive) {
                            view.removeAds()
                        }
                    })
                }
            BillingClient.BillingResponse.USER_CANCELED -> {
                Log.i(tag, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                if (view.isActive) {
                    view.showUserCanceled()
                }
            }
            else -> {
                Log.w(tag, "onPurchasesUpdated() got unknown resultCode: $responseCode")
                if (view.isActive) {
                    view.showBillingError(responseCode)
                }

            }
        }
    }

    private fun requestPurchase() {
        mPurchaseEventParams = Bundle()
        mPurchaseEventParams?.putLong("start", System.currentTimeMillis())
        mBillingManager.initiatePurchaseFlow("remove_ads", BillingClient.SkuType.INAPP,
                object : BillingManager.BillingInitErrorListener {
                    override fun onStartConnectionError(responseCode: Int) {
                        if (view.isActive) {
                            view.showBillingError(responseCode, true)
                        }
                    }

                    override fun onBillingInitError(responseCode: Int) {
                        if (view.isActive) {
                            view.showBillingError(responseCode)
                        }
                    }
                })
    }

    /**
     * Consume results are ignored.
     */
    override fun onConsumeFinished(token: String, result: Int) {
    }
}
