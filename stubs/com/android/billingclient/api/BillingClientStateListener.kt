/*
 * Stand-in for the Play Billing Library 1.x connection listener (not served by any registry here).
 */
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int)

    fun onBillingServiceDisconnected()
}
