package com.github.ixtavan.bifrostv.main

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Test-only billing client that plays a store where the given purchase is owned; the app's own
 * billing stand-in always answers unpaid.
 */
class PaidBillingClient(listener: PurchasesUpdatedListener, private val purchase: Purchase) : BillingClient(listener) {

    override fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    override fun queryPurchases(skuType: String): Purchase.PurchasesResult =
            Purchase.PurchasesResult(BillingResponse.OK, listOf(purchase))

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        purchasesUpdatedListener!!.onPurchasesUpdated(BillingResponse.OK, listOf(purchase))
        return BillingResponse.OK
    }
}
