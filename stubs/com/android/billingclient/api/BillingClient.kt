/*
 * Stand-in for the Play Billing Library 1.x client (com.android.billingclient:billing, not served
 * by any registry here). There is no store on this machine, so it answers unpaid: setting up the
 * connection reports the billing service unavailable, no purchase is owned and no purchase flow
 * starts.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

open class BillingClient protected constructor(protected val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    annotation class BillingResponse {
        companion object {
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    open fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE)
    }

    open fun queryPurchases(@SkuType skuType: String): Purchase.PurchasesResult =
            Purchase.PurchasesResult(BillingResponse.BILLING_UNAVAILABLE, emptyList())

    open fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int =
            BillingResponse.BILLING_UNAVAILABLE

    open fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken)
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(listener)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
