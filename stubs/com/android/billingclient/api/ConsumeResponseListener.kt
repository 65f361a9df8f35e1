/*
 * Stand-in for the Play Billing Library 1.x consume listener (not served by any registry here).
 */
package com.android.billingclient.api

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}
