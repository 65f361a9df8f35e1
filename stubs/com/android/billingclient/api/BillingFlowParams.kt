/*
 * Stand-in for the Play Billing Library 1.x purchase flow parameters (not served by any registry
 * here).
 */
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val skuType: String?, val oldSkus: ArrayList<String>?) {

    class Builder internal constructor() {
        private var sku: String? = null
        private var skuType: String? = null
        private var oldSkus: ArrayList<String>? = null

        fun setSku(sku: String): Builder = apply { this.sku = sku }

        fun setType(type: String): Builder = apply { skuType = type }

        fun setOldSkus(oldSkus: ArrayList<String>?): Builder = apply { this.oldSkus = oldSkus }

        fun build(): BillingFlowParams = BillingFlowParams(sku, skuType, oldSkus)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
