/*
 * Stand-in for the Play Billing Library 1.x purchase (not served by any registry here): the
 * store's signed purchase data and its signature.
 */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)

    val sku: String
        get() = json.optString("productId")

    val purchaseToken: String
        get() = json.optString("token", json.optString("purchaseToken"))

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}
