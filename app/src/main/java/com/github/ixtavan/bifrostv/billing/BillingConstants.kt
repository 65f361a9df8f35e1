/*
 * Holds the product identifiers used for billing and groups them into three sets: every in-app
 * product, the one-time products that are never consumed, and the donation products that are
 * consumed after purchase. Callers get each set as a list from the getters.
 */
package com.github.ixtavan.bifrostv.billing

import com.android.billingclient.api.BillingClient

object BillingConstants {
    const val SKU_DONATION0: String = "donation0"
    const val SKU_DONATION1: String = "donation1"
    const val SKU_DONATION2: String = "donation2"
    const val SKU_REMOVE_ADS: String = "remove_ads"

    private val IN_APP_SKUS = arrayOf(
        SKU_REMOVE_ADS,
        SKU_DONATION0,
        SKU_DONATION1,
        SKU_DONATION2
    )
    private val ONE_TIME_SKUS = arrayOf(
        SKU_REMOVE_ADS
    )
    private val DONATION_SKUS = arrayOf(
        SKU_DONATION0,
        SKU_DONATION1,
        SKU_DONATION2
    )
    private val SUBSCRIPTIONS_SKUS = arrayOf<String>()

    /**
     * An INAPP type returns every in-app identifier. Any other type, including subscriptions,
     * returns the empty subscription list.
     */
    fun getSkuList(billingType: String): List<String> {
        return if (billingType == BillingClient.SkuType.INAPP)
            IN_APP_SKUS.asList()
        else
            SUBSCRIPTIONS_SKUS.asList()
    }

    fun getOneTimeSkuList(): List<String> {
        return ONE_TIME_SKUS.asList()
    }

    fun getDonationSkuList(): List<String> {
        return DONATION_SKUS.asList()
    }
}
