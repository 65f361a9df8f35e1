/*
 * Checks whether the "remove_ads" in-app item is owned and, if not, starts its purchase flow,
 * storing the result in App.settings and telling the view. checkRemoveAds runs a purchase query
 * with its own listener, then calls requestPurchase when the item is not owned. The result of that
 * purchase flow arrives through onPurchasesUpdated, which this class receives as BillingManager's
 * updates listener. mPurchaseEventParams is the state the two share: requestPurchase stamps a
 * start time, and onPurchasesUpdated logs the elapsed time and clears it. Calls that touch the
 * view are guarded by isActive, and removeAds is posted to the main thread.
 */
package com.github.ixtavan.bifrostv.main

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.billing.BillingManager
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Construction registers this object as the view's presenter and as the BillingManager's listener,
 * so no separate wiring call is needed.
 */
class SettingsPresenter(val view: MainContract.SettingsView, val activity: Activity, private val appExecutors: AppExecutors) : MainContract.SettingsPresenter, BillingManager.BillingUpdatesListener {
    private val tag = SettingsPresenter::class.java.getSimpleName()

    private var mFirebaseAnalytics: FirebaseAnalytics

    private var mBillingManager: BillingManager
    /**
     * Non-null only between requestPurchase and the next onPurchasesUpdated; a null value means
     * that result is not logged as a timed purchase.
     */
    private var mPurchaseEventParams: Bundle? = null

    init {
        this.view.presenter = this
        mBillingManager = BillingManager(activity, this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)
    }

    override fun start() {

    }

    override fun checkRemoveAds() {
        val bundle = Bundle()
        mBillingManager.queryPurchases(object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(resultCode: Int, purchases: MutableList<Purchase>?) {
                var hasRemoveAds = false
                // Only an OK query is searched: a list of "coins" and "remove_ads" sets the flag,
                // while an empty or null list leaves it false.
                if(resultCode == BillingClient.BillingResponse.OK) {
                    if(purchases != null) {
                        for (p in purchases) {
                            if(p.sku == "remove_ads") {
                                hasRemoveAds = true
                            }
                        }
                    }
                    bundle.putInt("billing_response", resultCode)
                    bundle.putBoolean("has_removepurchase", hasRemoveAds)
                    val context = activity.applicationContext
                    if(hasRemoveAds) {
                        App.settings.edit().putBoolean(context.getString(R.string.settings_key_remove_ad), true).apply()
                        // The view update is posted to the main thread and skipped if the view has
                        // gone, but the setting is already saved above.
                        appExecutors.mainThread.execute(object : Runnable {
                            override fun run() {
                                if(view.isActive()) {
                                    view.removeAds()
                                }
                            }
                        })
                    }
                    else {
                        if(!App.settings.getBoolean(context.getString(R.string.settings_key_remove_ad), false)) {
                            App.settings.edit().putBoolean(context.getString(R.string.settings_key_remove_ad), false).apply()
                        }
                        // With no matching purchase, the user is sent straight into the purchase
                        // flow.
                        requestPurchase()
                    }
                }
                else {
                    // On a failed query, no purchase flow is started; only the error code is
                    // shown.
                    bundle.putInt("billing_response", resultCode)
                    Log.w(tag, "onPurchasesUpdated() got unknown resultCode: " + resultCode)
                    if (view.isActive()) {
                        view.showQueryPurchaseError(resultCode)
                    }
                }
                // Logged on every query result; has_removepurchase is present only when the query
                // returned OK.
                mFirebaseAnalytics.logEvent("check_removepurchase", bundle)
            }
        }, object : BillingManager.StartConnectionListener {
            override fun onStartConnectionError(resultCode: Int) {
                if (view.isActive()) {
                    // The true flag makes the view prefix its message with the connection-error
                    // text.
                    view.showBillingError(resultCode, true)
                }
            }
        })
    }

    override fun onConsumeFinished(token: String, result: Int) {}

    override fun onPurchasesUpdated(resultCode: Int, purchases: List<Purchase>?) {
        val purchaseSkuList = ArrayList<String>()
        if(purchases != null) {
            for (p in purchases) {
                purchaseSkuList.add(p.sku)
            }
        }
        // Sorting makes the logged sku_list the same whatever order purchases arrive in, e.g. [b,
        // a] becomes "[a, b]".
        purchaseSkuList.sort()
        // A start of 0 means no purchase flow was timed. Example: a start of 1000 and a current
        // time of 4500 log spent as 3500.
        val startTime = mPurchaseEventParams?.getLong("start") ?: 0L
        mPurchaseEventParams?.remove("start")
        if(startTime != 0L) {
            mPurchaseEventParams?.putLong("spent", System.currentTimeMillis() - startTime)
            mPurchaseEventParams?.putInt("billing_response", resultCode)
            mPurchaseEventParams?.putString("sku_list", purchaseSkuList.toString())
            if(mPurchaseEventParams != null) {
                // Build.VERSION_CODES.O and later use deepCopy; older versions use the Bundle copy
                // constructor.
                val paramsCopy: Bundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    mPurchaseEventParams?.deepCopy() else Bundle(mPurchaseEventParams)
                if (paramsCopy != null) {
                    mFirebaseAnalytics.logEvent("removepurchase", paramsCopy)
                }
            }

        }
        // Cleared on every result, so a later callback without a new requestPurchase is not logged
        // as a purchase.
        mPurchaseEventParams = null
        // OK and ITEM_ALREADY_OWNED fall through to the ownership check; cancellation and all
        // other codes show a message and return.
        when (resultCode) {
            BillingClient.BillingResponse.OK, BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
            }
            BillingClient.BillingResponse.USER_CANCELED -> {
                Log.i(tag, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                if(view.isActive()) {
                    view.showUserCanceled()
                }
                return
            }
            else -> {
                Log.w(tag, "onPurchasesUpdated() got unknown resultCode: " + resultCode)
                if(view.isActive()) {
                    view.showBillingError(resultCode)
                }
                return
            }
        }

        var hasRemoveAds = false
        if(purchases != null) {
            for(p in purchases) {
                if(p.sku == "remove_ads") {
                    hasRemoveAds = true
                }
            }
        }
        // ITEM_ALREADY_OWNED counts as owned even if the purchases list is null or lacks the item.
        if (hasRemoveAds || resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            val context = activity.applicationContext
            App.settings.edit().putBoolean(context.getString(R.string.settings_key_remove_ad), true).apply()
            appExecutors.mainThread.execute(object : Runnable {
                override fun run() {
                    if(view.isActive()) {
                        view.removeAds()
                    }
                }
            })
        }
    }

    internal fun requestPurchase() {
        // Each request starts a fresh bundle, replacing any one left from an earlier flow that
        // never reported back.
        mPurchaseEventParams = Bundle()
        mPurchaseEventParams?.putLong("start", System.currentTimeMillis())
        // A connection failure is shown with the connection flag, while any other start-up failure
        // is shown as a plain billing error.
        mBillingManager.initiatePurchaseFlow("remove_ads", BillingClient.SkuType.INAPP, object : BillingManager.BillingInitErrorListener {
            override fun onStartConnectionError(resultCode: Int) {
                if (view.isActive()) {
                    view.showBillingError(resultCode, true)
                }
            }

            override fun onBillingInitError(resultCode: Int) {
                if (view.isActive()) {
                    view.showBillingError(resultCode)
                }
            }
        })
    }
}
